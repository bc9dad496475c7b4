/*
 * Fills a read-only tab with the appointment bill linked to a tenure record and the bills that
 * follow from it. afterBindData reads the tenure id from the show parameters and resolves it to an
 * appointment bill id. It then calls each show method in turn; each one queries one bill (audit,
 * exam, review, issue, publicity, release), copies its fields into this page's model and binds
 * attachments when there are any. Afterwards it hides blank fields, switches the view to read-only
 * and clears the dirty flag. showExamInfo leaves the exam id and latest arrange id in the page
 * cache, and click reads them back when the "getmoredetail" label is clicked.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExamCoopBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.ExamineFormService;

/**
 * 任免审批信息页签插件
 *
 */
public class AppointInfoPlugin extends HRCoreBaseBillList {
    /**
     * Key of the attachment panel on the source bills, used when querying their attachments; the
     * PANEL constants further down are the controls on this page that receive them.
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanel";
    private static final String COOPERATE_ENTRY = "cooperateentry";
    private static final String ISSUE_TIME = "issuetime";
    private static final String ISSUE_HANDLER = "issuehandler";
    private static final String PUB_START_DATE = "pubstartdate";
    private static final String PUB_END_DATE = "pubenddate";
    private static final String PUB_FILE_NUM = "pubfilenum";
    private static final String REVIEW_TOPIC = "reviewtopic";
    private static final String REVIEW_RESULT = "reviewresult";
    private static final String REVIEW_POINTS = "reviewpoints";
    private static final String REVIEW_COMMENT = "reviewcomment";
    private static final String EXAM_PLAN = "examplan";
    /**
     * Resource project name passed to ResManager.loadKDString when loading the localized review
     * result texts.
     */
    private static final String FORM_PLUGIN = "tdc-cadm-formplugin";
    private static final String PUBLICITY_PANEL = "attachmentpanelap";
    private static final String ISSUE_PANEL = "issueattachmentpanel";
    private static final String RELEASE_PANEL = "releaseattachmentpanel";
    private static final String GET_MORE_DETAIL = "getmoredetail";
    /**
     * The services are fetched once, when the class loads, and are shared by every instance of
     * this plugin.
     */
    private static final ExamineFormService examineFormService = ServiceFactory.getService(ExamineFormService.class);

    private static final AuditBillApplicationService auditBillApplicationService = ServiceFactory.getService(AuditBillApplicationService.class);
    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(
            ExamineBillApplicationService.class);
    private static final ExamCoopBillApplicationService examCoopBillApplicationService = ServiceFactory.getService(
            ExamCoopBillApplicationService.class);
    private static final TenureApplicationService tenureApplicationService = ServiceFactory.getService(TenureApplicationService.class);

    private static final NominateApplicationService nominateApplicationService =
            ServiceFactory.getService(NominateApplicationService.class);

    private static final ReviewBillApplicationService reviewBillApplicationService =
            ServiceFactory.getService(ReviewBillApplicationService.class);

    private static final PublicityBillApplicationService publicityBillApplicationService =
            ServiceFactory.getService(PublicityBillApplicationService.class);

    private static final IssueBillApplicationService issueBillApplicationService =
            ServiceFactory.getService(IssueBillApplicationService.class);

    private static final CadmFormService cadmFormService =
            ServiceFactory.getService(CadmFormService.class);

    private static final ReleaseBillApplicationService releaseBillApplicationService =
            ServiceFactory.getService(ReleaseBillApplicationService.class);

