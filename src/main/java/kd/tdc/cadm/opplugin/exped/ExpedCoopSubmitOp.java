/*
 * Marks exped cooperation bills as submitted and refreshes the parent exam bill's completion
 * ratio. A validator first admits only bills that are still to be handled. Inside the operation
 * transaction, each bill gets the current user, the time and the days taken. The code then reloads
 * the parent exam bill and all of its non-abandoned cooperation bills, counts the completed ones,
 * and saves the ratio as a whole-percent string.
 */
package kd.tdc.cadm.opplugin.exped;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.common.constants.AppointCommonConstants;

/**
 * 转正考察协作单提交：待处理的协作单提交后为已完成，记录处理人、处理时间与耗时（天），并更新考察单的协作完成率
 */
public class ExpedCoopSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Rows that fail this check get an error and are held back from
                    // beginOperationTransaction, so the code below only sees bills that were still
                    // to be handled.
                    if (!ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(bill.getString("coopstatus"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("协作单已处理，不能提交。", "ExpedCoopSubmitOp_0", "tdc-cadm-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            Date now = new Date();
            Date startTime = bill.getDate("starttime");
            bill.set("coopstatus", ExpedCoopStatusEnum.COMPLETED.getNumber());
            // The handler is the bos_user record of the session user, loaded with only its id.
            bill.set("handler", new HRBaseServiceHelper("bos_user").queryOne("id", RequestContext.get().getCurrUserId()));
            bill.set("handletime", now);
            // Days taken is the millisecond gap divided by the day constant, rounded half-up to
            // one decimal. A gap worth 1.25 days gives 1.3, and a bill with no start time gets
            // zero.
            bill.set("cooptaketime", startTime == null ? BigDecimal.ZERO : BigDecimal.valueOf(now.getTime() - startTime.getTime())
                    .divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY, 1, RoundingMode.HALF_UP));
            HRBaseServiceHelper expedHelper = new HRBaseServiceHelper("cadm_expedbill");
            // Only the ratio field is loaded and changed on the parent before the save below.
            DynamicObject expedBill = expedHelper.queryOne("expedcoopratio", bill.get("expedbill_id"));
            DynamicObject[] coops = new HRBaseServiceHelper("cadm_expedcooperate").query("coopstatus", new QFilter[]{
                    new QFilter("expedbill", "=", expedBill.getPkValue()),
                    new QFilter("coopstatus", "!=", ExpedCoopStatusEnum.ABANDONED.getNumber())});
            // The query reads stored rows, where this bill still has its pre-submit status, so it
            // is matched by primary key as well as by a completed status.
            long completed = Arrays.stream(coops).filter(coop -> coop.getPkValue().equals(bill.getPkValue())
                    || ExpedCoopStatusEnum.COMPLETED.getNumber().equals(coop.getString("coopstatus"))).count();
            // Integer division floors the value: 1 completed out of 3 non-abandoned bills gives
            // 100 / 3 = 33, stored as "33%".
            expedBill.set("expedcoopratio", completed * 100 / coops.length + "%");
            expedHelper.save(new DynamicObject[]{expedBill});
        }
    }
}
