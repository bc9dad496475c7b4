/*
 * Approves the still-pending workflow tasks of the given process instances with one shared
 * opinion. It queries wf_task rows for those instances, changes each one in memory and saves them
 * back in one batch.
 */
package kd.tdc.cadm.bussiness.actv;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description:工作流任务服务
 */
public class ActvGenerateExtService {
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("wf_task");

    /**
     * 同意各流程实例待处理的任务
     */
    public void batchConsentTask(List<Long> processInstanceIds, String opinion) {
        // Both filters apply together, so tasks whose status is no longer pending are never
        // overwritten.
        DynamicObject[] tasks = TASK_HELPER.query("instanceid,status,opinion", new QFilter[]{
                new QFilter("instanceid", "in", processInstanceIds), new QFilter("status", "=", "pending")});
        Arrays.stream(tasks).forEach(task -> {
            task.set("status", "approved");
            task.set("opinion", opinion);
        });
        TASK_HELPER.save(tasks);
    }
}