    /**
     * Runs after data binding. A tenure without an appointment bill shows only the default panel;
     * otherwise the appointment panel is filled from several bills in the steps below.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //换届改选id
        Long tenureId = (Long) formShowParameter.getCustomParam("tenure");
        //通过换届改选id获取任免审批单的id
        long appointId = tenureApplicationService.getAppointIdById(tenureId);
        //没有任免审批单时只显示默认面板;有则展示任免审批单的信息
        if(appointId == 0L){
            this.getView().setVisible(Boolean.FALSE, "appoint_panel");
            return;
        }
        this.getView().setVisible(Boolean.FALSE, "default_panel");
        //通过任职信息id,获取任职信息类型
        DynamicObject appointDO = nominateApplicationService.queryNominateBillById("applykind,id", appointId);
        if(HRObjectUtils.isEmpty(appointDO)){
            return;
        }
        //设置页面上该展现的东西
        cadmFormService.tenureShowAppointInfo(this.getView(), "appointinfoflex", appointDO);
        //展示任免审批单内容
        showAppointAudit(appointId);
        //展示考察信息
        //这里获取的是 任免审批单 -> 考察
        showExamInfo(appointId);

        // Each show method returns early when its bill is missing, which leaves its fields empty;
        // setDefaultValue later hides those fields.
        showReviewInfo(appointId);
        //展示下达信息
        showIssueInfo(appointId);
        //展示公示信息
        showPublicInfo(appointId);
        //展示免职信息
        showReleaseInfo(appointId);
        // setDefaultValue must run after every show method, because it decides visibility from the
        // values they wrote. setDataChanged(false) then marks those programmatic writes as not
        // being user edits.
        this.getView().setStatus(OperationStatus.VIEW);
        setDefaultValue();
        this.getModel().setDataChanged(false);
    }

    /**
     * Walks every property of the header entity. A String property that is null or empty, or a
     * Date property that is null, has its field hidden and its companion label "<name>default" set
     * to "-". Every other property is made visible. Each return inside the lambda only moves on to
     * the next property.
     */
    private void setDefaultValue() {
        DynamicObjectType dynamicObjectType = this.getModel().getDataEntity().getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        properties.forEach(property -> {
            String name = property.getName();
            if("id".equals(name)){
                return;
            }
            // Skips blank names and any name containing "entry", such as cooperateentry or
            // entryentity, so entry collections are not treated as header fields.
            if (HRStringUtils.isBlank(name) || name.contains("entry") ) {
                return;
            }
            String propertyName = property.getName();
            String typeName = property.getPropertyType().getName();
            Object value = this.getModel().getValue(propertyName);
            // The type is matched by class name. For example, a text field left unset because its
            // source bill was missing is hidden here and its "-" label is shown in its place.
            if ("java.lang.String".equals(typeName) && (null == value || HRStringUtils.isEmpty(value.toString()))) {
                this.getView().setVisible(Boolean.FALSE, propertyName);
                Label label = this.getControl(propertyName + "default");
                // When no companion label exists, the field is still hidden; only the "-" text is
                // skipped.
                if (null == label) {
                    return;
                }
                label.setText("-");
                return;
            }
            if (null == value && "java.util.Date".equals(typeName)) {
                this.getView().setVisible(Boolean.FALSE, propertyName);
                Label label = this.getControl(propertyName + "default");
                if (null == label) {
                    return;
                }
                label.setText("-");
                return;
            }
            // Properties of any other type, and String or Date properties that hold a value, are
            // shown.
            this.getView().setVisible(Boolean.TRUE, propertyName);
        });
    }


    /**
     * Copies the file number, batch number and release time from the effective release bill of
     * this appointment. The release bill's own attachments go into the releaseattachmentpanel
     * control only when the list is non-empty.
     */
    private void showReleaseInfo(long appointId) {
        DynamicObject dynamicObject = releaseBillApplicationService.getEffectiveReleaseBillByNominateId(appointId);
        if (null == dynamicObject){
            return;
        }
        String fileNum = dynamicObject.getString("relsfilenum");
        String batchNum = dynamicObject.getString("relsbatchnum");
        Date releaseTime = dynamicObject.getDate("releasetime");
        this.getModel().setValue("relsfilenum", fileNum);
        this.getModel().setValue("relsbatchnum", batchNum);
        this.getModel().setValue("releasetime", releaseTime);
        List<Map<String, Object>> releaseAttachment = AttachmentServiceHelper
                .getAttachments("cadm_appointrelease", dynamicObject.getPkValue(), ATTACHMENT_PANEL);
        if (null != releaseAttachment && !releaseAttachment.isEmpty()) {
            AttachmentPanel releaseAttachmentPanel = this.getView().getControl(RELEASE_PANEL);
            releaseAttachmentPanel.bindData(releaseAttachment);
        }
        this.getView().updateView("releaseflex");
    }

