/*
 * Withdraws release bills whose status ReleaseStatusEnum.canBeWithdraw accepts. It sets each
 * admitted bill to the re-publicize release status and stores the withdrawreason option as the
 * reason.
 */
package kd.tdc.cadm.opplugin.release;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;

/**
 * 发布单撤回：已发布尚未生效（待生效）的单据退回待重新发布，撤回原因取操作参数 withdrawreason
 */
public class WithdrawOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Bills outside the accepted statuses get an error with their bill number and
                    // are held back from the transaction.
                    if (!ReleaseStatusEnum.canBeWithdraw(bill.getString("releasestatus"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据{0}不是待生效状态，不能撤回。", "WithdrawOp_1", "tdc-cadm-opplugin", bill.getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("releasestatus", ReleaseStatusEnum.RE_PUBLICIZED.getNum());
            // An absent option gives an empty reason string.
            bill.set("withdrawreason", getOption().getVariableValue("withdrawreason", ""));
        }
    }
}
