/*
 * Scheduled task that completes release bills waiting to take effect once their release date has
 * arrived. It loads every bill in the waiting status and, for those with a release date on or
 * before today, sets the completed status, truncates the release time, and stamps the deal time,
 * handler and modify time. It collects the workflow instance ids of those bills, saves all loaded
 * bills, then passes the ids to the activity service so the tasks are consented in one batch.
 */
package kd.tdc.cadm.formplugin.web.task.release;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.domain.release.ReleaseValidateHelper;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;

public class ToReleaseCompletedTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(ToReleaseCompletedTask.class);
    private static final ActvGenerateExtService
        ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("start run release task");
        releaseBeEffectiveCore();
        LOG.info("end run release task");
    }

    /**
     * 获取待发布干部发布状态为待生效的, 业务数据为已完成
     */
    private void releaseBeEffectiveCore() {
        // Helper bound to the release bill entity; the same helper is used to query and to save.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("cadm_appointrelease");
        QFilter statusFilter =
            new QFilter("releasestatus", "=", ReleaseStatusEnum.BE_EFFECTIVE.getNum());
        // Only the listed fields are loaded, so only these can be read or set on the returned
        // objects.
        DynamicObject[] dynamicObjects = serviceHelper.query(
            "id,releasestatus,releasetime,modifytime,billno,relsdealtime,subhandler,instanceid", new QFilter[]{statusFilter});
        // With no waiting bills, nothing is saved and the activity service is not called.
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Date date = new Date();
        // Time of day is dropped so the check compares calendar days: a release at 18:00 today
        // counts as due on a run at 09:00 today.
        Date currDate = HRDateTimeUtils.truncateDate(date);
        List<Long> insIds = new ArrayList<>();
        // Bills without a release time are skipped and stay in the waiting status.
        Arrays.stream(dynamicObjects).filter(releaseBill -> !ObjectUtils.isEmpty(releaseBill.getDate("releasetime")))
            .forEach(releaseBill -> {
                Date relsDate = HRDateTimeUtils.truncateDate(releaseBill.getDate("releasetime"));
                // Due means the release day is before today or is today; future bills are left
                // untouched.
                if ((HRDateTimeUtils.dayBefore(relsDate, currDate)) || HRDateTimeUtils.dayEquals(relsDate, currDate)) {
                    LOG.info("start release billno: {}", releaseBill.getString("billno"));
                    releaseBill.set("releasestatus", ReleaseStatusEnum.COMPLETED.getNum());
                    // Stores the truncated date, so the time part of the original release time is
                    // lost.
                    releaseBill.set("releasetime", relsDate);
                    // The converted value is written only when non-null; otherwise the deal time
                    // keeps its old value.
                    Date newRelsDate = ReleaseValidateHelper.dateConvert(date);
                    if(newRelsDate!=null ){
                        releaseBill.set("relsdealtime", newRelsDate);
                    }
                    // The handler is the number of the user the task runs as.
                    releaseBill.set("subhandler", UserServiceHelper.getCurrentUser("number"));
                    releaseBill.set("modifytime", date);
                    insIds.add(releaseBill.getLong("instanceid"));
                }
            });
        // Saves the whole queried array, including bills that were not due and were left
        // unchanged.
        serviceHelper.save(dynamicObjects);
        // Receives only ids of bills completed in this run; an empty list is passed when none were
        // due.
        ACTV_SERVICE.batchConsentTask(insIds, "");
    }
}