    /**
     * Loads the audit bill for the appointment and copies its scheme, result and comment, its
     * attachments and its audit-item rows into this page.
     */
    private void showAppointAudit(long appointId){
        //获取视图和数据视图
        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //查询任免审批信息
        DynamicObject dynamicObject = auditBillApplicationService.queryAuditByAppointId("auditscheme,appoauditresult,comment,auditentry.audititem,auditentry.require,auditentry.result,auditentry.description,auditentry.attachment,attachmentpanel",appointId);
        if (null == dynamicObject){
            return;
        }
        //设置审批信息
        //审批方案
        model.setValue("auditscheme", HRDyObjectPropUtil.getName(dynamicObject.getDynamicObject("auditscheme")));
        //审批结果
        model.setValue("appoauditresult", dynamicObject.getString("appoauditresult"));
        //审批意见
        model.setValue("comment", dynamicObject.getString("comment"));
        //附件信息
        List<Map<String, Object>> appointAuditAttachment
                = AttachmentServiceHelper.getAttachments("cadm_appointaudit", dynamicObject.getPkValue(), ATTACHMENT_PANEL);
        // When the audit bill has no attachments, the attachment control is hidden instead of
        // being left empty.
        if (null != appointAuditAttachment && !appointAuditAttachment.isEmpty()){
            AttachmentPanel attachmentPanel = view.getControl("attachmentfield");
            attachmentPanel.bindData(appointAuditAttachment);
        } else {
            this.getView().setVisible(false, "attachmentfield");
        }
        //审批项分录
        DynamicObjectCollection auditEntry = dynamicObject.getDynamicObjectCollection("auditentry");
        // Without audit items, the method returns here and any existing entry rows stay untouched.
        if (null == auditEntry || auditEntry.size() == 0){
            return;
        }
        // Old rows are cleared first so repeated binding does not duplicate them. beginInit and
        // endInit wrap the batch fill so that filling rows is treated as initialisation.
        model.deleteEntryData("appointauditentryentity");
        model.beginInit();
        // The column order here must match the argument order of each addRow call below.
        TableValueSetter tableValueSetter = new TableValueSetter("audititem","require","result","description","attachment");
        for (int i = 0 ;i < auditEntry.size();i++){
            tableValueSetter.addRow(
                    HRDyObjectPropUtil.getName(auditEntry.get(i).getDynamicObject("audititem")),
                    auditEntry.get(i).getString("require"),
                    auditEntry.get(i).getString("result"),
                    auditEntry.get(i).getString("description"),
                    auditEntry.get(i).get("attachment")
            );
        }
        model.batchCreateNewEntryRow("appointauditentryentity",tableValueSetter);
        model.endInit();
        this.getView().updateView("auditschemeinfoflex");
        this.getView().updateView("appointauditentryentity");
    }


