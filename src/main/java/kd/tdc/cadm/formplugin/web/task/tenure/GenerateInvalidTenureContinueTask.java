/*
 * Scheduled task that applies due appointment and dismissal changes from waiting nominations to
 * tenure records. It loads every nomination still waiting to take effect, checks person
 * certificates, and for each bill decides whether its appointment takes effect (creating a tenure)
 * and whether its dismissal is due (expiring earlier tenures). All status and tenure writes then
 * run in one transaction, and only if that is not rolled back are reappointed tenures updated.
 * Certificate failure handling runs at the end, even when an exception is thrown.
 */
package kd.tdc.cadm.formplugin.web.task.tenure;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.helper.CadreParamHelper;
import kd.tdc.cadm.bussiness.license.CertHandleService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

/**
 * @desc: 任期：（拟任免流程判断）10、连选连任（原任职生效，新任职未生效，到拟任免“岗位变动生效日期”/“离岗原因”，自动将原任职记录置为失效，正常生成离岗经历）
         10、连选连任（原任职生效，新任职未生效，到拟任免“岗位变动生效日期”/“离岗原因”，自动将原任职记录置为失效，正常生成离岗经历）
         11、提前失效（任职失效，到拟任免“拟免职时间”，保存当前时间为账期，生成当前这条的失效日期及离岗时间，原任职按照日期进行失效（保留原拟任免经历））
*/
public class GenerateInvalidTenureContinueTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(GenerateInvalidTenureContinueTask.class);

    /**
     * Unlike the other service fields this one is per instance, so it is resolved each time the
     * task object is created.
     */
    private final NominateApplicationService nominateApplicationService =
            ServiceFactory.getService(NominateApplicationService.class);


    private static final TenureApplicationService tenureApplicationService
            = ServiceFactory.getService(TenureApplicationService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //判断是否开启任期管理
        boolean isOpenCadm = new CadreParamHelper().getOpenCadm();
        // The switch only gates the appointment branch; dismissals are processed even when it is
        // off.
        log.info("start to execute GenerateInvalidTenureContinueTask isOpenCadm：{}", isOpenCadm);

        // 获取未生效任免
        DynamicObject[] allWaitEffectBills =
                nominateApplicationService.getAllWaitEffectBills("id,dismisseffectstatus,appointeffectstatus,appointdate,appointenddate,cmpemp,appointtype,person,employee,dposition,djob,dstandardposition,aposition,ajob,astandardposition,apositiontype,dismisstenure,atenure,prepositivedate,planenddate,isprimappoint,cadrecat");

        //1.不存在未生效任免记录，直接返回成功
        if (ArrayUtils.isEmpty(allWaitEffectBills)) {
            // An empty result ends the run before certificate checks, so no forbidden or failure
            // handling happens.
            log.info("start to execute GenerateInvalidTenureContinueTask   fail by data is empty ");
            return;
        }

        //任期 校验人员证书
        List<Long> personIds = Arrays.stream(allWaitEffectBills).map(dynObj -> dynObj.getLong("person.id"))
                .collect(Collectors.toList());
        // Checks certificates for every person in the loaded bills; the result map is later passed
        // to the forbidden, no-certificate and failure handlers.
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("1W6FQ9DP=KX3", "cadm_tenure", personIds);
        // 人员档案标记为禁用，处理方式为人员档案禁用，否则、忽略
        CertHandleService.handleForbidden(certRstMap);
        // 没有证书的人员ID集合，不生成任期数据
        Set<Long> nPermSet = CertHandleService.getNoCertPersonSet(certRstMap);

        //新生效人员任免明细数据
        List<DynamicObject> appointList = Lists.newArrayList();
        //将要失效的人员任免明细数据
        List<DynamicObject> dismissList = Lists.newArrayList();
        //已生成任期的人员任免明细数据
        List<DynamicObject> validTenureAppointList = Lists.newArrayList();

        // One timestamp taken before the loop, so every bill is judged against the same instant.
        long currentTime = System.currentTimeMillis();
        // 生效的任期数据
        List<DynamicObject> validTenureList = Lists.newArrayList();
        // 失效的任期数据
        List<DynamicObject> inValidTenureList = Lists.newArrayList();
        // The outer try exists so certificate failure handling always runs, also when the loop
        // itself throws.
        try {
            // A bill can qualify for both branches and then lands in both appointList and
            // dismissList.
            Arrays.stream(allWaitEffectBills).forEach(nominateBill -> {
                //任职生效日期
                Date appointDate = nominateBill.getDate("appointdate");
                // 任职生效状态
                String appointEffectStatus = nominateBill.getString("appointeffectstatus");
                //离岗日期、免职日期
                Date appointEndDate = nominateBill.getDate("appointenddate");
                //任期失效生效状态
                String dismissEffectStatus = nominateBill.getString("dismisseffectstatus");
                //personHasPerm = true 表示 人员数据有证书
                boolean personHasPerm = !nPermSet.contains(nominateBill.getLong("person.id"));
                //任职已生效判断
                boolean appointWaitEffectFlag = (null != appointDate)
                        && (currentTime >= appointDate.getTime())
                        && (HRStringUtils.isEmpty(appointEffectStatus) || "0".equals(appointEffectStatus))
                        && personHasPerm;
                // 任职生效时生成任期
                if (appointWaitEffectFlag && isOpenCadm) {
                    //任职已生效，生效状态
                    appointList.add(nominateBill);
                    // When this returns null the bill is still marked effective, but no tenure is
                    // saved and it is not treated as reappointed.
                    DynamicObject tenureNew = tenureApplicationService.directEffectiveTenure(nominateBill);
                    if (null != tenureNew) {
                        validTenureList.add(tenureNew);
                        validTenureAppointList.add(nominateBill);
                    }
                }
                //任期失效判断
                boolean dismissWaitEffectFlag = (null != appointEndDate)
                        && (currentTime > appointEndDate.getTime())
                        && (HRStringUtils.isEmpty(dismissEffectStatus) || "0".equals(dismissEffectStatus));
                // Compared with strict >, unlike the >= used for appointments: an end date exactly
                // equal to currentTime is not yet due, while an appointment date equal to it is.
                if (dismissWaitEffectFlag) {
                    //提前失效状态的生效状态
                    dismissList.add(nominateBill);
                    // 根据应用 人员明细、任免类型、任职生效日期查找前段的任期
                    long employeeId = HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("employee"));
                    // Tenures returned here are already changed in memory; they are only written
                    // by the updateData call inside the transaction.
                    DynamicObject[] invalidTenures =
                            tenureApplicationService.directInvalidTenure(employeeId, nominateBill);
                    // 直接保存失效状态的任期
                    if (null != invalidTenures && invalidTenures.length > 0) {
                        inValidTenureList.addAll(Arrays.asList(invalidTenures));
                    }
                }

            });
            // 使用事务，包含所有DB操作
            TXHandle required = TX.required();
            // A failure in any of the four writes rolls back all of them together.
            try {
                // 01.1 更新拟任免数据生效状态
                if (!CollectionUtils.isEmpty(appointList)) {
                    // Status "1" marks the appointment as processed so the next run no longer
                    // selects it through the empty-or-"0" check.
                    appointList.forEach(dynamicObject ->
                            dynamicObject.set("appointeffectstatus", "1"));
                    DynamicObject[] dynamicObjects = new DynamicObject[appointList.size()];
                    dynamicObjects = appointList.toArray(dynamicObjects);
                    nominateApplicationService.updateData(dynamicObjects);
                }

                // 01.2 更新拟任免数据生效状态
                if (!CollectionUtils.isEmpty(dismissList)) {
                    // A bill in both lists is saved twice; the second save already carries both
                    // status flags.
                    dismissList.forEach(dynamicObject ->
                            dynamicObject.set("dismisseffectstatus", "1"));
                    DynamicObject[] dynamicObjects = new DynamicObject[dismissList.size()];
                    dynamicObjects = dismissList.toArray(dynamicObjects);
                    nominateApplicationService.updateData(dynamicObjects);
                }
                // 02.1 保存生效的任期
                if (validTenureList.size() > 0) {
                    // New tenures are inserted with batchSave, while expired ones go through
                    // updateData.
                    tenureApplicationService.batchSave(validTenureList.toArray(new DynamicObject[0]));
                }
                // 02.2 更新失效的任期
                if (inValidTenureList.size() > 0) {
                    tenureApplicationService.updateData(inValidTenureList.toArray(new DynamicObject[0]));
                }
            } catch (Exception exception) {
                // The error is logged but not rethrown, so the scheduler sees the run as finished
                // normally.
                required.markRollback();
                log.error("GenerateInvalidTenureContinueTask execute error ", exception);
            } finally {
                // Closing the handle ends the transaction, committing unless markRollback was
                // called.
                required.close();
            }

            // 重新任命的任职记录，换届离任任期失效状态
            if (!required.isRollback()) {
                tenureApplicationService.updateAppointRemoveRelByReAppointment(validTenureAppointList);
            }
        } finally {
            // 处理证书校验失败的人员
            CertHandleService.handleFail(certRstMap);
        }
    }
}
