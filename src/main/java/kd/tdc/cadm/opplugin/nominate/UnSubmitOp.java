/*
 * Withdraws submitted nomination bills. The validator admits only status "B", and the transaction
 * puts each bill back to "A" with the reason from the withdrawreason option.
 */
package kd.tdc.cadm.opplugin.nominate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 任免业务单撤回：已提交（B）的单据退回暂存（A），撤回原因取操作参数 withdrawreason
 */
public class UnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Any other status, including "A" itself, is reported with the bill number and
                    // held back.
                    if (!"B".equals(bill.getString("nominatestatus"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据{0}未提交，不能撤回。", "UnSubmitOp_0", "tdc-cadm-opplugin", bill.getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("nominatestatus", "A");
            // Without the option, the reason is an empty string.
            bill.set("withdrawreason", getOption().getVariableValue("withdrawreason", ""));
        }
    }
}
