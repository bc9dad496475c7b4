/*
 * Reads person master data from the hrpi entities and reshapes each result row into a flat Map.
 * Most public methods go through rows, which builds one equality filter and hands it to
 * getHrpiCommonInfoByFilter. That method queries the entity and replaces each referenced object
 * with its name, keeping its primary key under the field name plus _id. Some callers then
 * post-process the maps: they turn boolean flags into "1"/"0", swap dates for java.sql.Date, or
 * keep only manager postings after looking up the post entity named in POST_OF_TYPE.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.common.bo.CommissionPersonBo;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * @description:人员主数据（hrpi）查询服务。结果每行一个 Map：引用字段给出名称，另以“字段_id”给出其 id
 */
public class ExternalDataService {

    /**
     * 人员基本信息，没有时为 null
     */
    public static Map<String, Object> getPersonInfo(Long personId) {
        List<Map<String, Object>> persons = rows("hrpi_person", "id", personId,
                "name,gender,birthday,headsculpture,folk,beginservicedate,healthstatus,company");
        // Only the first matching row is kept, and no match gives null rather than an empty map.
        return persons.isEmpty() ? null : persons.get(0);
    }

    /**
     * 证件信息
     */
    public static List<Map<String, Object>> getPerCre(Long personId) {
        return rows("hrpi_percre", "person", personId, "credentialstype,number");
    }

    /**
     * 职称信息
     */
    public static List<Map<String, Object>> getPerProTitle(Long personId) {
        return rows("hrpi_perprotitle", "person", personId, "ishigh,professional");
    }

    /**
     * 员工的任职（职务）信息，没有时为 null
     */
    public static DynamicObject getPositionInfo(Long employeeId) {
        // This queries the job relation directly and returns the raw DynamicObject, so the
        // jobclass reference is not flattened into a name or an _id entry.
        DynamicObject[] jobRels = new HRBaseServiceHelper("hrpi_empjobrel").query("jobclass",
                new QFilter[]{new QFilter("employee", "=", employeeId)});
        // When an employee has several job relations, the first one returned is used.
        return jobRels.length == 0 ? null : jobRels[0];
    }

    /**
     * 人员区域信息（籍贯、出生地、政治面貌）
     */
    public static List<Map<String, Object>> getPerRegionList(Long personId) {
        return rows("hrpi_perregion", "person", personId, "nativeplace,birthplace,party,joinpartydate");
    }

    /**
     * 教育经历，是否最高学历为 "1"/"0"
     */
    public static List<Map<String, Object>> getEducationalInfo(Long personId) {
        // peek rewrites each map in place: ishighestdegree becomes "1" only when it was Boolean
        // TRUE, and "0" otherwise, including when it is null.
        return rows("hrpi_pereduexp", "person", personId,
                "graduateschool,schoolrecord,collegedepartment,major,secondmajor,education,degree,edunature,ishighestdegree,admissiondate,gradutiondate")
                .stream().peek(map -> flag(map, "ishighestdegree")).collect(Collectors.toList());
    }

    /**
     * 奖惩记录，没有时为空列表
     */
    public static List<Map<String, Object>> getPerRecord(Long personId) {
        return rows("hrpi_perrprecord", "person", personId, "rewarddate,type,content");
    }

    /**
     * 家庭成员
     */
    public static List<Map<String, Object>> getFamilyMember(Long personId) {
        return rows("hrpi_familymemb", "person", personId, "familymembship,name,workunit");
    }

    /**
     * 任职经历：日期为 yyyy-MM-dd，是否主任职为 "1"/"0"
     */
    public static List<Map<String, Object>> listEmpPosOrgRel(long personId) {
        return rows("hrpi_empposorgrel", "person", personId,
                "startdate,enddate,isprimary,company,apositiontype,stdposition,position,job").stream().peek(map -> {
            // Every java.util.Date value, whichever field it came from, is replaced by a
            // java.sql.Date with the same millis, whose toString prints yyyy-MM-dd. Other values
            // are kept unchanged.
            map.replaceAll((key, value) -> value instanceof Date ? new java.sql.Date(((Date) value).getTime()) : value);
            flag(map, "isprimary");
        }).collect(Collectors.toList());
    }

    /**
     * Normalizes a flag in place: only Boolean TRUE gives "1", while false, null or a missing key
     * give "0". The key is always present afterwards.
     */
    private static void flag(Map<String, Object> map, String key) {
        map.put(key, Boolean.TRUE.equals(map.get(key)) ? "1" : "0");
    }

