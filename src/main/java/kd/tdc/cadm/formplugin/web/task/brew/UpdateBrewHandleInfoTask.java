/*
 * Scheduled task that hands all of its work to the brew bill application service, which updates
 * the handler and handling time fields on personnel files; the task ignores both the request
 * context and the parameter map.
 */
package kd.tdc.cadm.formplugin.web.task.brew;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;

/**
 * 更新拟任免业务对人员档案的处理人、处理时间字段
 */
public class UpdateBrewHandleInfoTask extends AbstractTask {

    /**
     * Resolved once when the class loads and shared by every run of the task.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        brewBillApplicationService.updateBrewHandleInfo();
    }
}
