/*
 * Reads and updates brewing bills in cadm_brewbill, their person-post match results, and
 * candidates' postings in hrpi_empposorgrel. Three helpers are shared static fields, and other
 * entities get a new helper per call. Posting queries count a posting as current when its end date
 * is empty or not earlier than now. updateBrewHandleInfo is the only method that saves: it loads
 * the finished bills, fills handler data on candidate rows from the newest appointment nomination
 * bill, and saves all bills in one batch.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;

/**
 * @description:酝酿动议单应用服务：酝酿单与人岗匹配结果，候选人的任职、职级与管理岗位
 */
public class BrewBillApplicationService {
    private static final HRBaseServiceHelper BREW_HELPER = new HRBaseServiceHelper("cadm_brewbill");
    private static final HRBaseServiceHelper MATCH_HELPER = new HRBaseServiceHelper("cadm_brewmatchresult");
    private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");
    /**
     * Milliseconds in one day (86,400,000), used to turn a posting's time span into whole days.
     */
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    public DynamicObject[] getBrewBillByIds(String selectFields, List<Long> ids) {
        return BREW_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 员工的职级信息（jobseq.name、joblevel.name、jobgrade.name），按人员 id 分组
     */
    public Map<Long, Map<String, Object>> getEmpJobRelGroupByPersonId(List<Long> employeeIds) {
        // Results are keyed by person, not by employee, so if two job relations share a person the
        // later one overwrites the earlier.
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        for (DynamicObject jobRel : new HRBaseServiceHelper("hrpi_empjobrel").query("person,jobseq,joblevel,jobgrade",
                new QFilter[]{new QFilter("employee", "in", employeeIds)})) {
            Map<String, Object> names = new HashMap<>(4);
            // Dotted names read the name property of each referenced object, and the dotted string
            // itself becomes the map key.
            for (String field : new String[]{"jobseq.name", "joblevel.name", "jobgrade.name"}) {
                names.put(field, jobRel.getString(field));
            }
            result.put(jobRel.getLong("person_id"), names);
        }
        return result;
    }

    /**
     * 人员当前的任职（无结束日期或尚未结束），每个人员都有一项（没有任职时为空列表）；岗位、标准岗位、职位未设时为 0，
     * servicelength 为任职天数（至结束日期或今天）
     */
    public Map<Long, List<Map<String, Object>>> queryEmpposorgrels(List<Long> personIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        // Pre-filling every id with an empty list means a person with no current posting still
        // appears, and the loop below can add rows without a null check.
        personIds.forEach(personId -> result.put(personId, new ArrayList<>()));
        // Comparing with new Date() includes the time of day, so a posting whose end date is
        // earlier today no longer counts as current.
        QFilter current = new QFilter("enddate", "=", null).or(new QFilter("enddate", ">=", new Date()));
        for (DynamicObject rel : EMPPOSORGREL_HELPER.query("", new QFilter[]{new QFilter("person", "in", personIds), current})) {
            Map<String, Object> relMap = new HashMap<>(16);
            relMap.put("id", rel.getLong("id"));
            relMap.put("isprimary", rel.getBoolean("isprimary"));
            relMap.put("apositiontype", rel.getString("apositiontype"));
            for (String field : new String[]{"position", "stdposition", "job", "adminorg", "depemp", "company", "cmpemp"}) {
                relMap.put(field + "_id", rel.getLong(field + "_id"));
            }
            Date startDate = rel.getDate("startdate");
            // An open-ended posting is measured up to now. For example, an end 10 days and 12
            // hours after the start gives 907,200,000 ms.
            Date endDate = rel.getDate("enddate") == null ? new Date() : rel.getDate("enddate");
            // A missing start date gives null. The integer division drops partial days, so
            // 907,200,000 / 86,400,000 = 10.5 becomes 10.
            relMap.put("servicelength", startDate == null ? null : (int) ((endDate.getTime() - startDate.getTime()) / DAY_MILLIS));
            // The lookup cannot miss, because the query only returns persons in personIds and all
            // of them were pre-filled.
            result.get(rel.getLong("person_id")).add(relMap);
        }
        return result;
    }

    /**
     * 其中的管理岗位
     */
    public List<Long> queryManagePosition(List<Object> positionIds) {
        return queryManage("hbpm_position", positionIds);
    }

    /**
     * 其中的管理标准岗位
     */
    public List<Long> queryManageStandardPosition(List<Object> stdPositionIds) {
        return queryManage("hbpm_stdposition", stdPositionIds);
    }

    /**
     * 其中的管理职位
     */
    public List<Long> queryManageJob(List<Object> jobIds) {
        return queryManage("hbjm_job", jobIds);
    }

    /**
     * Shared by the three public wrappers. It returns the given ids whose row in entityName has
     * ismanage true; ids with no row, or with a row that is not managerial, are dropped, and the
     * order follows the query result.
     */
    private static List<Long> queryManage(String entityName, List<Object> ids) {
        return Arrays.stream(new HRBaseServiceHelper(entityName).query("id", new QFilter[]{new QFilter("id", "in", ids),
                new QFilter("ismanage", "=", Boolean.TRUE)})).map(post -> post.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 酝酿单的人岗匹配结果
     */
    public DynamicObject[] queryBrewMatchResult(long brewBillId) {
        // Filters by brewbill alone, so the rows of every candidate come back; the overload below
        // narrows the result to one employee.
        return MATCH_HELPER.query("", new QFilter[]{new QFilter("brewbill", "=", brewBillId)});
    }

    /**
     * 酝酿单中一名候选人（员工）的人岗匹配结果
     */
    public DynamicObject[] queryBrewMatchResult(Long brewBillId, Long employeeId) {
        return MATCH_HELPER.query("", new QFilter[]{new QFilter("brewbill", "=", brewBillId),
                new QFilter("candemployee", "=", employeeId)});
    }

    /**
     * 当前任职于该岗位（sign：position、stdposition、job）的人员：
     * {success, data: {sign: [{hrpi_person: {id}, hrpi_empposorgrel: {employee_id, person_id}}]}}
     */
    public Map<String, Object> queryEmpOrgRelByPos(String sign, Long posId) {
        // Uses the same current-posting rule as queryEmpposorgrels, combined with equality on
        // whichever field name sign holds.
        QFilter current = new QFilter("enddate", "=", null).or(new QFilter("enddate", ">=", new Date()));
        List<Map<String, Object>> records = Arrays.stream(EMPPOSORGREL_HELPER.query("person,employee",
                new QFilter[]{new QFilter(sign, "=", posId), current})).map(rel -> {
            Map<String, Object> relMap = new HashMap<>(4);
            relMap.put("employee_id", rel.getLong("employee_id"));
            relMap.put("person_id", rel.getLong("person_id"));
            Map<String, Object> record = new HashMap<>(4);
            // The person id appears twice: in the nested hrpi_person map and as person_id in the
            // posting map. Copying the singleton into a HashMap gives callers a mutable map.
            record.put("hrpi_person", new HashMap<>(Collections.singletonMap("id", rel.getLong("person_id"))));
            record.put("hrpi_empposorgrel", relMap);
            return record;
        }).collect(Collectors.toList());
        Map<String, Object> result = new HashMap<>(4);
        // success is always TRUE; an empty result still returns data with an empty list under
        // sign.
        result.put("success", Boolean.TRUE);
        result.put("data", new HashMap<>(Collections.singletonMap(sign, records)));
        return result;
    }

    /**
     * 酝酿完成的酝酿单中，已由该酝酿单任命提名的候选人记下任命提名的处理人（创建人）和处理时间（创建时间）
     */
    public void updateBrewHandleInfo() {
        // Only entryentity is selected because only candidate rows are changed, and the status
        // filter limits the run to finished bills.
        DynamicObject[] brewBills = BREW_HELPER.query("entryentity",
                new QFilter[]{new QFilter("brewstatus", "=", BrewStatusEnum.BREWOVER.getNumber())});
        for (DynamicObject brewBill : brewBills) {
            for (DynamicObject candidate : brewBill.getDynamicObjectCollection("entryentity")) {
                // One query per candidate row finds that person's appointment nomination bills for
                // this brew bill. The bill with the latest createtime wins, and nullsFirst makes
                // an undated bill lose to any dated one. Candidates with no such bill keep their
                // current nomhandler and handletime.
                Arrays.stream(new HRBaseServiceHelper("cadm_nominatebill").query("creator,createtime",
                        new QFilter[]{new QFilter("person", "=", candidate.getLong("person_id")), new QFilter("brewbill", "=", brewBill.getPkValue()),
                                new QFilter("applykind", "=", ApplyKindEnum.APPOINT.getNumber())}))
                        .max(Comparator.comparing(bill -> bill.getDate("createtime"), Comparator.nullsFirst(Comparator.naturalOrder())))
                        .ifPresent(nominateBill -> {
                            candidate.set("nomhandler", nominateBill.getDynamicObject("creator"));
                            candidate.set("handletime", nominateBill.getDate("createtime"));
                        });
            }
        }
        // Saving happens once, after all the loops, so the candidate changes stay in memory until
        // this batch save.
        BREW_HELPER.save(brewBills);
    }

    public DynamicObject[] queryBrewByStatus(String selectFields, List<String> statuses) {
        return BREW_HELPER.query(selectFields, new QFilter[]{new QFilter("brewstatus", "in", statuses)});
    }

    /**
     * 酝酿单的候选人（候选人分录行），各带其所属酝酿单 brewbillid
     */
    public DynamicObject[] queryBrewCandidateByBrewIds(String selectFields, List<Long> brewIds) {
        List<DynamicObject> candidates = new ArrayList<>();
        // Each brew bill is loaded with its entry rows, then read again by id with only the id
        // field. That second read supplies the object stored as brewbillid.
        for (DynamicObject brewBill : getBrewBillByIds("entryentity", brewIds)) {
            DynamicObject brewBillRef = BREW_HELPER.queryOne("id", brewBill.getPkValue());
            brewBill.getDynamicObjectCollection("entryentity").forEach(candidate -> {
                // brewbillid is set on the loaded rows in memory only, and nothing is saved here.
                // Candidates keep the order of the bills and rows as returned.
                candidate.set("brewbillid", brewBillRef);
                candidates.add(candidate);
            });
        }
        return candidates.toArray(new DynamicObject[0]);
    }
}
