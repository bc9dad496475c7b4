/*
 * Read and batch-update logic for nominate bills, plus the tenure and position-type data they
 * depend on. Plain lookups go by id, permission, or brewing bill. Three batch methods each load a
 * filtered set, change fields in memory and save only the changed rows: closing finished bills,
 * expiring tenures, and refreshing the dismissal position type. The shared EFFECTIVE code is what
 * marks an appointment or dismissal as in force in both the close-out filter and the wait-effect
 * query.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.bussiness.util.PermissionUtil;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @description:任免业务单（任免单与免职单）应用服务
 */
public class NominateApplicationService {
    private static final HRBaseServiceHelper NOMINATE_HELPER = new HRBaseServiceHelper("cadm_nominatebill");
    /**
     * Used only by updateAppointRecordData to expire tenures.
     */
    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");
    /**
     * Used to load the position-type reference that is written back onto a bill.
     */
    private static final HRBaseServiceHelper POSTYPE_HELPER = new HRBaseServiceHelper("hbss_postype");
    /**
     * 任免生效状态：已生效
     */
    private static final String EFFECTIVE = "1";

    public DynamicObject[] queryNominateBillsByIds(String selectFields, List<Long> ids) {
        return NOMINATE_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryOriginalNominateBillsByIds(String selectFields, List<Long> ids) {
        return NOMINATE_HELPER.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject queryNominateBillById(long id) {
        return NOMINATE_HELPER.queryOne("", id);
    }

    /**
     * 从离职消息打开的列表终止任免时，以离职作为默认终止原因（customReason）
     */
    public void setDefaultReasonByDepart(AbstractFormPlugin plugin) {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        // The constant sits on the left, so a missing "dataSource" param gives false instead of
        // failing. Other sources leave customReason untouched.
        if ("departMsg".equals(customParams.get("dataSource"))) {
            // The person name from the same params fills the {0} placeholder of the localized
            // text.
            customParams.put("customReason", ResManager.loadKDString("{0}已离职。", "NominateApplicationService_0",
                    "tdc-cadm-business", customParams.get("personName")));
        }
    }

    /**
     * 任免中单据中，所有的任职（任免单）与免职（有拟免任职经历）均已生效的，更新为已任免并记录完成时间
     */
    public void updateAppointFinishedTime() {
        // Only in-progress bills are candidates. The fields loaded are exactly the ones the
        // filters read and the ones written back.
        DynamicObject[] bills = NOMINATE_HELPER.query("applykind,appointstatus,appointeffectstatus,dismisseffectstatus,dismisstenure",
                new QFilter[]{new QFilter("appointstatus", "=", AppointStatusEnum.ING_APPOINT.getVal())});
        // A bill passes this filter when it is not an appointment kind, or its appointment effect
        // status is "1". Example: a pure dismissal bill passes here whatever appointeffectstatus
        // holds.
        DynamicObject[] finished = Arrays.stream(bills)
                .filter(bill -> !ApplyKindEnum.APPOINT.getNumber().equals(bill.getString("applykind")) || EFFECTIVE.equals(bill.getString("appointeffectstatus")))
                .filter(bill -> bill.getDynamicObject("dismisstenure") == null || EFFECTIVE.equals(bill.getString("dismisseffectstatus")))
                .peek(bill -> {
                    bill.set("appointstatus", AppointStatusEnum.FINISH_APPOINT.getVal());
                    // The timestamp is taken per bill, so bills in one run can differ by
                    // milliseconds.
                    bill.set("finishtime", new Date());
                }).toArray(DynamicObject[]::new);
        // Only the bills that changed are saved. The array may be empty when nothing finished.
        NOMINATE_HELPER.save(finished);
    }

    /**
     * 当日已生效（计划任期已到期）的在任任职，更新为已失效（离任）
     */
    public void updateAppointRecordData() {
        // Truncated to midnight, so the strict "<" below matches tenures whose planned end is
        // yesterday or earlier. Example: on the 10th, an end of the 9th expires, while an end of
        // the 10th stays in office until the next run.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        DynamicObject[] tenures = TENURE_HELPER.query("tenurestatus,planenddate",
                new QFilter[]{new QFilter("tenurestatus", "=", TenureStatusEnum.ASSUME.getNumber()),
                        new QFilter("planenddate", "<", today)});
        Arrays.stream(tenures).forEach(tenure -> tenure.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber()));
        TENURE_HELPER.save(tenures);
    }

