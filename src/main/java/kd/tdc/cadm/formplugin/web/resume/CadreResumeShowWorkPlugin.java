/*
 * Fills a work-experience comparison form: before binding, it builds the left entry from the
 * caller's parameters, then fills the right entry with the person's previous work records and
 * position assignments, each group sorted by start date. The previous work records come from an HR
 * service call and the position assignments from a query. The "usedata" button stays visible only
 * when the user holds the update permission, and then the shared service decides based on the
 * parent view. Both the operation hook and the confirm callback pass the window permission check
 * and the data rule validation before handing cover handling to the common service under the
 * "workcover" key.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * 工作经历动态表单插件
 */
public class CadreResumeShowWorkPlugin extends HRDynamicFormBasePlugin {

    private static final CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = ServiceFactory.getService(CadreResumeCommonService.class);
    /**
     * Order sets the column order of every row written to the right entry, whose field keys are
     * these names with "new" appended, so a field added here needs a matching "...new" field on
     * the form; the list also drives createOriginalEntry.
     */
    private static final List<String> FIELD_LIST = Lists.newArrayList("startdate", "enddate", "enddateshow", "worktonowselect", "unitname", "workreterence");
    private static final String COVER = "workcover";
    private static final String UPDATE_LIMIT = "4715a0df000000ac";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 获取用户ID
        long currUserId = RequestContext.get().getCurrUserId();
        // Runs before the permission check, so both entries are filled whether or not the button
        // ends up hidden.
        initData();
        // 获取更新新表数据权限
        boolean hasPer = PermissionServiceHelper.checkPermission(currUserId, "cadm", "cadm_resume", UPDATE_LIMIT);
        // 无更新权限则隐藏更新至新表按钮
        if (!hasPer) {
            getView().setVisible(Boolean.FALSE, "usedata");
            return;
        }
        // Reached only with the permission; final visibility then depends on the parent view
        // status as judged by the common service.
        CADRE_RESUME_COMMON_SERVICE.parentViewStatusVisible(getView(), "usedata");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Shows or hides the end date in the right entry according to its worktonowselectnew flag,
        // which initData has already filled.
        CADRE_RESUME_COMMON_SERVICE.showOrHideEndDate(getView(), "entryentitynew", "enddatenew", "enddateshownew", "worktonowselectnew");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 覆盖类按钮校验
        boolean hasPer = CADRE_RESUME_COMMON_SERVICE.windowUpdatePer(getView());
        if (!hasPer) {
            args.setCancel(true);
            return;
        }

        // 先进行数据规则校验，未通过则拦截
        boolean cancelDataRight = CADRE_RESUME_COMMON_SERVICE.dataRuleValidate(getView(), args);
        // A true result means validation already blocked the operation, so the cover pre-logic is
        // skipped.
        if (cancelDataRight) {
            return;
        }
        // 覆盖类按钮前置事件执行
        CADRE_RESUME_COMMON_SERVICE.entryCoverDoBefore(getView(), args, COVER, this);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 打印弹窗的回调不需要走下面的校验等逻辑
        if ("CadreResumePrintWindowPlugin".equals(callBackId)) {
            return;
        }
        // 覆盖类按钮回调校验
        if (!CADRE_RESUME_COMMON_SERVICE.windowUpdatePer(getView())) {
            // There are no operation args to cancel in a callback, so a failed check simply stops
            // here.
            return;
        }

