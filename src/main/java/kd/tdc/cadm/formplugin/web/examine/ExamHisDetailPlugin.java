/*
 * Loads the collaboration records of one examination arrangement history record into the entry
 * grid before the form binds its data. The record id arrives as the string custom parameter
 * "pkId", the record's status and its collaboration records come from two application services,
 * and each record becomes one row, newest start time first.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamCoopBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamHisStatusEnum;

/**
 * 考核档案详细子集 插件
 **/

public class ExamHisDetailPlugin extends HRDynamicFormBasePlugin {

    /**
     * Obtained once from ServiceFactory when the class loads and shared by every instance of the
     * plugin.
     */
    private static final ExamCoopBillApplicationService examCoopBillApplicationService = ServiceFactory.getService(ExamCoopBillApplicationService.class);

    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The parameter must be a numeric string: a missing or non-numeric value makes
        // Long.parseLong throw before any row is built.
        Long recordId = Long.parseLong((String) formShowParameter.getCustomParam("pkId"));
        DynamicObject examArrange = examineBillApplicationService.getExamArrangeHisById("status", recordId);
        String status = examArrange.getString("status");
        DynamicObject[] coops = examCoopBillApplicationService.queryExamCoopByArrangeRecordId(recordId);
        // 根据发起时间降序排序，NULL值在后
        List<DynamicObject> sortedRecords = Arrays.stream(coops)
                .sorted(Comparator.comparing(item -> item.getDate("starttime"), (o1, o2) -> {
                    // Null start times sort after all dated records, and dated ones put the later
                    // time first; for times t1 before t2 plus one null, the order is t2, t1, null.
                    if (o1 == null && o2 == null) {
                        return 0;
                    }
                    if (o1 == null) {
                        return 1;
                    }
                    if (o2 == null) {
                        return -1;
                    }
                    // 降序排序
                    return o2.compareTo(o1);
                }))
                .collect(Collectors.toList());
        if (sortedRecords.size() > 0) {
            // Rows are created in one batch and the returned indexes address each row, so row
            // indexArr[i] receives sortedRecords.get(i).
            int[] indexArr = getModel().batchCreateNewEntryRow("entryentity", sortedRecords.size());
            for(int i = 0; i < indexArr.length; i++) {
                DynamicObject examCoop = sortedRecords.get(i);
                // 协同承接人
                long handlerId = examCoop.getLong("handler_id");
                getModel().setValue("examinecoop", examCoop.get("id"), indexArr[i]);
                // 汇报结论
                String coopstatus = examCoop.getString("coopstatus");
                // A handler id of 0 counts as no handler, so a DISCARD record reveals the
                // conclusion only on rows that have one.
                boolean isDiscard = ExamHisStatusEnum.DISCARD.getNumber().equals(status) && handlerId != 0;
                // 协同已完成，或考核记录取消且存在协同承接人时，显示汇报结论
                if(ExamCoopStatusEnum.COMPLETED.getNumber().equals(coopstatus) || isDiscard){
                    getModel().setValue("coopresult", examCoop.getString("coopresult"), indexArr[i]);
                } else {
                    // Setting an empty value keeps the conclusion of an unfinished collaboration
                    // out of the grid.
                    getModel().setValue("coopresult", "", indexArr[i]);
                }
                DynamicObjectCollection entryentity = (DynamicObjectCollection) examCoop.get("entryentity");
                // Each item row of the collaboration contributes its examitem_id, and the whole
                // array is set on planexamitem in one call.
                Object[] examItemIdArr = entryentity.stream().map(item -> item.get("examitem_id")).toArray();
                // 考核项目
                getModel().setValue("planexamitem", examItemIdArr, indexArr[i]);
                // 发起日期
                getModel().setValue("starttime", examCoop.getDate("starttime"), indexArr[i]);
            }
        }
        // Refreshes the grid so the rows added in the model appear on the page.
        getView().updateView("entryentity");
    }

}