    /**
     * 展示考察信息
     *
     */
    private void showExamInfo(long appointId){
        //获取考察信息DO实体
        DynamicObject examDO = examineBillApplicationService.getExamInfo(appointId);
        // With no exam bill, or an exam id of 0, the more-detail link is hidden because there is
        // no exam to open.
        if(HRObjectUtils.isEmpty(examDO) || 0L == examDO.getLong("id")){
            this.getView().setVisible(false, GET_MORE_DETAIL);
            return;
        }
        //获取主模型
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        long examineId = examDO.getLong("id");
        //存入页面缓存
        this.getPageCache().put("examid",String.valueOf(examineId));

        // 最新考察安排id
        Long latestArrangeId = examineBillApplicationService.getLatestArrangeId(examineId);
        this.getPageCache().put("examarrangeId",String.valueOf(latestArrangeId));


        //考察计划名称及意见
        long examPlanId = examDO.getLong("examplan.id");
        model.setValue(EXAM_PLAN, examDO.getString("examplan.name"));
        model.setValue("examcomment", examDO.getString("examcomment"));
        //考察结果统计
        long examPlanResultId = examineBillApplicationService.getExamPlanResultByExamPlanId(examPlanId);

        DynamicObject examPlanResultDO = examCoopBillApplicationService.queryExamResultPlanByExamResultPlanId(examPlanResultId);
        // Holds the result values defined in the result scheme. It stays empty when the scheme or
        // its rows are missing, and then nothing is counted.
        Set<String> examPlanResultSet = new HashSet<>();
        if(!HRObjectUtils.isEmpty(examPlanResultDO)){
            DynamicObjectCollection examPlanResultCollection  = examPlanResultDO.getDynamicObjectCollection("entryentity");
            if(!examPlanResultCollection.isEmpty()){
                examPlanResultSet = examPlanResultCollection.stream()
                    .map(entry -> entry.getString("result")).collect(Collectors.toSet());
            }
        }

        DynamicObject[]  examCooDOList = getExamCoopDataByExamineId(examineId);
        Map<String,Integer> resultStatistic = new HashMap<>();
        if(!HRObjectUtils.isEmpty(examCooDOList) && examCooDOList.length > 0){
            // Creates one entry row per coop bill; indexArr[i] lines up with examCooDOList[i].
            this.getModel().deleteEntryData("entryentity");
            int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", examCooDOList.length);
            for (int i = 0; i < indexArr.length; i++) {
                DynamicObject dynamicObject = examCooDOList[i];
                DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                // Collects the ids of the exam items on the coop bill and stores them as an array
                // in the planexamitem field of the row.
                Object[] examItemList  =  entryCollection.stream().map(entry -> entry.getDynamicObject("examitem").getLong("id")).toArray();
                this.getModel().setValue("planexamitem", examItemList , indexArr[i]);
                this.getModel().setValue("coopresultvalue", dynamicObject.get("coopresult"), indexArr[i]);
                this.getModel().setValue("examinecoop", dynamicObject.get("id"), indexArr[i]);
                String resultStr = dynamicObject.getString("coopresult");
                //只统计考察结果方案中定义的结果
                if (examPlanResultSet.contains(resultStr)){
                    // Counts each defined result. For example, coop results A, A and B with A and
                    // B in the scheme give A=2 and B=1. Incomplete coops have their result
                    // blanked, so they are counted only if "" is a defined value.
                    resultStatistic.put(resultStr,resultStatistic.get(resultStr) == null ? 1 : resultStatistic.get(resultStr) + 1);
                }
            }
            this.getView().updateView("entryentity");
        }else {
            // With no coop bills there is nothing to show in detail, so the link is hidden.
            this.getView().setVisible(false, GET_MORE_DETAIL);
        }

        // Builds text of the form "key : count" with five trailing spaces per result, e.g. "A : 2
        // B : 1     ". The order follows HashMap iteration, so it is not fixed.
        StringBuilder resultStatisticStr = new StringBuilder();
        resultStatistic.keySet().forEach(key -> {
            resultStatisticStr.append(key).append(" : ").append(resultStatistic.get(key)).append("     ");
        });
        this.getModel().setValue("examresult",resultStatisticStr);

        this.getView().updateView("examinflex");
    }

    /**
     * Loads the coop bills of an exam. For any coop whose status is not completed, it blanks the
     * result and comment and sets every item score to 0 on the loaded objects. Nothing is saved
     * here; the blanking only affects what this page shows.
     */
    public DynamicObject[] getExamCoopDataByExamineId(Long examineId){
        String selectProperties = "coopstatus,examplan,coopresult,coopcomment,examsla,isurge,createtime,cooptaketime,itemgroup,entryentity.examitem,entryentity.score";
        DynamicObject[] coops = examineBillApplicationService.queryExamineCoopById(selectProperties, examineId);
        Arrays.stream(coops).forEach(coop -> {
            if (!ExamCoopStatusEnum.COMPLETED.getNumber().equals(coop.getString("coopstatus"))){
                //最终结果清空
                coop.set("coopresult", "");
                coop.set("coopcomment","");
                //未完成的协作不展示各考察项目的分数，分数清零
                DynamicObjectCollection entryEntity = coop.getDynamicObjectCollection("entryentity");
                entryEntity.forEach(element -> {
                    element.set("score",0);
                });
            }
        });
        return coops;
    }




