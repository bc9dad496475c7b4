/*
 * Dialog that shows a person's education history for the resume, opened in view status. Before
 * binding, it builds the original entry, then queries the HR person service for education records
 * of the "personId" parameter. It turns string dates into Date values and fills "entryentitynew"
 * with one row per record. After binding, the common service shows or hides the graduation date
 * columns. Permission handling for "usedata", operations and confirm callbacks follows the same
 * checks and cover logic under COVER.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * 干部履历表学习经历查看插件
 */
public class CadreResumeShowLearnPlugin extends HRDynamicFormBasePlugin {

    /**
     * Used only to log date parse failures.
     */
    private static final Log LOG = LogFactory.getLog(CadreResumeShowLearnPlugin.class);

    private static final CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE
            = ServiceFactory.getService(CadreResumeCommonService.class);

    /**
     * Keys of the original entry columns. Their order is also the column order of every new row,
     * including gradutiondateshow and learntonowselect.
     */
    private static final List<String> FIELD_LIST
            =Lists.newArrayList("admissiondate","gradutiondate","gradutiondateshow","learntonowselect","graduation","collegedeptmajor","learnreterence");

    private static final String COVER = "learncover";

    private static final String UPDATE_LIMIT = "4715a0df000000ac";

    /**
     * beforeBindData事件监听处理
     * @param eventObject 事件对象
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Status is forced to VIEW before any data is loaded.
        this.getView().setStatus(OperationStatus.VIEW);
        this.initData();
        long currUserId = RequestContext.get().getCurrUserId();
        boolean permission = PermissionServiceHelper.checkPermission(currUserId,
                "cadm", "cadm_resume", UPDATE_LIMIT);
        if (!permission){
            this.getView().setVisible(Boolean.FALSE,"usedata");
            return;
        }
        CADRE_RESUME_COMMON_SERVICE.parentViewStatusVisible(this.getView(),"usedata");
    }

    /**
     * afterBindData事件监听处理
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // Runs after binding so the common service sees the filled new entry when toggling the
        // graduation date, date display and "to now" columns.
        CADRE_RESUME_COMMON_SERVICE.showOrHideEndDate(this.getView(),"entryentitynew","gradutiondatenew","gradutiondateshownew","learntonowselectnew");
    }

    /**
     * beforeDoOperation事件监听处理
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        boolean hasPer = CADRE_RESUME_COMMON_SERVICE.windowUpdatePer(this.getView());
        if (!hasPer){
            args.setCancel(true);
            return;
        }
        boolean cancelDataRight = CADRE_RESUME_COMMON_SERVICE.dataRuleValidate(this.getView(),args);
        if (cancelDataRight){
            return;
        }
        CADRE_RESUME_COMMON_SERVICE.entryCoverDoBefore(this.getView(),args,COVER,this);
    }

    /**
     * confirmCallBack事件监听处理
     * @param messageBoxClosedEvent 参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Here the callback id is checked before permission. Callbacks with the print dialog's
        // simple class name are ignored.
        if (CadreResumePrintWindowPlugin.class.getSimpleName().equals(callBackId)){
            return;
        }
        boolean hasPer = CADRE_RESUME_COMMON_SERVICE.windowUpdatePer(this.getView());
        if (!hasPer){
            return;
        }
        boolean cancelDataRight = CADRE_RESUME_COMMON_SERVICE.dataRuleValidate(this.getView(),null);
        if (cancelDataRight){
            return;
        }
        CADRE_RESUME_COMMON_SERVICE.coverCallBack(this.getView(),messageBoxClosedEvent,COVER);
    }

    /**
     * 初始化数据
     */
    private void initData(){
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        CADRE_RESUME_COMMON_SERVICE.createOriginalEntry(this.getView(),formShowParameter,FIELD_LIST);
        Long personId = (Long) customParams.get("personId");
        List<Long> personIdList = Lists.newArrayList();
        personIdList.add(personId);
        Map<String,Object> param = Maps.newHashMap();
        // The service expects person ids as strings.
        List<String> stringPersonIdList = personIdList.stream().map(String::valueOf).collect(Collectors.toList());
        param.put("searchType",Lists.newArrayList("009"));
        param.put("identifyIdType","PERID");
        param.put("identifyId",stringPersonIdList);
        Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonGenericQueryService", "queryEmployeeInfo",
                new Object[] { param });
        // Only "hrpi_pereduexp" records for this person are used.
        Map<Long, List<Map<String, Object>>> learnMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result,
                "hrpi_pereduexp");
        List<Map<String, Object>> educationalInfoList = learnMap.get(personId);
        if (CollectionUtils.isEmpty(educationalInfoList) || educationalInfoList.size() == 0){
            return;
        }
        // Dates arriving as "yyyy-MM-dd" strings are replaced by Date values in place, and other
        // values are left as they are. Both parses share one try, so a bad admission date also
        // leaves the graduation date unconverted; the error is only logged.
        educationalInfoList.forEach(map->{
            try {
                Object admissionDateObj = map.get("admissiondate");
                if (admissionDateObj instanceof String){
                    map.put("admissiondate",HRDateTimeUtils.parseDate(admissionDateObj.toString(),"yyyy-MM-dd"));
                }
                Object graduationDateObj = map.get("gradutiondate");
                if (graduationDateObj instanceof String){
                    map.put("gradutiondate",HRDateTimeUtils.parseDate(graduationDateObj.toString(),"yyyy-MM-dd"));
                }
            } catch (ParseException e) {
                LOG.error("CadreResumeShowLearnPlugin parse date error",e);
            }
        });
        //新分录的字段名
        List<String> newEntryFields = Lists.newArrayList();
        FIELD_LIST.forEach(field->{
            newEntryFields.add(field+"new");
        });
        String newEntryName = "entryentitynew";
        TableValueSetter vs = CADRE_RESUME_COMMON_SERVICE.beginCreateEntry(model, newEntryFields, newEntryName);
        // Each record becomes one row built by walking FIELD_LIST. A row is therefore
        // admissiondate, then the converted graduation date twice, then learntonowselect,
        // graduation, the combined school and major text and learnreterence.
        educationalInfoList.forEach(map->{
            List<Object> rowValues = Lists.newArrayList();
            FIELD_LIST.forEach(field->{
                switch (field){
                    case "collegedeptmajor" :
                        rowValues.add(CADRE_RESUME_COMMON_SERVICE.schoolMajorInfo(map));
                        break;
                    case "gradutiondateshow" :
                    case "gradutiondate" :
                        // Both the date column and its display column are filled from the same
                        // gradutiondate value, passed through updateDate.
                        rowValues.add(CADRE_RESUME_COMMON_SERVICE.updateDate(map.get("gradutiondate")));
                        break;
                    default :
                        // The remaining fields are copied by the same key, and a key missing from
                        // the record gives null.
                        rowValues.add(map.get(field));
                }
            });
            vs.addRow(rowValues.toArray());
        });
        CADRE_RESUME_COMMON_SERVICE.endCreateEntry(model,newEntryName,vs);
        this.getView().updateView("entryentity");
        // Both entries are refreshed so the dialog shows the filled rows.
        this.getView().updateView(newEntryName);
    }
}
