/*
 * Runs a dialog where the user picks one exam plan from the plan ids passed in by the opening
 * form, then sees that plan's entry rows and attachments. beforeBindData reads the custom
 * parameters, hides optional panels and restricts the plan field. After binding, and again
 * whenever the plan field changes, showExamPlanEntryByExamPlanId queries the full plan and
 * rebuilds the entry grid and attachment panel. The opener must pass a non-empty "examplan" id
 * list and a Base64-serialized "nominatebill". When the "donothing_ok" operation succeeds, the
 * plan's sourcevid and the interviewees grouped by item group name go back to the parent, and the
 * dialog closes.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;

/**
 * @Description 开展考核
 */
public class StartExamEdit extends HRCoreBaseBillEdit {

    private static final Log LOG  = LogFactory.getLog(StartExamEdit.class);

    /**
     * Key of the panel that stays visible only when the isRestartExamCoop parameter is true.
     */
    private static final String REPEAT_START_FLEX = "repeatstartexplore";
    /**
     * Key of the panel that stays visible only when the adjustexamplan parameter is true.
     */
    private static final String ADJUST_HANDLER_FLEX = "adjusthandler";

    /**
     * Shared by every instance; it loads the full plan and builds the co-handler map used in
     * loadExamPlanEntry.
     */
    private final static ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        this.getModel().setValue("org", formShowParameter.getCustomParam("org"));
        // A missing parameter counts as false, while a value that is not a Boolean makes the cast
        // throw.
        Boolean isRestartExamCoop = formShowParameter.getCustomParam("isRestartExamCoop") == null ? Boolean.FALSE : (Boolean) formShowParameter.getCustomParam("isRestartExamCoop");
        Boolean isAdjustExamPlan = formShowParameter.getCustomParam("adjustexamplan") == null ? Boolean.FALSE : (Boolean) formShowParameter.getCustomParam("adjustexamplan");
        // Both panels are only ever hidden here, so a panel that starts hidden stays hidden for
        // the life of the dialog.
        if (!isRestartExamCoop) {//根据参数控制字段显示
            this.getView().setVisible(Boolean.FALSE, new String[]{REPEAT_START_FLEX});
        }
        if (!isAdjustExamPlan) {//根据参数控制字段显示
            this.getView().setVisible(Boolean.FALSE, new String[]{ADJUST_HANDLER_FLEX});
        }
        // This runs before binding, so the default plan is already in the model when afterBindData
        // loads the entries.
        this.setExamPlanFilterAndDefaultVal();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //绑定数据之后再显示考核计划分录信息集
        this.showExamPlanEntryByExamPlanId();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        // Each plan change rebuilds the grid from the newly chosen plan, so any edits made to the
        // old rows are dropped.
        if ("examplan".equals(key)) {
            this.showExamPlanEntryByExamPlanId();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Data is returned only after the OK operation succeeds; a failed or different operation
        // leaves the dialog open.
        if ("donothing_ok".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //将考核计划以及对应推荐分组、推荐考核项目、推荐的主评沟通人列表返回
            Map<String, Object> returnData = new HashMap<>(16);
            // The parent receives the plan's sourcevid field, not its id.
            Object examPlanSourceVid = getModel().getDataEntity().getDynamicObject("examplan").getLong("sourcevid");
            returnData.put("examplan",examPlanSourceVid);

            returnData.put("interviewee",getInterviewee());

            //返回给父页面
            this.getView().returnDataToParent(returnData);
            this.getView().close();

        }
    }

    /**
     * Builds a map with one entry per grid row, from the item group name to the master ids of that
     * row's interviewees. If two rows share a group name, the later row overwrites the earlier
     * one; for example, two rows in group "A" leave only the second row's list.
     */
    private Map<String, List<Long>> getInterviewee() {
        Map<String, List<Long>> rltMap = new HashMap<>(16);

        DynamicObjectCollection examPlanEntry = getModel().getDataEntity().getDynamicObjectCollection("examplanentry");
        for (DynamicObject row : examPlanEntry) {
            String itemGroupName = row.getString("itemgroup.name");
            DynamicObjectCollection interviewee = row.getDynamicObjectCollection("interviewee");
            // Each interviewee is mapped through fbasedataid.masterid rather than the row's own
            // base data id.
            rltMap.put(itemGroupName, interviewee.stream().map(p -> p.getLong("fbasedataid.masterid")).collect(Collectors.toList()));
        }
        return rltMap;
    }