    /**
     * Copies the review bill for the appointment and its participant rows into the review section,
     * then refreshes it.
     */
    private void showReviewInfo(long appointId){
        String selectField = "reviewtopic,reviewresult,reviewpoints,reviewcomment,reviewtime,reviewplace," +
                "cooperateentry.cooperater,cooperateentry.coopstatus,cooperateentry," +
                "cooperateentry.revresult,cooperateentry.revcomment";
        DynamicObject reviewBill = reviewBillApplicationService.getCompleteOneByNominateId(selectField,appointId);
        if(Objects.isNull(reviewBill)){
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.setValue(REVIEW_TOPIC,reviewBill.get(REVIEW_TOPIC));
        // 审议结果转换为显示文本
        String result = "";
        // The stored code "1" is shown as 同意 (agree) and "2" as 不同意 (disagree). Any other value,
        // or no value, gives an empty result.
        if(!HRObjectUtils.isEmpty(reviewBill.get("reviewresult")) && "1".equals(reviewBill.get("reviewresult").toString())){
            result = ResManager.loadKDString("同意", "AppointInfoPlugin_0", FORM_PLUGIN, new Object[0]);
        }else if(!HRObjectUtils.isEmpty(reviewBill.get("reviewresult")) && "2".equals(reviewBill.get("reviewresult").toString())){
            result = ResManager.loadKDString("不同意", "AppointInfoPlugin_1", FORM_PLUGIN, new Object[0]);
        }else{
            result = "";
        }
        model.setValue(REVIEW_RESULT,result);
        model.setValue(REVIEW_POINTS,reviewBill.get(REVIEW_POINTS));
        model.setValue(REVIEW_COMMENT,reviewBill.get(REVIEW_COMMENT));
        model.setValue("reviewtime", reviewBill.getDate("reviewtime"));
        model.setValue("reviewplace", reviewBill.getString("reviewplace"));

        DynamicObjectCollection dynamicObjectCollection = reviewBill.getDynamicObjectCollection(COOPERATE_ENTRY);
        // When there are no participant rows, only the header section is refreshed and the entry
        // rows are left as they are.
        if(CollectionUtils.isEmpty(dynamicObjectCollection)){
            this.getView().updateView("reviewflex");
            return;
        }
        model.deleteEntryData(COOPERATE_ENTRY);
        model.beginInit();
        TableValueSetter tableValueSetter = new TableValueSetter("cooperater","reviewcoopstatus","showresult","showcomment");
        for (int i = 0 ;i < dynamicObjectCollection.size();i++){

            // 参会人员废弃不展示
            String coopstatus = dynamicObjectCollection.get(i).getString("coopstatus");
            // Discarded participants are skipped, so there can be fewer rows than participants; if
            // every participant is discarded, the batch creates no rows.
            if (CoopStatusEnum.DISCARD.getVal().equals(coopstatus)) {
                continue;
            }
            tableValueSetter.addRow(
                    HRDyObjectPropUtil.getName(dynamicObjectCollection.get(i).getDynamicObject("cooperater")),
                    coopstatus,
                    dynamicObjectCollection.get(i).getString("revresult"),
                    dynamicObjectCollection.get(i).getString("revcomment")
            );
        }
        model.batchCreateNewEntryRow(COOPERATE_ENTRY,tableValueSetter);
        model.endInit();
        this.getView().updateView(COOPERATE_ENTRY);
        this.getView().updateView("reviewflex");
    }

    /**
     * 展示公示信息
     *
     */
    private void showPublicInfo(long appointId){
        // Copies the publicity bill fields. The start and end dates are written as "yyyy-MM-dd "
        // text with a trailing space, or as "" when unset. The bill's attachments go into
        // attachmentpanelap only when there are any.
        String selectField = "pubfilenum,pubstartdate,pubenddate,pubbatchnum,pubresult,resultdesc";
        DynamicObject publicityDO = publicityBillApplicationService.queryPublicityBillByAppointId(selectField,appointId);
        if(HRObjectUtils.isEmpty(publicityDO)){
            return;
        }
        this.getModel().setValue(PUB_FILE_NUM, publicityDO.get(PUB_FILE_NUM));
        this.getModel().setValue(PUB_START_DATE, publicityDO.get(PUB_START_DATE) == null ? "" : HRDateTimeUtils.format(publicityDO.getDate(PUB_START_DATE),"yyyy-MM-dd "));
        this.getModel().setValue(PUB_END_DATE, publicityDO.get(PUB_END_DATE) == null ? "" : HRDateTimeUtils.format(publicityDO.getDate(PUB_END_DATE),"yyyy-MM-dd "));
        this.getModel().setValue("pubbatchnum", publicityDO.getString("pubbatchnum"));
        this.getModel().setValue("pubresult", publicityDO.getString("pubresult"));
        this.getModel().setValue("resultdesc", publicityDO.getString("resultdesc"));
        List<Map<String, Object>> publicityAttachment = AttachmentServiceHelper
                .getAttachments("cadm_publicity", publicityDO.getPkValue(), ATTACHMENT_PANEL);
        if (null != publicityAttachment && !publicityAttachment.isEmpty()) {
            AttachmentPanel publicityAttachmentPanel = this.getView().getControl(PUBLICITY_PANEL);
            publicityAttachmentPanel.bindData(publicityAttachment);
        }
        this.getView().updateView("publictyflex");
    }

    /**
     * Registers this plugin as the click listener of the more-detail label, so that click below
     * receives its events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label label = this.getControl(GET_MORE_DETAIL);
        label.addClickListener(this);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Clicks on any other control are passed to the superclass only.
        if (!GET_MORE_DETAIL.equals(source.getKey())) {
            return;
        }
        // Missing cache entries fall back to "0" so that Long.parseLong does not fail on a blank
        // value; the detail form is then opened with id 0.
        String examId = this.getPageCache().get("examid");
        if (HRStringUtils.isBlank(examId)){
            examId = "0";
        }
        String arrangeId = this.getPageCache().get("examarrangeId");
        if (HRStringUtils.isBlank(arrangeId)){
            arrangeId = "0";
        }
        examineFormService.openMoreDetail(this.getView(),Long.parseLong(examId),Long.parseLong(arrangeId));
    }

    /**
     * Copies the issue bill fields. The issue time is formatted as "yyyy-MM-dd" only when present,
     * and the handler's name is read through the issuehandler.name path. Attachments go into
     * issueattachmentpanel only when the list is non-empty.
     */
    private void showIssueInfo(long appointId) {
        String selectField = "id,issuetime,issuehandler,issueresult,issueoptions";
        DynamicObject issueDO = issueBillApplicationService.queryOneByNominateId(selectField,appointId);
        if (Objects.isNull(issueDO)){
            return;
        }
        if (!HRObjectUtils.isEmpty(issueDO.get(ISSUE_TIME))){
        this.getModel().setValue(ISSUE_TIME, HRDateTimeUtils.format(issueDO.getDate(ISSUE_TIME),"yyyy-MM-dd"));
        }
        this.getModel().setValue(ISSUE_HANDLER, issueDO.get("issuehandler.name"));
        this.getModel().setValue("issueresult", issueDO.getString("issueresult"));
        this.getModel().setValue("issueoptions", issueDO.getString("issueoptions"));
        List<Map<String, Object>> issueAttachment = AttachmentServiceHelper
                .getAttachments("cadm_appointissue", issueDO.getPkValue(), ATTACHMENT_PANEL);
        if (null != issueAttachment && !issueAttachment.isEmpty()) {
            AttachmentPanel issueAttachmentPanel = this.getView().getControl(ISSUE_PANEL);
            issueAttachmentPanel.bindData(issueAttachment);
        }
        this.getView().updateView("issueflex");
    }
}
