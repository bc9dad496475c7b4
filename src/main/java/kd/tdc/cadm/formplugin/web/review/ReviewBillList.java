/*
 * Drives the list of review to-do bills that the current user handles. setFilter limits rows to
 * bills where the user is a handler, hides two review statuses and bills whose nomination is still
 * waiting for appointment, and sorts them. The "donothing_areview_list" operation re-reads the
 * review status of the selected rows and, only if every one can be reviewed, opens the
 * "cadm_areview" popup. closedCallBack then reports that popup's result, or the result of the
 * reject popups that the reject service opens, and refreshes the list. For "reject", the selected
 * bills are handed to the reject service before its validator runs, and the service refreshes the
 * list after the operation.
 */
package kd.tdc.cadm.formplugin.web.review;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.DismissPositionCommonService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 评议待办列表插件
 */
public class ReviewBillList extends HRCoreBaseBillList {

    /**
     * Action id for the review popup's close callback; closedCallBack matches it to recognise that
     * popup's result.
     */
    private static final String A_REVIEW = "areview";
    private static final ReviewBillApplicationService reviewBillApplicationService = ServiceFactory.getService(ReviewBillApplicationService.class);
    private static final AppointBatchRejectFormService rejectFormService = ServiceFactory.getService(AppointBatchRejectFormService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    /**
     * Review statuses that setFilter keeps out of the list: the not-triggered and deleted states.
     */
    private static final List<String> STATUS_LIST = Arrays.asList(new String[]{ReviewStatusEnum.NOT_TRIGGER.getReviewStatus(), ReviewStatusEnum.DEL.getReviewStatus()});
    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);
    private static final DismissPositionCommonService dismissPositionCommonService = ServiceFactory.getService(DismissPositionCommonService.class);
    private static final NominateCommonFormService NOMINATE_COMMON_FORM_SERVICE = ServiceFactory.getService(NominateCommonFormService.class);
    /**
     * Key of the column for the position to be dismissed; packageData fills only this column
     * through the dismiss-position service.
     */
    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";

