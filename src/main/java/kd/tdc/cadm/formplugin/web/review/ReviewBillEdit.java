/*
 * Form plugin for a review record bill. On open it cancels access unless the stored bill exists,
 * is not in NOT_TRIGGER status and lists the current user as a handler. It then rebuilds the
 * display entry "coopershowentry" from the stored "cooperateentry" rows, skipping discarded ones,
 * and tallies their results into "statisticrate". Clicking "urgeshow" re-checks the bill status
 * and the row status against stored data, then sends a template message at most once per 1800
 * seconds per row and records the send time. Operations open the start-review form (its close
 * callback reports the outcome and refreshes) or the history form, and a save or a failed submit
 * rebuilds the display entry; rebuilds reset the data-changed flag so filled rows are not treated
 * as user edits.
 */
package kd.tdc.cadm.formplugin.web.review;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopResultEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.bussiness.util.UrlBuilder;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;

/**
 * 评议记录表单插件
 */
public class ReviewBillEdit extends HRCoreBaseBillEdit implements HyperLinkClickListener {

    /**
     * Action id registered on the start-review form's close callback; closedCallBack compares it
     * with the event's action id to know the returned data comes from that form.
     */
    private static final String A_REVIEW = "areview";

    /**
     * Operation key that afterDoOperation turns into the modal history form; setReviewResult shows
     * or hides the control with the same key.
     */
    private static final String VIEW_HIS = "viewhistory";

    /**
     * Form id of the modal history form; showHistory passes the current bill's primary key to it
     * as custom parameter "review".
     */
    private static final String REVIEW_DYNAMIC = "cadm_reviewhisdynamic";

    /**
     * Minimum gap between two urge messages for one row, 1800 seconds (30 minutes); hyperLinkClick
     * compares it in milliseconds, so it is multiplied by 1000 to 1,800,000, well inside int
     * range.
     */
    private static final int URGE_INTERVAL_SECONDS = 1800;