    /**
     * 更新拟任免中（暂缓、任免中）单据的拟免职岗位性质为干部目前任职的岗位性质
     */
    public void updateNominateDPosType() {
        // Loads pending and in-progress bills with only the two fields needed to compare and
        // rewrite the dismissal position type.
        DynamicObject[] bills = NOMINATE_HELPER.query("dismisstenure,dpostype",
                new QFilter[]{new QFilter("appointstatus", "in", Arrays.asList(AppointStatusEnum.WAIT_APPOINT.getVal(),
                        AppointStatusEnum.ING_APPOINT.getVal()))});
        DynamicObject[] changed = Arrays.stream(bills).filter(bill -> bill.getDynamicObject("dismisstenure") != null)
                .filter(bill -> {
                    // The employment relation id reached through the dismissed tenure. Bills
                    // without one were dropped by the filter above.
                    long depempId = bill.getLong("dismisstenure.depemp.id");
                    // One external call per bill. The first relation with a non-null postype wins;
                    // none gives null.
                    Object posType = ExternalService.listDataEmpOrgrels(Collections.singletonList(depempId)).stream()
                            .map(rel -> rel.get("postype")).filter(Objects::nonNull).findFirst().orElse(null);
                    // Skips the bill when no type was found or it equals the stored id. equals is
                    // type-sensitive, so the two id objects must be of the same class to count as
                    // equal.
                    if (posType == null || posType.equals(bill.get("dpostype_id"))) {
                        return false;
                    }
                    // Sets the reference as a loaded object holding only its id, which marks the
                    // bill as changed.
                    bill.set("dpostype", POSTYPE_HELPER.queryOne("id", posType));
                    return true;
                }).toArray(DynamicObject[]::new);
        // Saves only bills whose position type was replaced.
        NOMINATE_HELPER.save(changed);
    }

    /**
     * 任免中且任职或免职尚未生效的单据
     */
    public DynamicObject[] getAllWaitEffectBills(String selectFields) {
        // The two filters in the array are combined with AND. The second one ORs the two effect
        // statuses, so a bill qualifies when either side is not yet "1".
        return NOMINATE_HELPER.query(selectFields, new QFilter[]{new QFilter("appointstatus", "=", AppointStatusEnum.ING_APPOINT.getVal()),
                new QFilter("appointeffectstatus", "!=", EFFECTIVE).or(new QFilter("dismisseffectstatus", "!=", EFFECTIVE))});
    }

    public void updateData(DynamicObject[] bills) {
        NOMINATE_HELPER.save(bills);
    }

    public DynamicObject queryNominateBillById(String selectFields, long id) {
        return NOMINATE_HELPER.queryOne(selectFields, id);
    }

    /**
     * 用户在该权限项的数据范围内、任免状态在所列之中的任免单
     */
    public DynamicObject[] queryNominateByPermission(String selectFields, long userId, List<String> appointStatuses, String permItemId) {
        // Copied into a mutable list because the status filter is appended to the permission
        // filters.
        List<QFilter> filters = new ArrayList<>(PermissionUtil.getPermissionQFilter("cadm_nominatebill", userId, permItemId));
        filters.add(new QFilter("appointstatus", "in", appointStatuses));
        return NOMINATE_HELPER.query(selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 由酝酿单提名、任免已终止的任免单：酝酿单 id -> 被提名的任职经历（depemp）id
     */
    public Map<Long, List<Long>> queryTerminationDepemp(List<Long> brewIds) {
        // Groups terminated bills by brewing bill id, keeping every depemp id, duplicates
        // included. Example: bills (brew 7, depemp 3), (7, 5) and (8, 3) give {7=[3,5], 8=[3]}.
        // Brewing bills with no terminated bill get no key.
        return Arrays.stream(NOMINATE_HELPER.query("brewbill,depemp", new QFilter[]{new QFilter("brewbill", "in", brewIds),
                new QFilter("appointstatus", "=", AppointStatusEnum.TERMINATE_APPOINT.getVal())}))
                .collect(Collectors.groupingBy(bill -> bill.getLong("brewbill_id"), Collectors.mapping(bill -> bill.getLong("depemp_id"), Collectors.toList())));
    }
}
