/*
 * Scheduled task that makes two nominate service calls in a fixed order: first it expires
 * appointment records, then it refreshes the latest position type held in nominations.
 */
package kd.tdc.cadm.formplugin.web.task.nominate;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;

/**
 * 更新拟任免业务主要任职记录
 */
public class UpdateAppointRecordDataTask extends AbstractTask {

    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);

    /**
     * The calls run one after another in the same thread; if the first throws, the second is
     * skipped and the exception reaches the scheduler.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        //当日已生效的任职，更新为已失效
        nominateApplicationService.updateAppointRecordData();

        //更新拟任免中，目前干部最新的任免岗位性质
        nominateApplicationService.updateNominateDPosType();
    }
}