    /**
     * Service behind the stored-data reads and the send-time update used throughout this plugin.
     */
    private static final ReviewBillApplicationService reviewBillApplicationService = ServiceFactory.getService(ReviewBillApplicationService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    /**
     * Obtained by the same factory call with the same class as reviewBillApplicationService; only
     * showOrHide uses it, to test whether any review-help record exists.
     */
    private static final ReviewBillApplicationService reviewHelpService = ServiceFactory.getService(ReviewBillApplicationService.class);


    /**
     * Registers toolbar item clicks and hyperlink clicks on both entry grids; hyperLinkClick acts
     * only on field "urgeshow", so other hyperlink clicks do nothing here.
     */
    @Override
    public void registerListener(EventObject eve) {
        super.registerListener(eve);
        Toolbar toolbar = this.getView().getControl("tbmain");
        toolbar.addItemClickListener(this);

        EntryGrid entryGrid = this.getView().getControl("cooperateentry");
        entryGrid.addHyperClickListener(this);

        EntryGrid entryShowGrid = this.getView().getControl("coopershowentry");
        entryShowGrid.addHyperClickListener(this);
        addItemClickListeners("coopershowentry");
    }

    /**
     * 查看历史
     */
    private void showHistory(){
        // The history form opens modally with no close callback, so nothing runs in this plugin
        // after it closes.
        IFormView view = this.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(REVIEW_DYNAMIC);

        Object pkValue = this.getModel().getDataEntity().getPkValue();
        Map<String, Object> customParam = Maps.newHashMap();
        customParam.put("review", pkValue);
        formShowParameter.setCustomParams(customParam);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        view.showForm(formShowParameter);
    }

    @Override
    public void beforeBindData(EventObject eve) {
        super.beforeBindData(eve);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The status is read before the display entry is rebuilt; the urge column visibility below
        // depends on it.
        String status = (String) model.getValue("reviewstatus");

        // Fills the display grid from stored data before binding; clearing the data-changed flag
        // afterwards keeps this programmatic fill from counting as a user change.
        updateShowEntry();
        this.getModel().setDataChanged(false);

        // Urge columns show only in EDIT or ADDNEW status and only while the bill is IN_REVIEW;
        // any other open status hides both, whatever the review status.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        //查看和审批界面隐藏 催办列
        if (OperationStatus.EDIT.getValue() != operationStatus.getValue() && OperationStatus.ADDNEW.getValue() != operationStatus.getValue() ){
            view.setVisible(Boolean.FALSE,new String[]{"urge"});
            view.setVisible(Boolean.FALSE,new String[]{"urgeshow"});
        }else {
            view.setVisible(ReviewStatusEnum.IN_REVIEW.getReviewStatus().equals(status),new String[]{"urge"});
            view.setVisible(ReviewStatusEnum.IN_REVIEW.getReviewStatus().equals(status),new String[]{"urgeshow"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // After binding, the form service draws the header, person card and nomination panel, then
        // panel visibility and the result summary are set; the flag is reset again because
        // setReviewResult writes statisticrate.
        cadmFormService.showBillHead(this.getView(),"headbillinfo");
        cadmFormService.showPersonInfoCard(this.getView(),"perinfo");
        cadmFormService.showAppointInfoFlex(this.getView(),"nominateflex");
        showOrHide();
        //设置评议结果
        setReviewResult();
        this.getModel().setDataChanged(false);
    }

    /**
     * Counts results over the review-help records loaded by this bill's primary key; with none
     * found it hides the history button and leaves statisticrate unchanged.
     */
    private void setReviewResult() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        String selectProperties = "coopstatus,revresult";
        DynamicObject[] reviewHelpByReviewId = reviewBillApplicationService.getReviewHelpByReviewId(selectProperties,pkValue);
        if (reviewHelpByReviewId == null || reviewHelpByReviewId.length == 0){
            getView().setVisible(false,new String[]{"viewhistory"});
            return;
        }
        getView().setVisible(true,new String[]{"viewhistory"});
        int agreeNum = 0;
        int disagreeNum = 0;
        int slowNum = 0;

        // Records in DISCARD or WAIT coop status are skipped. Example: four records, one WAIT and
        // three with results "1", "1" and the DISAGREE number give "同意 2 不同意 1 缓议 0"; a result
        // matching none of the three values is counted nowhere.
        for (DynamicObject entry:reviewHelpByReviewId){
            if (HRStringUtils.equals(entry.getString("coopstatus"), CoopStatusEnum.DISCARD.getVal())
                    || HRStringUtils.equals(entry.getString("coopstatus"), CoopStatusEnum.WAIT.getVal())
            ){
                continue;
            }
            if (HRStringUtils.equals(entry.getString("revresult"), "1")){
                agreeNum += 1;
            }
            if (CoopResultEnum.DISAGREE.getNumber().equals(entry.getString("revresult"))){
                disagreeNum += 1;
            }
            if (CoopResultEnum.SLOW.getNumber().equals(entry.getString("revresult"))){
                slowNum += 1;
            }
        }
        // The three counts fill placeholders {0}, {1} and {2} of the localized template, in that
        // order.
        String result = ResManager.loadKDString("同意 {0} 不同意 {1} 缓议 {2}", "ReviewBillEdit_14", "tdc-cadm-formplugin", new Object[]{agreeNum, disagreeNum,slowNum});

        this.getModel().setValue("statisticrate",result);

    }

    /**
     * With no review-help record for this bill it hides "advconap" and shows the not-started panel
     * for status BE_REVIEW or the no-data image and tips for any other status; with at least one
     * record it hides "flexpanebanklap" and shows "advconap".
     */
    private void showOrHide() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        QFilter filter = new QFilter("review", "=", pkValue);
        if (!reviewHelpService.ifExistReviewHelp(new QFilter[]{filter})){
            this.getView().setVisible(false,new String[]{"advconap"});
            String reviewStatus = this.getModel().getDataEntity().getString("reviewstatus");
            if (ReviewStatusEnum.BE_REVIEW.getReviewStatus().equals(reviewStatus)){
                this.getView().setVisible(true,new String[]{"nonstartexamflex"});
                this.getView().setVisible(false,new String[]{"nodataimage","nodatatips"});
            }else {
                this.getView().setVisible(false,new String[]{"nonstartexamflex"});
                this.getView().setVisible(true,new String[]{"nodataimage","nodatatips"});
            }
        }else {
            this.getView().setVisible(false,new String[]{"flexpanebanklap"});
            this.getView().setVisible(true,new String[]{"advconap"});
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs eve) {
        super.preOpenForm(eve);
        // A non-empty "formPkId" custom parameter replaces the primary key the form was opened
        // with, before any check below uses it.
        BillShowParameter billShowParameter = (BillShowParameter) eve.getSource();
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if(HRStringUtils.isNotEmpty(pkId)){
            billShowParameter.setPkId(pkId);
        }

        // 处理人  单据状态
        Long id = Long.valueOf(String.valueOf(billShowParameter.getPkId()));
        List<Long> pkIds = Lists.newArrayList(id);
        // 原表查询
        DynamicObject[] bills = reviewBillApplicationService.getOriginalReviewBillById(
                "reviewstatus,handler.fbasedataid_id,person.name"
                ,pkIds);

        // An empty result means the bill is no longer stored, which cancels the open like
        // NOT_TRIGGER status.
        DynamicObject bill = bills.length == 0 ? null : bills[0];

        String reviewStatus = bill == null ? null : bill.getString("reviewstatus");
        // Bills no longer stored or in NOT_TRIGGER status cannot be opened; the open is cancelled
        // with a message.
        if (bill == null || ReviewStatusEnum.NOT_TRIGGER.getReviewStatus().equals(reviewStatus)) {
            String opDescription = ResManager.loadKDString("当前单据状态已发生变更，您的访问链接已失效。", "ReviewBillEdit_10", "tdc-cadm-formplugin");
            eve.setCancelMessage(opDescription);
            eve.setCancel(true);
            return;
        }
        // Each returned row contributes its handler id; the open is cancelled with a permission
        // message unless the current user id is among them.
        List<Long> userIds = Arrays.stream(bills).map(p -> p.getLong("handler.fbasedataid_id")).collect(Collectors.toList());
        if(!userIds.contains(RequestContext.get().getCurrUserId())){
            String opDescription = ResManager.loadKDString("你没有当前单据的处理权限，请联系管理员。", "ReviewBillEdit_9", "tdc-cadm-formplugin");
            eve.setCancelMessage(opDescription);
            eve.setCancel(true);
            return;
        }
        // The caption becomes "评议记录-" followed by the person's name from the stored bill.
        String personName = bill.getString("person.name");
        String caption = ResManager.loadKDString("评议记录-{0}", "ReviewBillEdit_13", "tdc-cadm-formplugin", new Object[]{personName});

        billShowParameter.setCaption(caption);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = this.getView();
        //打开发起评议界面
        if (HRStringUtils.equals("donothing_areview",operateKey) && args.getOperationResult().isSuccess()){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cadm_areview");

            Map<String, Object> customParam = new HashMap<>(16);
            customParam.put("ids",Lists.newArrayList(getModel().getValue("id")));

            showParameter.setCustomParams(customParam);
            showParameter.setCloseCallBack(new CloseCallBack(this, A_REVIEW));

            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            view.showForm(showParameter);

        }

        // A successful submit reloads the form with the refresh operation instead of rebuilding
        // the entry here.
        if (HRStringUtils.equals("submit",operateKey)){
            if (args.getOperationResult().isSuccess()){
                this.getView().invokeOperation("refresh");
            }
        }

        //保存、提交保存操作失败后
        if (HRStringUtils.equals("save",operateKey)
                || (HRStringUtils.equals("submit",operateKey) && !args.getOperationResult().isSuccess())){
            updateShowEntry();
            this.getModel().setDataChanged(false);
        }

        if (HRStringUtils.equals(VIEW_HIS,operateKey)){
            showHistory();
        }

    }


    /**
     * 校验状态是否变化
     * @return 界面状态与原表状态不一致时返回true
     */
    private boolean isChangeStatus(String fieldName){
        //当前界面状态
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String reviewStatus = dataEntity.getString("reviewstatus");
        //原表状态
        List<Long> pkIds = new ArrayList<>();
        pkIds.add(Long.valueOf(dataEntity.getPkValue().toString()));
        DynamicObject[] bills = reviewBillApplicationService.getOriginalReviewBillById("reviewstatus", pkIds);

        DynamicObject reviewBill = bills[0];
        // 用户界面状态和原表状态一致不变化
        if (HRStringUtils.equals(reviewStatus,reviewBill.getString("reviewstatus"))){
            return false;
        }
        String opDescription = ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ReviewBillEdit_4", "tdc-cadm-formplugin");
        this.getView().showErrorNotification(opDescription);
        // 日志处理
        BosLogService.recordLocalStringOpLogWithNoOp(this.getView(),fieldName,new MultiLangEnumBridge("催办","ReviewBillEdit_0","tdc-cadm-formplugin"),new MultiLangEnumBridge("当前单据状态已发生变更，请重新打开页面。","ReviewBillEdit_4","tdc-cadm-formplugin"));
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent eve) {
        // The urge flow runs three checks in order: the bill status, the row's coop status against
        // its stored review-help record, then the 30-minute throttle.
        String fieldName = eve.getFieldName();
        if (HRStringUtils.equals(fieldName,"urgeshow")){
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("coopershowentry", eve.getRowIndex());
            // The row key is the review-help record id, because updateShowEntry fills the "id"
            // column from each cooperateentry row's id.
            Object pkValue = entryRowEntity.getPkValue();
            if (isChangeStatus(fieldName)){
                return;
            }
            IFormView view = this.getView();
            //原表状态
            List<Long> pkIds = new ArrayList<>();
            pkIds.add(Long.valueOf(pkValue.toString()));
            DynamicObject[] bills = reviewBillApplicationService.getOriginalReviewHelpBillById("coopstatus", pkIds);

            // The row's displayed coop status must equal the stored one; otherwise an error and a
            // log entry are produced and no message is sent.
            if (!HRStringUtils.equals(entryRowEntity.getString("coopstatusshow"),bills[0].getString("coopstatus"))){
                String opDescription = ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ReviewBillEdit_5", "tdc-cadm-formplugin");
                view.showErrorNotification(opDescription);
                BosLogService.recordLocalStringOpLogWithNoOp(this.getView(),fieldName,new MultiLangEnumBridge("催办","ReviewBillEdit_0","tdc-cadm-formplugin"),new MultiLangEnumBridge("当前单据状态已发生变更，请重新打开页面。","ReviewBillEdit_5","tdc-cadm-formplugin"));
                return;
            }
            // 1.获取上次发送时间，以便做缓存判断
            DynamicObject entryShowRow = this.getModel().getEntryRowEntity("coopershowentry", eve.getRowIndex());
            Date sendShowTime = entryShowRow.getDate("sendshowtime");

            // 2.与本次点击的时间做比对，判断是否发送
            if (HRObjectUtils.isEmpty(sendShowTime)) {
                sendUrgeMessage(entryRowEntity,fieldName);
                reviewBillApplicationService.updateSendMsgTime(entryRowEntity.getLong("id"));
                // 更新界面
                this.getModel().setValue("sendshowtime", new Date(), eve.getRowIndex());
                cadmFormService.setPropertyNotDataChanged(getModel(), new String[]{"sendshowtime"});
                return;
            }

            Long sendTime = sendShowTime.getTime();
            Long currentTime = System.currentTimeMillis();
            // Elapsed milliseconds since the last urge.
            long costTime = currentTime - sendTime;

            // Example: last send 10 minutes ago gives 600,000 ms, not above 1,800,000, so the user
            // must wait; exactly 1,800,000 ms also waits because the test is strict.
            if (costTime > URGE_INTERVAL_SECONDS * 1000) {
                sendUrgeMessage(entryRowEntity,fieldName);
                reviewBillApplicationService.updateSendMsgTime(entryRowEntity.getLong("id"));
                // 更新界面
                this.getModel().setValue("sendshowtime", new Date(), eve.getRowIndex());
                cadmFormService.setPropertyNotDataChanged(getModel(), new String[]{"sendshowtime"});
            } else {
                // 还需要再等候时间
                long waitMinutesTime = ((URGE_INTERVAL_SECONDS * 1000) - costTime) / 1000 / 60;
                long waitSecondsTime = ((URGE_INTERVAL_SECONDS * 1000) - costTime) / 1000 % 60;

                // 提示
                String opDescription = MessageFormat.format(ResManager.loadKDString("该协办已发送催办消息，再次发送还需等待{0}分{1}秒。"
                        , "ReviewBillEdit_6", "tdc-cadm-formplugin", new Object[0]), waitMinutesTime, waitSecondsTime);
                this.getView().showTipNotification(opDescription);
                //日志
                BosLogService.recordLocalStringOpLogWithNoOp(this.getView(),
                        null,
                        fieldName,
                        new MultiLangEnumBridge("催办","ReviewBillEdit_0","tdc-cadm-formplugin"),
                        new MultiLangEnumBridge("该协办已发送催办消息，再次发送还需等待{0}分{1}秒。","ReviewBillEdit_6","tdc-cadm-formplugin"),
                        null,null, new String[]{waitMinutesTime + "",waitSecondsTime +""});
            }

        }

    }

    /**
     * 发送消息，成功后日志
     * @param entryRowEntity 分录实体
     * @param fieldName 触发的字段名
     */
    private void sendUrgeMessage(DynamicObject entryRowEntity,String fieldName) {
        // The message link opens "cadm_reviewhelpbill" with formPkId set to the row key; the
        // recipient is the row's cooperater, the nomination id comes from the bill head, and the
        // row key is passed as the last argument.
        Object pkValue = entryRowEntity.getPkValue();
        Long nominateId = this.getModel().getDataEntity().getLong("nominatebill.id");
        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_reviewhelpbill")
                .setParameter("formPkId", String.valueOf(pkValue))
                .builder();
        BosMessageService.sendTemplateMessage(
                contentUrl,
                Lists.newArrayList(entryRowEntity.getLong("cooperatershow.id")),
                nominateId,
                "cadm_reviewbill",
                "cadm_cb",
                (Long)pkValue
        );
        // The notification and log follow sendTemplateMessage; if it throws, neither runs and the
        // caller's send-time update is skipped as well.
        String opDescription = ResManager.loadKDString("催办成功。", "ReviewBillEdit_7", "tdc-cadm-formplugin", new Object[0]);
        this.getView().showSuccessNotification(opDescription);
        //日志
        BosLogService.recordLocalStringOpLogWithNoOp(this.getView(),
                fieldName,
                new MultiLangEnumBridge("催办","ReviewBillEdit_0","tdc-cadm-formplugin"),
                new MultiLangEnumBridge("催办成功。","ReviewBillEdit_7","tdc-cadm-formplugin")
        );

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        IFormView view = this.getView();
        // Return data is cast to a String-keyed map; when it is empty the start-review form closed
        // without data, which is logged as cancelled only for A_REVIEW.
        Map<String, Object> returnMap = CastUtils.castMap(callBackEvent.getReturnData(),String.class);
        String actionId = callBackEvent.getActionId();
        if (CollectionUtils.isEmpty(returnMap)) {
            if (A_REVIEW.equals(actionId)) {
                BosLogService.recordLocalStringOpLogWithNoOp(this.getView(),
                        actionId,
                        getOpName(),
                        new MultiLangEnumBridge("评议已取消。","ReviewBillEdit_11","tdc-cadm-formplugin"));
            }
            return;
        }

        if (A_REVIEW.equals(actionId)) {
            Object isClose = returnMap.get("isClose");
            // Results are handled only when the form returned isClose TRUE; an empty or missing
            // "failedIds" set means success, anything else shows the status-changed error.
            if (Boolean.TRUE.equals(isClose)){
                Set<String> failedBillNos = CastUtils.castSet(returnMap.get("failedIds"),String.class);
                if (CollectionUtils.isEmpty(failedBillNos)) {
                    String opDescription = ResManager.loadKDString("发起评议成功。", "ReviewBillEdit_8", "tdc-cadm-formplugin", new Object[0]);
                    view.showSuccessNotification(opDescription);
                    BosLogService.recordLocalStringOpLogWithNoOp(this.getView(),
                            actionId,
                            getOpName(),
                            new MultiLangEnumBridge("发起评议成功。","ReviewBillEdit_8","tdc-cadm-formplugin"));
                }else {
                    String opDescription = ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ReviewBillEdit_4", "tdc-cadm-formplugin");
                    view.showErrorNotification(opDescription);
                    // 日志处理
                    BosLogService.recordLocalStringOpLogWithNoOp(
                            this.getView(),
                            actionId,
                            getOpName(),
                            new MultiLangEnumBridge("当前单据状态已发生变更，请重新打开页面。","ReviewBillEdit_4","tdc-cadm-formplugin"));
                }
                // In both outcomes the plugin then sends the view's form action, recomputes panel
                // visibility and reloads the form.
                view.sendFormAction(view);
                showOrHide();
                this.getView().invokeOperation("refresh");
            }
        }
    }



    /**
     * Operation name used in every start-review log entry of closedCallBack.
     */
    private MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("发起评议","ReviewBillEdit_12","tdc-cadm-formplugin");
    }

    /**
     * Localized urge label; updateShowEntry writes it into "urgeshow" only for WAIT rows, so only
     * those rows carry urge text.
     */
    private String getUrgeOpName() {
        return ResManager.loadKDString("催办", "ReviewBillEdit_0", "tdc-cadm-formplugin", new Object[0]);
    }

    /**
     *更新操作界面上的分录
     */
    private void updateShowEntry(){
        // 查询最新的协办分录数据
        DynamicObject reviewBill = reviewBillApplicationService.queryOne(
                "cooperateentry.cooperater,cooperateentry.coopstatus,cooperateentry.coopcreatetime,"
                        + "cooperateentry.entrynominatebill,cooperateentry.entrycreator,cooperateentry.entryperson,"
                        + "cooperateentry.coopsla,cooperateentry.sendtime,cooperateentry.revresult,"
                        + "cooperateentry.revcomment,cooperateentry.cooptaketime,reviewpassrate,coopcomprate,"
                        + "cooperateentry.hisrevrecord",
                this.getModel().getDataEntity().getPkValue());

        this.getModel().setValue("coopcomprate",reviewBill.get("coopcomprate"));
        // 清空分录
        AbstractFormDataModel formDataModel = (AbstractFormDataModel) this.getModel();
        // Old display rows are deleted, then new ones are created in one batch between beginInit
        // and endInit.
        formDataModel.deleteEntryData("coopershowentry");

        formDataModel.beginInit();
        // 定义入参数据
        TableValueSetter setter = new TableValueSetter("id", "cooperatershow", "coopstatusshow", "showresultshow", "showcommentshow", "showtimeshow",
                "entrynomibillshow", "entrycreatorshow", "entrypersonshow", "coopslashow", "urgeshow", "sendshowtime");
        DynamicObjectCollection cooperateEntry = reviewBill.getDynamicObjectCollection("cooperateentry");

        for (DynamicObject entry : cooperateEntry){
            // DISCARD rows are dropped; rows in statuses other than WAIT and PROCESSED keep blank
            // result, comment and urge text and a take time of 0.
            if (CoopStatusEnum.DISCARD.getVal().equals(entry.get("coopstatus"))){
                continue;
            }
            String urge = "";
            String comment = "";
            String result = "";
            double takeTime = 0;
            // For WAIT rows the take time is the days elapsed since coopcreatetime, rounded
            // HALF_UP to one decimal: 36 hours gives 1.5, one hour (0.0417 days) gives 0.0.
            if (HRStringUtils.equals((String) entry.get("coopstatus"), CoopStatusEnum.WAIT.getVal())){
                //协办时间计算
                Date createTime = entry.getDate("coopcreatetime");
                double takeTimeDay = (System.currentTimeMillis() - createTime.getTime()) / 1000.0 / 60.0 / 60.0 / 24.0;
                BigDecimal bigDecimal = BigDecimal.valueOf(takeTimeDay);
                urge = getUrgeOpName();
                takeTime = bigDecimal.setScale(1, RoundingMode.HALF_UP).doubleValue();
            }
            // PROCESSED rows show the stored result, comment and take time and get no urge text.
            if (CoopStatusEnum.PROCESSED.getVal().equals(entry.get("coopstatus"))){
                //已处理的协办取评议结果、意见和耗时
                result = entry.getString("revresult");
                comment = entry.getString("revcomment");
                takeTime = entry.getBigDecimal("cooptaketime").doubleValue();
            }

            // 循环初始化赋值 页面相关属性
            setter.addRow(new Object[]{
                    entry.getLong("id"),
                    entry.getLong("cooperater.id"),
                    entry.getString("coopstatus"),
                    result,
                    comment,
                    takeTime,
                    entry.getLong("entrynominatebill.id"),
                    entry.getLong("entrycreator.id"),
                    entry.getLong("entryperson.id"),
                    entry.getString("coopsla"),
                    urge,
                    entry.getDate("sendtime"),
            });
        }
        // All collected rows are inserted into the display entry in a single call.
        formDataModel.batchCreateNewEntryRow("coopershowentry", setter);

        formDataModel.endInit();

        // 评议结果重新赋值
        setReviewResult();

        // Redraws the display grid so the rebuilt rows appear on screen.
        this.getView().updateView("coopershowentry");
    }
}
