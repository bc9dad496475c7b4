/*
 * Builds the to-do card list for the current user and opens the matching bill when a card title is
 * clicked. Before binding, loadData gathers pending audit, examine, review, publicity, issue and
 * release bills through permission-filtered queries. It adds nomination tasks derived from
 * finished brew bills, sorts every card by deadline and then by creation time, and fills the card
 * entry "entryentity". Nomination cards have no bill of their own, so getNeedNominateData stores
 * their opening parameters in the page cache. hyperLinkClick later reads them back with the same
 * key. The cache is therefore filled only after loadData has run for the current page.
 */
package kd.tdc.cadm.formplugin.web.workbench.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.util.DateUtil;
import kd.tdc.cadm.common.enums.PositionTypeEnum;
import kd.tdc.cadm.formplugin.web.workbench.pojo.TodoCard;

/**
 * <p>待办任务列表动态表单插件
 */
public class TodoList extends HRDynamicFormBasePlugin implements HyperLinkClickListener {

    /**
     * Declared logger; no shown method writes to it.
     */
    private static final Log LOG = LogFactory.getLog(TodoList.class);

    /**
     * Services are resolved once per class load and shared by all plugin instances; each one is
     * used only through the query methods called below.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);
    private static final AuditBillApplicationService auditBillApplicationService = ServiceFactory.getService(AuditBillApplicationService.class);
    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);
    private static final ReviewBillApplicationService reviewBillApplicationService = ServiceFactory.getService(ReviewBillApplicationService.class);
    private static final PublicityBillApplicationService publicityBillApplicationService = ServiceFactory.getService(PublicityBillApplicationService.class);
    private static final IssueBillApplicationService issueBillApplicationService = ServiceFactory.getService(IssueBillApplicationService.class);
    private static final ReleaseBillApplicationService releaseBillApplicationService = ServiceFactory.getService(ReleaseBillApplicationService.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Registering here makes hyperLinkClick receive clicks on the grid's hyperlink fields,
        // such as activitytitle.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Data is loaded before binding, so the entry rows and the page-cache entries for
        // nomination cards exist before the first render.
        this.loadData();
    }

    private void loadData() {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Nomination cards come first in the list, but the sort below reorders everything; having
        // no deadline, they end up last.
        List<TodoCard> needNominateData = getNeedNominateData();

        // 资格审查待办任务
        DynamicObject[] auditArr = auditBillApplicationService.queryByPermission("id,person.name,handler.fbasedataid_id,createtime,deadline", currentUserId, Collections.singletonList(AppointAuditStatusEnum.TO_BE_AUDIT.getNumber()), "4715a0df000000ac");
        // 考察记录
        DynamicObject[] examArr = examineBillApplicationService.queryByPermission("id,person.name,handler.fbasedataid_id,createtime,deadline", currentUserId, Arrays.asList(ExamineStatusEnum.TO_BE_EXAMINE.getNumber(), ExamineStatusEnum.IN_EXAMINE.getNumber()), "4715a0df000000ac");
        // 评议记录
        DynamicObject[] reviewArr = reviewBillApplicationService.queryByPermission("id,person.name,handler.fbasedataid_id,createtime,deadline", currentUserId, Arrays.asList(ReviewStatusEnum.BE_REVIEW.getReviewStatus(), ReviewStatusEnum.IN_REVIEW.getReviewStatus()), "4715a0df000000ac");
        // 公示
        DynamicObject[] pubArr = publicityBillApplicationService.queryByPermission("id,person.name,handler.fbasedataid_id,createtime,deadline", currentUserId, Arrays.asList(PublicityStatusEnum.BE_PUBLIC.getPubStatus(), PublicityStatusEnum.RE_PUBLICIZED.getPubStatus(), PublicityStatusEnum.BE_EFFECTIVE.getPubStatus(), PublicityStatusEnum.IN_PUBLIC.getPubStatus(), PublicityStatusEnum.BE_SUBMIT.getPubStatus()), "4715a0df000000ac");
        // 签发单
        DynamicObject[] issueArr = issueBillApplicationService.queryByPermission("id,person.name,handler.fbasedataid_id,createtime,deadline", currentUserId, Collections.singletonList(IssueStatusEnum.TOBE_ISSUE.getNumber()), "4715a0df000000ac");
        // 发布单
        DynamicObject[] releaseArr = releaseBillApplicationService.queryByPermission("id,person.name,handler.fbasedataid_id,createtime,deadline", currentUserId, Arrays.asList(ReleaseStatusEnum.BE_RELEASE.getNum(), ReleaseStatusEnum.RE_PUBLICIZED.getNum(), ReleaseStatusEnum.BE_EFFECTIVE.getNum()), "4715a0df000000ac");
        // 按照日期对所有数据进行排序后填充到表格中
        List<TodoCard> list = new ArrayList<>();
        list.addAll(needNominateData);
        Arrays.stream(auditArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("person.name"), "cadm_appointaudit", ResManager.loadKDString("资格审查", "WorkBench_5", "tdc-cadm-formplugin"), p.getDate("createtime"), p.getDate("deadline"))));
        Arrays.stream(examArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("person.name"), "cadm_examinebill", ResManager.loadKDString("考察记录", "WorkBench_6", "tdc-cadm-formplugin"), p.getDate("createtime"), p.getDate("deadline"))));
        Arrays.stream(reviewArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("person.name"), "cadm_reviewbill", ResManager.loadKDString("评议记录", "WorkBench_7", "tdc-cadm-formplugin"), p.getDate("createtime"), p.getDate("deadline"))));
        Arrays.stream(pubArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("person.name"), "cadm_publicity", ResManager.loadKDString("公示", "WorkBench_8", "tdc-cadm-formplugin"), p.getDate("createtime"), p.getDate("deadline"))));
        Arrays.stream(issueArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("person.name"), "cadm_appointissue", ResManager.loadKDString("签发", "WorkBench_9", "tdc-cadm-formplugin"), p.getDate("createtime"), p.getDate("deadline"))));
        Arrays.stream(releaseArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("person.name"), "cadm_appointrelease", ResManager.loadKDString("发布", "WorkBench_10", "tdc-cadm-formplugin"), p.getDate("createtime"), p.getDate("deadline"))));
        // Sorts by deadline and then by creation time, with nulls first, and reverses the whole
        // comparator. The result is latest deadline first, with null deadlines last. For deadlines
        // on the 10th, on the 5th and null, the order is 10th, 5th, null. Ties on the deadline are
        // ordered by newer createtime first.
        List<TodoCard> sortedList = list.stream().sorted(Comparator.comparing(TodoCard::getLatestFinishTime, Comparator.nullsFirst(Date::compareTo)).thenComparing(TodoCard::getCreateTime, Comparator.nullsFirst(Date::compareTo)).reversed()).collect(Collectors.toList());

        // Starts with the data panel shown; the empty branch below swaps to the default panel
        // instead.
        this.getView().setVisible(Boolean.TRUE, "datapanel");
        this.getView().setVisible(Boolean.FALSE, "defaultpanel");
        // Clears earlier rows so that a reload does not append duplicates to the entry.
        this.getModel().deleteEntryData("entryentity");
        // The count label uses full-width brackets; three cards give "（3）".
        this.getModel().setValue("size", "（" + sortedList.size() + "）");
        if (sortedList.size() > 0) {
            // The returned indexes are used for the model rows, while the loop counter i addresses
            // the card control's children. Both assume the new rows start at zero after the clear
            // above.
            int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", sortedList.size());
            CardEntry cardEntry = this.getControl("entryentity");
            for (int i = 0; i < indexArr.length; i++) {
                TodoCard todoCard = sortedList.get(i);
                String activityId = todoCard.getActivityId();
                String activityName = todoCard.getActivityName();
                String title;
                // Nomination cards use a title without the word for activity; every other type
                // uses the activity-task wording. Both fill in the person name and the activity
                // name.
                if ("cadm_nominatebill".equals(activityId)) {
                    title = ResManager.loadKDString("请处理“{0}”的“{1}”任务", "WorkBench_11", "tdc-cadm-formplugin", todoCard.getUsername(), activityName);
                } else {
                    title = ResManager.loadKDString("请处理“{0}”的“{1}”活动任务", "WorkBench_12", "tdc-cadm-formplugin", todoCard.getUsername(), activityName);
                }
                // billid holds the bill's own id, or the brew bill id for nomination cards.
                // depempid is set only by nomination cards, and together with billid it forms the
                // page-cache key read on click.
                this.getModel().setValue("billid", todoCard.getBillId(), indexArr[i]);
                this.getModel().setValue("depempid", todoCard.getDepempId(), indexArr[i]);
                this.getModel().setValue("activityid", activityId, indexArr[i]);
                this.getModel().setValue("activitytitle", title, indexArr[i]);
                this.getModel().setValue("createtime", todoCard.getCreateTime(), indexArr[i]);
                Date latestFinishTime = todoCard.getLatestFinishTime();
                this.getModel().setValue("lasttime", latestFinishTime, indexArr[i]);
                // Both badges are hidden first, so that each row shows at most one badge, decided
                // below.
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"duetoday"});
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"overdue"});
                if (latestFinishTime != null) {
                    long timeSpan = latestFinishTime.getTime() - System.currentTimeMillis();
                    // A past deadline marks the card overdue. For example, a deadline of 08:00
                    // today seen at 10:00 gives a negative span and shows "overdue", not
                    // "duetoday".
                    if (timeSpan < 0) {
                        cardEntry.setChildVisible(Boolean.TRUE, i, new String[]{"overdue"});
                        cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"duetoday"});
                    }
                    // A deadline later today, such as 18:00 seen at 10:00, has a non-negative span
                    // and shows only "duetoday"; later days show neither badge.
                    if (DateUtil.isToday(latestFinishTime) && timeSpan >= 0) {
                        cardEntry.setChildVisible(Boolean.TRUE, i, new String[]{"duetoday"});
                        cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"overdue"});
                    }
                } else {
                    // Cards without a deadline, which include every nomination card, hide the
                    // whole deadline panel.
                    cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"deadlinepanel"});
                }
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "datapanel");
            this.getView().setVisible(Boolean.TRUE, "defaultpanel");
        }
        this.getView().updateView("entryentity");
        // Filling the rows changes the model; resetting the flag keeps the form from counting
        // these values as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * <p>获取需要任命提名的数据，根据酝酿完成的酝酿单中当前用户负责提名的候选人构造待办
     */
    private List<TodoCard> getNeedNominateData() {
        // Returns an empty list, never null, when the user lacks the nomination permission, so
        // loadData can add it unconditionally.
        List<TodoCard> list = new ArrayList<>(10);
        long currentUserId = UserServiceHelper.getCurrentUserId();

        // 判断是否有任命提名的权限
        boolean hasNominatePerm = PermissionServiceHelper.checkPermission(currentUserId, "cadm", "cadm_nominatebill", "4715a0df000000ac");
        if (!hasNominatePerm) {
            return list;
        }
        // Only brew bills in the BREWOVER status are scanned for candidates.
        DynamicObject[] brewArr = brewBillApplicationService.queryBrewByStatus("id", Collections.singletonList(BrewStatusEnum.BREWOVER.getNumber()));
        List<Long> brewIds = Arrays.stream(brewArr).map(p -> p.getLong("id")).collect(Collectors.toList());
        DynamicObject[] candidateArr = brewBillApplicationService.queryBrewCandidateByBrewIds("depemp,nomhandler,brewbillid,person", brewIds);
        // Keeps candidates whose nomination handler is the current user and that have both a brew
        // bill and a depemp. All later steps work on this subset.
        List<DynamicObject> ownBrewCandidateArr = Arrays.stream(candidateArr).filter(p -> p.getLong("nomhandler_id") == currentUserId).filter(p -> p.get("brewbillid_id") != null && p.getDynamicObject("depemp") != null).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> candidateMap = new HashMap<>(16);

        // Groups the kept candidates' depemp objects by brew bill id. get-then-put covers both a
        // new key and an existing list; two candidates on brew 100 give 100 → [depempA, depempB].
        for (DynamicObject candidate : ownBrewCandidateArr) {
            long brewBillId = candidate.getLong("brewbillid_id");
            DynamicObject depemp = candidate.getDynamicObject("depemp");
            List<DynamicObject> candidateList = candidateMap.get(brewBillId);
            if (CollectionUtils.isEmpty(candidateList)) {
                candidateList = new ArrayList<>();
            }
            candidateList.add(depemp);
            candidateMap.put(brewBillId, candidateList);
        }
        // 过滤掉已经在任命流程中的人员，查询任命提名流程中的人员
        DynamicObject[] nominateArr = nominateApplicationService.queryNominateByPermission("person_id", currentUserId, Arrays.asList(AppointStatusEnum.WAIT_APPOINT.getVal(), AppointStatusEnum.ING_APPOINT.getVal()), "4715a0df000000ac");
        List<Long> nominatingPersonIds = Arrays.stream(nominateArr).map(p -> p.getLong("person_id")).collect(Collectors.toList());

        // Brew ids of the candidates not yet in nomination. An id can repeat when a brew bill has
        // several such candidates.
        List<Long> noNominateBrewIds = ownBrewCandidateArr.stream().filter(p -> !nominatingPersonIds.contains(p.getLong("person_id"))).collect(Collectors.toList()).stream().map(p -> p.getLong("brewbillid_id")).collect(Collectors.toList());

        // 获取酝酿单数据（用于待办任务列表的填充）
        DynamicObject[] needNominateBrewData = brewBillApplicationService.getBrewBillByIds("id,brewdate,depemp,positiontype,brewstandardposition,brewjob,brewposition", noNominateBrewIds);
        List<Long> needNominateBrewIds = Arrays.stream(needNominateBrewData).map(p -> p.getLong("id")).collect(Collectors.toList());

        // 按酝酿单查询已终止任命的任职经历
        Map<Long, List<Long>> terminationDepempMap = nominateApplicationService.queryTerminationDepemp(needNominateBrewIds);

        for (DynamicObject brewBill : needNominateBrewData) {
            Long brewId = brewBill.getLong("id");
            String positionType = brewBill.getString("positiontype");
            long brewObjId = 0;
            String brewObjName = "";
            // The position type decides which brew field gives the target object and its field
            // name. Any other type leaves id 0 and name "", and both are still cached.
            if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                brewObjId = brewBill.getLong("brewposition.id");
                brewObjName = "brewposition";
            } else if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
                brewObjId = HRDyObjectPropUtil.getId(brewBill.getDynamicObject("brewjob"));
                brewObjName = "brewjob";
            } else if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
                brewObjId = HRDyObjectPropUtil.getId(brewBill.getDynamicObject("brewstandardposition"));
                brewObjName = "brewstandardposition";
            }
            Date brewDate = brewBill.getDate("brewdate");
            // The same brew id keys candidateMap, so this returns the depemp list grouped above
            // for the bill.
            List<DynamicObject> candidateList = candidateMap.get(brewId);
            candidateList = candidateList.stream().filter(p -> !nominatingPersonIds.contains(p.getLong("person_id"))).collect(Collectors.toList());
            for (DynamicObject candidate : candidateList) {
                long candidateId = 0;
                String candidateName = "";
                // The null check leaves id 0 and an empty name for a missing entry.
                if (candidate != null) {
                    candidateId = candidate.getLong("id");
                    candidateName = candidate.getString("person.name");
                }
                // 过滤掉已终止任命的人员
                List<Long> terminationDepempIds = terminationDepempMap.get(brewId);
                if (terminationDepempIds != null && terminationDepempIds.contains(candidateId)) {
                    continue;
                }
                // Everything hyperLinkClick needs to pre-fill the nomination form is kept here. It
                // is serialized to Base64 because the page cache stores strings. For brew 100 and
                // depemp 200 the key is "brew-candidateId:100-200".
                Map<String, Object> customParams = new HashMap<>(4);
                customParams.put("positionType", positionType);
                customParams.put("brewObjId", brewObjId);
                customParams.put("brewObjName", brewObjName);
                customParams.put("candidateId", candidateId);
                this.getPageCache().put("brew-candidateId:" + brewId + "-" + candidateId, SerializationUtils.serializeToBase64(customParams));

                TodoCard todoCard = new TodoCard();
                // The card carries the same brew id and depemp id that make up the cache key, so
                // the click handler can rebuild that key from the row.
                todoCard.setDepempId(candidateId);
                // 以下两个字段用来标识任务的类型：需要任命提名
                todoCard.setActivityId("cadm_nominatebill");
                todoCard.setActivityName(ResManager.loadKDString("任命提名", "WorkBench_13", "tdc-cadm-formplugin"));

                // billId 存放酝酿单id
                todoCard.setBillId(brewId);
                todoCard.setUsername(candidateName);
                todoCard.setCreateTime(brewDate);
                // 酝酿单没有截止时间
                todoCard.setLatestFinishTime(null);
                list.add(todoCard);
            }
        }
        return list;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only the title hyperlink opens a form; clicks on other hyperlink fields are ignored.
        if ("activitytitle".equals(fieldName)) {
            DynamicObject entryRow = this.getModel().getEntryRowEntity("entryentity", evt.getRowIndex());
            BillShowParameter billShowParameter = new BillShowParameter();
            String activityId = entryRow.getString("activityid");
            // The row's activity id is the form id to open, for example "cadm_examinebill" for
            // examine cards.
            billShowParameter.setFormId(activityId);
            long billId = entryRow.getLong("billid");
            if ("cadm_nominatebill".equals(activityId)) {
                long depempid = entryRow.getLong("depempid");
                // Rebuilds the key stored by getNeedNominateData from billid (brew id) and
                // depempid. If nothing is cached, the nomination form opens with no pre-filled
                // parameters.
                String value = this.getPageCache().get("brew-candidateId:" + billId + "-" + depempid);
                if (StringUtils.isNotEmpty(value)) {
                    Map<String, Object> customParams = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(value);
                    Long brewObjId = (Long) customParams.get("brewObjId");
                    String positionType = (String) customParams.get("positionType");
                    String brewObjName = (String) customParams.get("brewObjName");
                    Long candidateId = (Long) customParams.get("candidateId");
                    // Adds form-field keys next to the cached ones: depemp, positiontype, the
                    // target field named by brewObjName (for example "brewjob" → its id) and
                    // cadm_brewbill. Each value is a string.
                    customParams.put("depemp", String.valueOf(candidateId));
                    customParams.put("positiontype", positionType);
                    customParams.put(brewObjName, String.valueOf(brewObjId));
                    customParams.put("cadm_brewbill", String.valueOf(billId));
                    billShowParameter.setCustomParams(customParams);
                }
            } else {
                // Other task types open their existing bill by primary key in edit status.
                billShowParameter.setPkId(billId);
                billShowParameter.setStatus(OperationStatus.EDIT);
            }
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "aaa"));
            this.getView().showForm(billShowParameter);
        }
    }
}