    @Override
    public void packageData(PackageDataEvent eve) {
        super.packageData(eve);
        ColumnDesc source = (ColumnDesc) eve.getSource();
        String fieldKey = source.getFieldKey();
        // Other columns keep the values that super.packageData produced. For this column the
        // service gets the position, job and standard position field keys of the nomination.
        if (WILL_DISMISS_POSITION.equals(fieldKey)) {
            dismissPositionCommonService.packageDismissPositionData(eve, "nominatebill.dposition.name", "nominatebill.djob.name", "nominatebill.dstandardposition.name");
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The column setup is passed to the shared form service together with the "person.number"
        // field key.
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        // 限制评议经办人只能处理自己名下的待办
        QFilter handlerFilter = new QFilter("handler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        setFilterEvent.getQFilters().add(handlerFilter);
        // These filters are added to the ones super.setFilter has already put in the list.
        setFilterEvent.getQFilters().add(new QFilter("reviewstatus", "not in", STATUS_LIST));
        // Bills whose nomination is still in the wait-appoint state stay hidden until that state
        // changes.
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        setFilterEvent.getQFilters().add(appointStatusQFilter);
        // Rows are sorted by review status first and newest creation time second.
        setFilterEvent.setOrderBy("reviewstatus asc,createtime desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("reject".equals(operateKey)) {
            // The bills must be set before the validator runs, because the validator works on
            // them. They are loaded by getReviewBills from the current selection.
            rejectFormService.setExportBills(getReviewBills());
            rejectFormService.callValidatorBeforeDoOperation(args, "reject", this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("donothing_areview_list".equals(operateKey)) {
            // Each primary key goes through toString and Long.valueOf, so a key that is not
            // numeric throws NumberFormatException here.
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            List<Long> pkIds = Arrays.stream(primaryKeyValues).map(primaryKeyValue -> Long.valueOf(primaryKeyValue.toString())).collect(Collectors.toList());
            // Statuses are read again through the service instead of from the list rows, so the
            // check uses the stored state of each selected bill.
            DynamicObject[] reviewBills = reviewBillApplicationService.getOriginalReviewBillById("id,reviewstatus", pkIds);
            // A single bill that can't be reviewed blocks the whole batch. The error is shown and
            // logged, and the popup is not opened for any row.
            boolean checkResult = Arrays.stream(reviewBills)
                    .anyMatch(reviewBill -> !ReviewStatusEnum.canReview(reviewBill.getString("reviewstatus")));
            if (checkResult) {
                String tipNotification = ResManager.loadKDString("操作失败。仅可操作评议状态为“待评议/评议中”的数据。", "ReviewBillList_0", "tdc-cadm-formplugin");
                this.getView().showErrorNotification(tipNotification);
                BosLogService.recordLocalStringOpLogWithOp(this.getView(), "cadm_reviewbill", operate, new MultiLangEnumBridge("操作失败。仅可操作评议状态为“待评议/评议中”的数据。", "ReviewBillList_0", "tdc-cadm-formplugin"));
            } else {
                showReviewWindowForm();
            }
        }

        // The refresh runs after every "reject" operation, whatever its result.
        if (operateKey.equals("reject")) {
            rejectFormService.refreshAfterDoOperation(args, this);
        }
    }

    private void showReviewWindowForm() {
        // 获取视图
        IFormView view = getView();
        // 初始化表单参数
        FormShowParameter showParameter = new FormShowParameter();
        // 设置要打开的表单标识
        showParameter.setFormId("cadm_areview");
        Map<String, Object> customParam = Maps.newHashMap();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With nothing selected the method returns before showForm, so no popup opens and no
        // callback follows.
        if (selectedRows.size() == 0) {
            return;
        }
        // The popup gets the selected primary keys as a list under "ids".
        customParam.put("ids", HRArrayUtils.objects2ArrayList(selectedRows.getPrimaryKeyValues()));
        // 通过表单参数传递自定义参数
        showParameter.setCustomParams(customParam);
        // Tying the close callback to A_REVIEW sends the popup's return data to closedCallBack
        // under that action id.
        showParameter.setCloseCallBack(new CloseCallBack(this, A_REVIEW));
        // 设置弹出表单的打开方式（模态弹出window）
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 显示表单
        view.showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        IFormView view = getView();
        // returnMap can be null or empty. Every branch below checks it with isEmpty before it
        // reads a key.
        Map<String, Object> returnMap = CastUtils.castMap(callBackEvent.getReturnData(), String.class);
        String actionId = callBackEvent.getActionId();
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectAllCloseCallBack(returnMap, this);
        }
        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectPartCloseCallBack(returnMap, this);
        }
        // The review result is processed when the popup reports isClose as Boolean TRUE, or
        // returns nothing.
        if (A_REVIEW.equals(actionId) && (CollectionUtils.isEmpty(returnMap) || Boolean.TRUE.equals((returnMap.get("isClose"))))) {
            String opName = ResManager.loadKDString("发起评议", "ReviewBillList_1", "tdc-cadm-formplugin");
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("发起评议", "ReviewBillList_1", "tdc-cadm-formplugin");
            // An empty return counts as a cancelled review. It is logged, and the method returns
            // before the refresh at the end.
            if (CollectionUtils.isEmpty(returnMap)) {
                // opName is loaded only for this emptiness check; the log itself uses
                // opNameBridge.
                if (HRStringUtils.isNotEmpty(opName)) {
                    BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_reviewbill", actionId, opNameBridge, new MultiLangEnumBridge("评议已取消。", "ReviewBillList_2", "tdc-cadm-formplugin"));
                }
                return;
            }
            Set<Long> failedIds = CastUtils.castSet(returnMap.get("failedIds"), Long.class);
            // A missing or empty failedIds set means every bill in the popup succeeded.
            boolean isAllSuccess = CollectionUtils.isEmpty(failedIds);
            if (isAllSuccess) {
                String successNotification = ResManager.loadKDString("发起评议成功。", "ReviewBillList_3", "tdc-cadm-formplugin");
                view.showSuccessNotification(successNotification);
                // The all-success path refreshes here because it returns early and never reaches
                // the refresh at the end.
                view.invokeOperation("refresh");
                view.sendFormAction(view);
                BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_reviewbill", actionId, opNameBridge, new MultiLangEnumBridge("发起评议成功。", "ReviewBillList_3", "tdc-cadm-formplugin"));
                return;
            }
            List<String> errorMsgList = Lists.newArrayList();
            // One error line is built for each bill number returned for the failed ids.
            List<String> billNoList = getBillNoList(failedIds);
            String tipNotification = ResManager.loadKDString("操作失败。仅可操作评议状态为“待评议/评议中”的数据。", "ReviewBillList_0", "tdc-cadm-formplugin");
            // 组装失败单据的提示信息
            billNoList.forEach(billNo -> errorMsgList.add(billNo + ":" + tipNotification));
            // The total is the current selection size at callback time, not the number of ids
            // passed to the popup. For example, with 5 rows selected and 2 failed ids, the title
            // reads 5 in total, 3 succeeded and 2 failed.
            int total = getSelectedRows().size();
            int failedNum = failedIds.size();
            int successNum = total - failedNum;
            String title = MessageFormat.format(ResManager.loadKDString("共{0}条单据，发起评议操作成功{1}条，失败{2}条。", "ReviewBillList_4"
                    , "tdc-cadm-formplugin", new Object[0]), total, successNum, failedNum);
            // 展示操作结果
            cadmFormService.showBosDefaultOperationResult(title, errorMsgList, view);
            // The same three counts, as strings, fill the placeholders of the log message.
            BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_reviewbill", actionId, new MultiLangEnumBridge("发起评议", "ReviewBillList_1", "tdc-cadm-formplugin"), new MultiLangEnumBridge("共{0}条单据，发起评议操作成功{1}条，失败{2}条。", "ReviewBillList_4", "tdc-cadm-formplugin"), null, null, new String[]{total + "", successNum + "", failedNum + ""});
        }
        // The refresh is reached after the reject callbacks, after a partial review failure, and
        // after an A_REVIEW close that returns data without isClose set to TRUE.
        view.invokeOperation("refresh");
        view.sendFormAction(view);
    }

    private List<String> getBillNoList(Set<Long> failedIds) {
        // Only the billno field is loaded. The list follows the order of the service's result, not
        // the order of the set.
        DynamicObject[] reviewBills = reviewBillApplicationService.getOriginalReviewBillById("billno", new ArrayList<>(failedIds));
        return Arrays.stream(reviewBills).map(reviewBill -> reviewBill.getString("billno")).collect(Collectors.toList());
    }

    private DynamicObject[] getReviewBills() {
        // Each selected row's primary key is cast straight to Long.
        List<Long> pkIds = this.getSelectedRows().stream().map(value -> (Long) value.getPrimaryKeyValue()).collect(Collectors.toList());
        // These fields include the person, the positions, the jobs and both statuses; the reject
        // service uses them for the bills it is given.
        return reviewBillApplicationService.queryReviewBillById("person.name,person.number,billno,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name,reviewstatus,nominatebill.positiontype,nominatebill.ajob.name,nominatebill.astandardposition.name,nominatebill.djob.name,nominatebill.dstandardposition.name", pkIds);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // The default data provider is replaced by the form service's handler, built with this
        // plugin and the "handler" field key.
        args.setListDataProvider(new CadmFormService.CadmListShowHandler(this, "handler"));
    }
}