    /**
     * Single-key lookup shared by the getters: it selects selectFields from entityName where
     * keyField equals key.
     */
    private static List<Map<String, Object>> rows(String entityName, String keyField, Object key, String selectFields) {
        return getHrpiCommonInfoByFilter(selectFields, new QFilter(keyField, "=", key), entityName);
    }

    /**
     * 人员的年龄、性别、工龄与司龄（年）：id、age、gender_id、servicelen、entservicelen；找不到的人员不在其中
     */
    public static List<Map<String, Object>> listPersonInfos(List<Long> personIds) {
        // Runs one query per person id, so n ids cost n queries. Ids with no hrpi_person row add
        // nothing, and a duplicated id adds its row twice.
        return personIds.stream().flatMap(personId -> rows("hrpi_person", "id", personId, "id,age,gender,servicelen,entservicelen").stream())
                .collect(Collectors.toList());
    }

    /**
     * 按条件查询人员主数据实体，每行一个 Map：所选字段，引用字段为其名称，另以“字段_id”给出其 id
     */
    public static List<Map<String, Object>> getHrpiCommonInfoByFilter(String selectFields, QFilter filter, String entityNumber) {
        // The same comma-separated list drives both the query and the map keys, so each key is the
        // field text exactly as passed in.
        DynamicObject[] rows = new HRBaseServiceHelper(entityNumber).query(selectFields, new QFilter[]{filter});
        return Arrays.stream(rows).map(row -> {
            Map<String, Object> map = new HashMap<>(16);
            for (String field : selectFields.split(",")) {
                Object value = row.get(field);
                // A referenced object adds two entries. For example, company gives company_id
                // holding its primary key and company holding its name property. Plain values are
                // stored unchanged.
                if (value instanceof DynamicObject) {
                    map.put(field + "_id", ((DynamicObject) value).getPkValue());
                    value = ((DynamicObject) value).getString("name");
                }
                map.put(field, value);
            }
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * 岗位类型对应的任职字段与岗位实体：岗位、职位、标准岗位
     */
    private static final Map<String, String[]> POST_OF_TYPE = ImmutableMap.of(
            PositionTypeEnum.POSITION.getNumber(), new String[]{"position", "hbpm_position"},
            PositionTypeEnum.JOB.getNumber(), new String[]{"job", "hbjm_job"},
            PositionTypeEnum.STANDER_POSITION.getNumber(), new String[]{"stdposition", "hbpm_stdposition"});

    /**
     * 管理岗位的任职：按任职的岗位类型，其岗位、职位或标准岗位是管理岗位（ismanage）
     */
    public static List<Map<String, Object>> filterManagerEmpPos(List<Map<String, Object>> empPosList) {
        return empPosList.stream().filter(empPos -> {
            // The type is turned into a string before the lookup, so a null apositiontype becomes
            // "null", matches no entry and leaves post null.
            String[] post = POST_OF_TYPE.get(String.valueOf(empPos.get("apositiontype")));
            // For a known type, the map's field_id entry (for example position_id) supplies the
            // key of the row to load from the entity in the second array slot. The map therefore
            // has to come from getHrpiCommonInfoByFilter with that reference field selected.
            DynamicObject postObj = post == null ? null : new HRBaseServiceHelper(post[1]).queryOne("ismanage", empPos.get(post[0] + "_id"));
            // A posting is kept only when its post row exists and ismanage is true; unknown types
            // and missing rows are dropped. Each posting costs one lookup.
            return postObj != null && postObj.getBoolean("ismanage");
        }).collect(Collectors.toList());
    }

    /**
     * 人员的姓名与性别，每个人员一项（找不到的人员姓名、性别为空）
     */
    public static Map<Long, CommissionPersonBo> getPersonBaseInfo(Set<Long> personIds) {
        // Every requested id gets an entry, even one with no hrpi_person row; for such ids the
        // empty fallback map leaves name and gender null.
        Map<Long, CommissionPersonBo> personBaseInfo = new HashMap<>(personIds.size());
        for (Long personId : personIds) {
            Map<String, Object> person = rows("hrpi_person", "id", personId, "name,gender").stream().findFirst().orElse(new HashMap<>(2));
            CommissionPersonBo bo = new CommissionPersonBo();
            bo.setPersonId(personId);
            bo.setPersonName((String) person.get("name"));
            // gender holds the referenced object's name at this point, because
            // getHrpiCommonInfoByFilter replaced the object. Its id sits under gender_id, which is
            // not copied.
            bo.setPersonGender((String) person.get("gender"));
            personBaseInfo.put(personId, bo);
        }
        return personBaseInfo;
    }
}