    /**
     * The plan lookup is limited to the ids passed in, and the first id becomes the default when
     * the model has no plan yet. An empty list makes ids.get(0) throw in that case.
     */
    private void setExamPlanFilterAndDefaultVal() {
        List<Long> ids = (List<Long>)this.getView().getFormShowParameter().getCustomParam("examplan");
        BasedataEdit examPlanEdit = (BasedataEdit)this.getView().getControl("examplan");
        examPlanEdit.setQFilter(new QFilter("id", "in", ids));
        Object examPlan = this.getModel().getValue("examplan");
        if (examPlan == null) {
            this.getModel().setValue("examplan", ids.get(0));
        }
    }

    /**
     * 根据考核计划ID显示考核计划分录信息-推荐考核项-已提名的评估项目
     */
    private void showExamPlanEntryByExamPlanId() {
        // Nothing happens when no plan is selected, so the grid and attachments keep whatever they
        // showed before.
        DynamicObject examPlan = getModel().getDataEntity().getDynamicObject("examplan");
        if (examPlan != null) {
            Long examPlanId = examPlan.getLong("id");
            this.loadExamPlanEntry(examineBillApplicationService.queryExamPlanByExamPlanId(examPlanId));
            //显示附件信息
            loadAttachments(examPlanId);
        }
    }

    /**
     * 列表展示附件信息
     * @param examPlanId 考核计划ID
     */
    private void loadAttachments(Long examPlanId){
        // Fetches the attachments stored on the cadm_examplan record with this id, for the panel
        // key attachmentpanelap.
        List<Map<String, Object>> attchmentData = AttachmentServiceHelper.getAttachments("cadm_examplan", examPlanId, "attachmentpanelap");
        if(CollectionUtils.isEmpty(attchmentData)){
            //查询附件结果为空，则整个附件面板隐藏
            this.getView().setVisible(Boolean.FALSE,  new String[]{"attachmentpanelap", "labelap"});
            return;
        }
        // The panel is shown again explicitly because an earlier plan without attachments may have
        // hidden it.
        this.getView().setVisible(Boolean.TRUE,  new String[]{"attachmentpanelap", "labelap"});
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        attachmentPanel.bindData(attchmentData);
    }

    /**
     * Each call deserializes the nominate bill from the show parameters and asks the service for
     * co-handler ids keyed by plan entry row id. It then replaces the whole grid with one row per
     * plan entry row, keeping the plan's order.
     */
    private void loadExamPlanEntry(DynamicObject examPlan) {
        String nominateStr = (String)this.getView().getFormShowParameter().getCustomParam("nominatebill");
        DynamicObject nominateBill = (DynamicObject) SerializationUtils.deSerializeFromBase64(nominateStr);

        Map<String, List<Long>> handlerMap = examineBillApplicationService.getExamCoopHandlerMap(examPlan, nominateBill);

        // Clearing first keeps rows from piling up when the user switches between plans.
        getModel().deleteEntryData("examplanentry");
        DynamicObjectCollection examPlanEntryRows = examPlan.getDynamicObjectCollection("examplanentry");
        if (examPlanEntryRows != null && examPlanEntryRows.size() > 0) {
            // indexArr[i] is the new grid row that receives plan row i, so both loops stay
            // aligned.
            int[] indexArr = this.getModel().batchCreateNewEntryRow("examplanentry", examPlanEntryRows.size());
            // The OK and Cancel buttons are made visible only when the plan has at least one entry
            // row, and hidden again for a plan without rows.
            this.getView().setVisible(true, new String[]{"btn_ok", "btn_cancel"});
            for (int i = 0; i < indexArr.length; i++) {
                DynamicObject row = examPlanEntryRows.get(i);
                // The row id, taken as a string, is the key used to look up handlerMap.
                String id = row.getString("id");
                Long itemGroupId = row.getDynamicObject("itemgroup").getLong("id");
                DynamicObjectCollection examItems = row.getDynamicObjectCollection("planexamitem");

                this.getModel().setValue("itemgroup", itemGroupId, indexArr[i]);
                // The multi-select field is filled with the array of selected exam item base data
                // ids.
                this.getModel().setValue("planexamitem", examItems.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id")).toArray(), indexArr[i]);

                List<Long> coopHandlerIds = handlerMap.get(id);
                LOG.info("examplanentry-id:{},coopHandlerIds：{}",id, coopHandlerIds);
                // Rows that have no handlers in the map leave the co-handler field empty.
                if (!CollectionUtils.isEmpty(coopHandlerIds)) {
                    //回写考核协办人
                    this.getModel().setValue("coophandler", coopHandlerIds.toArray(), indexArr[i]);
                }
            }
        } else {
            this.getView().setVisible(false, new String[]{"btn_ok", "btn_cancel"});
        }
        // Refreshes the grid so the rows created in the model show up on screen.
        this.getView().updateView("examplanentry");
    }
}
