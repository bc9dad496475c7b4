/*
 * Dialog that shows a person's family members for the resume. Before binding, it builds the
 * original entry through the common service. It then queries the HR person service for family
 * records of the person in the "personId" parameter and fills "entryentitynew", skipping records
 * the service marks as spouse. Afterwards it hides "usedata" when the user lacks the update
 * permission item, or lets the common service decide visibility from the parent view. Operations
 * and confirm callbacks run the same permission and data-rule checks before the common service
 * applies the cover logic under COVER.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * 干部履历表家庭成员信息查看插件
 */
public class CadreResumeShowFamilyPlugin extends HRDynamicFormBasePlugin {

    private static final CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE
            = ServiceFactory.getService(CadreResumeCommonService.class);

    /**
     * Keys of the original entry columns. The new entry uses the same keys with "new" appended, in
     * this order.
     */
    private static final List<String> FIELD_LIST
            = Lists.newArrayList("familymembship","familymembername","familybirthday","familypoliticalstatus","familyworkunitposition");

    /**
     * Key handed to the common service's cover handling before operations and in confirm
     * callbacks.
     */
    private static final String COVER = "familycover";

    /**
     * Permission item checked for the current user on cadm_resume.
     */
    private static final String UPDATE_LIMIT = "4715a0df000000ac";

    /**
     * beforeBindData事件监听处理
     * @param eventObject 事件对象
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //先初始化新数据
        this.initData();
        long currUserId = RequestContext.get().getCurrUserId();
        // Data is already loaded at this point, so both entries are filled even when "usedata" is
        // then hidden.
        boolean permission = PermissionServiceHelper.checkPermission(currUserId,
                "cadm", "cadm_resume", UPDATE_LIMIT);
        if (!permission){
            this.getView().setVisible(Boolean.FALSE,"usedata");
            return;
        }
        // With the permission present, visibility of "usedata" depends on the parent view, as the
        // common service decides.
        CADRE_RESUME_COMMON_SERVICE.parentViewStatusVisible(this.getView(),"usedata");
    }

    /**
     * beforeDoOperation事件监听处理
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation is cancelled outright when window update permission is missing.
        boolean hasPer = CADRE_RESUME_COMMON_SERVICE.windowUpdatePer(this.getView());
        if (!hasPer){
            args.setCancel(true);
            return;
        }
        // When the data-rule check reports cancelled rights, cover handling is skipped. Whether
        // args is cancelled is left to the service.
        boolean cancelDataRight = CADRE_RESUME_COMMON_SERVICE.dataRuleValidate(this.getView(),args);
        if (cancelDataRight){
            return;
        }
        CADRE_RESUME_COMMON_SERVICE.entryCoverDoBefore(this.getView(),args,COVER,this);
    }

    /**
     * confirmCallBack事件监听处理
     * @param messageBoxClosedEvent 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        boolean hasPer = CADRE_RESUME_COMMON_SERVICE.windowUpdatePer(this.getView());
        if (!hasPer){
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Callbacks whose id equals the simple name "CadreResumePrintWindowPlugin" are ignored.
        if (CadreResumePrintWindowPlugin.class.getSimpleName().equals(callBackId)){
            return;
        }
        // No operation args exist in a callback, so null is passed.
        boolean cancelDataRight = CADRE_RESUME_COMMON_SERVICE.dataRuleValidate(this.getView(),null);
        if (cancelDataRight){
            return;
        }
        CADRE_RESUME_COMMON_SERVICE.coverCallBack(this.getView(),messageBoxClosedEvent,COVER);
    }

    /**
     * 初始化新数据
     */
    private void initData(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        CADRE_RESUME_COMMON_SERVICE.createOriginalEntry(this.getView(),formShowParameter,FIELD_LIST);
        Long personId = (Long) customParams.get("personId");
        Map<String,Object> param = Maps.newHashMap();
        // The query asks for one search type for a single person id, given as a string under the
        // PERID id type.
        param.put("searchType",Lists.newArrayList("025"));
        param.put("identifyIdType","PERID");
        List<String> stringPersonIdList = Lists.newArrayList();
        stringPersonIdList.add(String.valueOf(personId));
        param.put("identifyId",stringPersonIdList);
        Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonGenericQueryService", "queryEmployeeInfo",
                new Object[] { param });
        // The raw result is narrowed to "hrpi_familymemb" records grouped by person id, and then
        // looked up by this person.
        Map<Long, List<Map<String, Object>>> familyMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result,
                "hrpi_familymemb");
        List<Map<String, Object>> familyMemberList = familyMap.get(personId);
        List<String> newEntryFields = Lists.newArrayList();
        FIELD_LIST.forEach(field-> newEntryFields.add(field+"new"));
        // With no family records, the method returns before any new rows are created or views
        // refreshed.
        if (CollectionUtils.isEmpty(familyMemberList) || familyMemberList.size() == 0){
            return;
        }
        String newEntryName = "entryentitynew";
        // Rows may only be added between beginCreateEntry and endCreateEntry, which commits them
        // to the model.
        TableValueSetter vs = CADRE_RESUME_COMMON_SERVICE.beginCreateEntry(model, newEntryFields, newEntryName);
        familyMemberList.forEach(map->{
            //配偶数据不显示
            if (CADRE_RESUME_COMMON_SERVICE.ifWife(map)){
                return;
            }
            // Values fill the new entry columns by position: familymembshipnew, familymembernamenew,
            // familybirthdaynew (the birthday text as a date), familypoliticalstatusnew and
            // familyworkunitpositionnew.
            vs.addRow(new Object[]{map.get("familymembship_id"),map.get("name"),CadreResumeCommonService.toDate(map.get("birthday")),map.get("politicalstatus_id"),map.get("workunit")});
        });
        CADRE_RESUME_COMMON_SERVICE.endCreateEntry(model,newEntryName,vs);
        // Both the original and the new entry are refreshed so the dialog shows the filled rows.
        this.getView().updateView("entryentity");
        this.getView().updateView(newEntryName);
    }
}
