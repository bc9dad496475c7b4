/*
 * Scheduled task that calls the nominate application service once per run to update finished
 * appointment times; no input from the scheduler's request context or parameter map is used, and
 * any exception passes to the scheduler.
 */
package kd.tdc.cadm.formplugin.web.task.nominate;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;

/**
 * 定时更新干部任免已维护的拟任免记录
 */
public class UpdateAppointFinishedTimeTask extends AbstractTask {

    /**
     * Static, so one service instance serves every execution.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        nominateApplicationService.updateAppointFinishedTime();
    }
}
