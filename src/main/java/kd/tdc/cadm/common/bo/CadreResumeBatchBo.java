/*
 * Holds the person master data gathered to update one cadre resume, filled through the nested
 * builder and read back through getters. Each getter returns the stored reference rather than a
 * copy, so a caller that changes a returned map or list changes this object's state. Fields the
 * builder never sets stay null, so readers must handle null, not only empty collections.
 */
package kd.tdc.cadm.common.bo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description:更新一份干部履历所用的人员主数据（基础、属性、区域、任职、身份证、教育、前工作、职称、语言、技能、家庭）
 */
public class CadreResumeBatchBo {
    private DynamicObject resume;
    private Map<String, Object> personBaseMap;
    private Map<String, Object> personPreMap;
    /**
     * Unlike the other fields, this one groups several row lists under a Long key, so one object
     * can carry position rows for more than one id.
     */
    private Map<Long, List<Map<String, Object>>> empPosMap;
    private Map<String, Object> reginInfo;
    private List<Map<String, Object>> educationInfoList;
    private List<Map<String, Object>> preWorkExpList;
    private List<Map<String, Object>> titleInfoList;
    private List<Map<String, Object>> langList;
    private List<Map<String, Object>> skillList;
    private List<Map<String, Object>> familyList;
    private String idNumber;

    public DynamicObject getResume() {
        return resume;
    }

    public Map<String, Object> getPersonBaseMap() {
        return personBaseMap;
    }

    public Map<String, Object> getPersonPreMap() {
        return personPreMap;
    }

    public Map<Long, List<Map<String, Object>>> getEmpPosMap() {
        return empPosMap;
    }

    public Map<String, Object> getReginInfo() {
        return reginInfo;
    }

    public List<Map<String, Object>> getEducationInfoList() {
        return educationInfoList;
    }

    public List<Map<String, Object>> getPreWorkExpList() {
        return preWorkExpList;
    }

    public List<Map<String, Object>> getTitleInfoList() {
        return titleInfoList;
    }

    public List<Map<String, Object>> getLangList() {
        return langList;
    }

    public List<Map<String, Object>> getSkillList() {
        return skillList;
    }

    public List<Map<String, Object>> getFamilyList() {
        return familyList;
    }

    public String getIdNumber() {
        return idNumber;
    }

    /**
     * The builder's setters assign straight into one CadreResumeBatchBo and return the builder, so
     * calls chain in any order. A later call for the same field overwrites the earlier value.
     */
    public static class CadreResumeBatchBoBuilder {
        /**
         * Created once with the builder, so build() hands out this same instance every time, and
         * setter calls made after build() still change the object already returned.
         */
        private final CadreResumeBatchBo bo = new CadreResumeBatchBo();

        public CadreResumeBatchBoBuilder Resume(DynamicObject resume) {
            bo.resume = resume;
            return this;
        }

        public CadreResumeBatchBoBuilder PersonBaseMap(Map<String, Object> personBaseMap) {
            bo.personBaseMap = personBaseMap;
            return this;
        }

        public CadreResumeBatchBoBuilder PersonPreMap(Map<String, Object> personPreMap) {
            bo.personPreMap = personPreMap;
            return this;
        }

        public CadreResumeBatchBoBuilder EmpPosMap(Map<Long, List<Map<String, Object>>> empPosMap) {
            bo.empPosMap = empPosMap;
            return this;
        }

        public CadreResumeBatchBoBuilder ReginInfo(Map<String, Object> reginInfo) {
            bo.reginInfo = reginInfo;
            return this;
        }

        public CadreResumeBatchBoBuilder EducationInfoList(List<Map<String, Object>> educationInfoList) {
            bo.educationInfoList = educationInfoList;
            return this;
        }

        public CadreResumeBatchBoBuilder PreWorkExpList(List<Map<String, Object>> preWorkExpList) {
            bo.preWorkExpList = preWorkExpList;
            return this;
        }

        public CadreResumeBatchBoBuilder TitleInfoList(List<Map<String, Object>> titleInfoList) {
            bo.titleInfoList = titleInfoList;
            return this;
        }

        public CadreResumeBatchBoBuilder LangList(List<Map<String, Object>> langList) {
            bo.langList = langList;
            return this;
        }

        public CadreResumeBatchBoBuilder SkillList(List<Map<String, Object>> skillList) {
            bo.skillList = skillList;
            return this;
        }

        public CadreResumeBatchBoBuilder FamilyList(List<Map<String, Object>> familyList) {
            bo.familyList = familyList;
            return this;
        }

        public CadreResumeBatchBoBuilder IdNumber(String idNumber) {
            bo.idNumber = idNumber;
            return this;
        }

        /**
         * Does no validation and no copying; for example, Resume(r).IdNumber(id).build() yields an
         * object whose list and map getters all return null.
         */
        public CadreResumeBatchBo build() {
            return bo;
        }
    }
}
