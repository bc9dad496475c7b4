/*
 * Scheduled task that runs tenure initialization once per system. It does nothing when tenure
 * management is off, refuses with an error when the stored parameter shows initialization already
 * ran, otherwise runs the init service and then stores that parameter as true so later runs are
 * refused.
 */
package kd.tdc.cadm.formplugin.web.task.tenure;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.helper.CadreParamHelper;
import kd.tdc.cadm.bussiness.taskService.TenureInitService;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @title: 任期初始化
 */
public class TenureInitTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(TenureInitTask.class);
    private static final TenureInitService TENURE_INIT_SERVICE
            = ServiceFactory.getService(TenureInitService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //判断是否开启任期管理
        boolean isOpenCadm = new CadreParamHelper().getOpenCadm();
        // When the switch is off the task returns quietly without reading or writing the
        // parameter.
        if (!isOpenCadm) {
            LOG.info("TenureInitTask isOpencadm is close or not tdc");
            return;
        }

        // Same key is read for the check and written as the completion flag.
        String systemKey = "tenureinit";
        // 1、判断是否执行过任期初始化
        Boolean hadInit = (Boolean) ExternalService.getSystemParam("cadm",systemKey);
        if (hadInit) {
            LOG.info("TenureInitTask had execute,can not execute again");
            String errorMessage = ResManager.loadKDString("已执行过任期初始化任务，不允许重复执行。", "TenureInitTask_0", "tdc-cadm-formplugin");
            // Thrown as a KDException so the scheduler reports the repeated run as a failure.
            throw new KDException(new ErrorCode("TenureInitError_0", errorMessage));
        }
        // 2、任期初始化
        TENURE_INIT_SERVICE.init();

        // 3、写入初始化执行标记
        Map<String, Object> params = Maps.newHashMap();
        params.put(systemKey, true);
        // Written only after init returns; if init throws, the flag stays unset and the task can
        // run again.
        ExternalService.updateSystemParam("cadm", params);
    }
}
