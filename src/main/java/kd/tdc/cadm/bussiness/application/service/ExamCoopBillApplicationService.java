/*
 * Queries the cooperation bills raised by one exam arrangement record in cadm_examinecoop. Exam
 * result plan lookups are passed on to the probation cooperation service obtained from
 * ServiceFactory.
 */
package kd.tdc.cadm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;

/**
 * @description:考核协作单应用服务
 */
public class ExamCoopBillApplicationService {

    /**
     * 一次考核安排（考核记录）发起的协作单
     */
    public DynamicObject[] queryExamCoopByArrangeRecordId(Long arrangeRecordId) {
        return new HRBaseServiceHelper("cadm_examinecoop").query("handler,coopstatus,coopresult,starttime,entryentity.examitem",
                new QFilter[]{new QFilter("examarrrecordid", "=", arrangeRecordId)});
    }

    public DynamicObject queryExamResultPlanByExamResultPlanId(long examResultPlanId) {
        // Loads cadm_examresultplan with its entryentity.result rows through the probation
        // cooperation service.
        return ServiceFactory.getService(ExpedCoopBillApplicationService.class).queryExamResultPlanByExamResultPlanId(examResultPlanId);
    }
}