        // Passes null because a message box callback has no operation args to cancel.
        boolean cancelDataRight = CADRE_RESUME_COMMON_SERVICE.dataRuleValidate(getView(), null);
        if (cancelDataRight) {
            return;
        }
        // 覆盖类按钮回调事件执行
        CADRE_RESUME_COMMON_SERVICE.coverCallBack(getView(), messageBoxClosedEvent, COVER);
    }


    private void initData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 创建左侧原始分录
        CADRE_RESUME_COMMON_SERVICE.createOriginalEntry(getView(), formShowParameter, FIELD_LIST);
        // 获取干部人员id
        Long personId = (Long) customParams.get("personId");
        // Query parameters for the HR service: a single search type code, the person identified by
        // PERID, and the ids passed as strings.
        Map<String, Object> param = Maps.newHashMap();
        param.put("searchType", Lists.newArrayList("015"));
        List<String> stringPersonIdList = Lists.newArrayList(String.valueOf(personId));
        param.put("identifyIdType", "PERID");
        param.put("identifyId", stringPersonIdList);
        // 调查询人员的工作经历
        Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonGenericQueryService", "queryEmployeeInfo", new Object[]{param});
        // 前工作数据
        Map<Long, List<Map<String, Object>>> preWorkExpMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result, "hrpi_preworkexp");
        // Null when the service returned no previous work records for this person.
        List<Map<String, Object>> perWorkExpList = preWorkExpMap.get(personId);

        // 任职经历
        QFilter qFilter = new QFilter("person", "in", Collections.singletonList(personId));
        List<Map<String, Object>> empPosList = ExternalDataService.getHrpiCommonInfoByFilter("company,adminorg,apositiontype,position,job,stdposition,isprimary,postype,startdate,enddate", qFilter, "hrpi_empposorgrel");
        Map<Long, List<Map<String, Object>>> empMap = Maps.newHashMap();
        // empMap always holds exactly one entry, so the condition below is always true and the
        // entries are rebuilt even when no previous work records exist.
        empMap.put(personId, empPosList);
        if (!CollectionUtils.isEmpty(perWorkExpList) && perWorkExpList.size() != 0 || empMap.size() != 0) {
            // entryentity为左侧界面分录
            if (null == perWorkExpList){
                // An empty list lets the date conversion, sort and row loop below run without null
                // checks.
                perWorkExpList = Lists.newArrayList();
            }
            // Converts the date strings to Date values with yyyy-MM-dd; for example "2015-03-01"
            // becomes that day. If either value fails to parse, the catch sets both to null, so a
            // row never keeps one parsed date beside an unparsed one.
            perWorkExpList.forEach(map -> {
                Object startDateObject = map.get("startdate");
                Object endDateObj = map.get("enddate");
                try {
                    // 只要前工作经历的时间
                    map.put("startdate", startDateObject == null ? null : HRDateTimeUtils.parseDate(startDateObject.toString(), "yyyy-MM-dd"));
                    map.put("enddate", endDateObj == null ? null : HRDateTimeUtils.parseDate(endDateObj.toString(), "yyyy-MM-dd"));
                } catch (ParseException e) {
                    map.put("startdate", null);
                    map.put("enddate", null);
                }
            });
            // entryentitynew为右侧界面分录
            List<Map<String, Object>> maps = empMap.get(personId);

            // Each group is sorted on its own and previous work rows are added before position
            // rows, so the right entry lists all previous work, then all positions, not one merged
            // timeline.
            perWorkExpList = CADRE_RESUME_COMMON_SERVICE.orderByStartDate(perWorkExpList);
            maps = CADRE_RESUME_COMMON_SERVICE.orderByStartDate(maps);
            // 右侧分录
            List<String> newEntryFields = Lists.newArrayList();
            // Derives the right entry's column keys, e.g. "startdate" becomes "startdatenew", in
            // the same order as the row values built below.
            FIELD_LIST.forEach(field -> {
                newEntryFields.add(field + "new");
            });
            String newEntryName = "entryentitynew";
            TableValueSetter vs = CADRE_RESUME_COMMON_SERVICE.beginCreateEntry(model, newEntryFields, newEntryName);
            perWorkExpList.forEach(map -> {
                List<Object> rowValues = Lists.newArrayList();
                FIELD_LIST.forEach(field -> {
                    // The unit name is computed from the whole record, the display end date reuses
                    // enddate, and other fields are copied by key, so a key absent from the record
                    // gives null in that column.
                    if ("unitname".equals(field)) {
                        rowValues.add(CADRE_RESUME_COMMON_SERVICE.getPreWorkUnitName(map));
                    } else if ("enddateshow".equals(field)) {
                        rowValues.add(map.get("enddate"));
                    } else {
                        rowValues.add(map.get(field));
                    }
                   });
                vs.addRow(rowValues.toArray());
            });
            maps.forEach(map -> {
                List<Object> rowValues = Lists.newArrayList();
                FIELD_LIST.forEach(field -> {
                    if ("unitname".equals(field)) {
                        // Position rows take their unit text from getCurrentWork instead of the
                        // previous work formatter.
                        rowValues.add(CADRE_RESUME_COMMON_SERVICE.getCurrentWork(map));
                    } else if ("enddateshow".equals(field)) {
                        rowValues.add(map.get("enddate"));
                    } else {
                        rowValues.add(map.get(field));
                    }
                   });

                vs.addRow(rowValues.toArray());
            });
            // Commits the rows collected in the setter; it must come after all addRow calls.
            CADRE_RESUME_COMMON_SERVICE.endCreateEntry(model, newEntryName, vs);
            // Refreshes both the left entry built by createOriginalEntry and the right entry just
            // filled.
            this.getView().updateView("entryentity");
            this.getView().updateView(newEntryName);
        }
    }
}
