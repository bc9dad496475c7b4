/*
 * Terminates appointments. The validator admits bills whose appointment status is waiting or in
 * progress. The transaction sets each admitted bill to terminated and stores the reason from the
 * terminationidea option.
 */
package kd.tdc.cadm.opplugin.nominate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

/**
 * 任免业务单终止任免：暂缓任免、任免中的单据可终止，终止原因取操作参数 terminationidea
 */
public class TerminateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    String appointStatus = bill.getString("appointstatus");
                    // Allowed statuses skip straight to the next row; anything else falls through
                    // to the error.
                    if (AppointStatusEnum.WAIT_APPOINT.getVal().equals(appointStatus) || AppointStatusEnum.ING_APPOINT.getVal().equals(appointStatus)) {
                        continue;
                    }
                    // A status with no matching enum shows an empty name in the message instead of
                    // failing.
                    AppointStatusEnum status = AppointStatusEnum.getEnumByVal(appointStatus);
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据{0}的任免状态为“{1}”，不能终止任免。", "TerminateOp_0", "tdc-cadm-opplugin",
                                bill.getString("billno"), status == null ? "" : status.getName()));
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("appointstatus", AppointStatusEnum.TERMINATE_APPOINT.getVal());
            // A missing option yields an empty reason string.
            bill.set("terminatereason", getOption().getVariableValue("terminationidea", ""));
        }
    }
}
