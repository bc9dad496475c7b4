/*
 * Access layer over cadm_resume: lookups by id and by person, two fixed-field reads of one resume,
 * and the in-service query used to recalculate service length. It also does batch saves and
 * creates empty resume objects. All queries and saves share one static helper.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.resume.enums.CadreResumeStatusEnum;

/**
 * @description:干部履历（cadm_resume）应用服务
 */
public class CadreResumeApplicationService {
    private static final String RESUME = "cadm_resume";
    private static final HRBaseServiceHelper RESUME_HELPER = new HRBaseServiceHelper(RESUME);

    public DynamicObject[] queryBills(String selectFields, List<Object> pkIds) {
        return RESUME_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 按主键（一个主键或主键集合）取一份履历，没有时为 null
     */
    public DynamicObject queryEntryEntityById(String selectFields, Object pkId) {
        // With several keys only the first resume returned is kept, in whatever order the query
        // gives.
        DynamicObject[] resumes = RESUME_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", pkId)});
        return resumes.length == 0 ? null : resumes[0];
    }

    public DynamicObject queryMarryStatus(Object pkId) {
        return queryEntryEntityById("marriagestatus,repeatmarry", pkId);
    }

    public DynamicObject getWriteAndApproveInfo(Object pkId) {
        return queryEntryEntityById("editdate,examinedate", pkId);
    }

    /**
     * 在岗干部的履历：其主要任职的累计年限随时间增长，需要重算
     */
    public DynamicObject[] getNeedUpdateManagerLenData() {
        // Selects only person, usersaved and manpostservicelen for resumes whose poststatus is in
        // work.
        return RESUME_HELPER.query("person,usersaved,manpostservicelen",
                new QFilter[]{new QFilter("poststatus", "=", CadreResumeStatusEnum.IN_WORK.getNumber())});
    }

    /**
     * commonBatchSave and batchSave do the same thing: one batch save through the shared helper.
     */
    public void commonBatchSave(DynamicObject[] resumes) {
        RESUME_HELPER.save(resumes);
    }

    public DynamicObject[] queryByPersonIds(List<Long> personIds) {
        return RESUME_HELPER.query("", new QFilter[]{new QFilter("person", "in", personIds)});
    }

    public void batchSave(DynamicObject[] resumes) {
        RESUME_HELPER.save(resumes);
    }

    public DynamicObject newDynamic() {
        // Creates an unsaved cadm_resume object with no fields filled; it is stored only once it
        // is passed to a save method.
        return new DynamicObject(new DynamicObjectType(RESUME));
    }
}
