/*
 * Withdraws publicity bills. The validator lets through the statuses that
 * PublicityStatusEnum.canBeWithdraw accepts. The transaction moves each admitted bill to the
 * re-publicize status, with the reason from the withdrawreason option.
 */
package kd.tdc.cadm.opplugin.publicity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;

/**
 * 公示单撤回：已发起公示、未提交结果的单据撤回为待重新公示，撤回原因取操作参数 withdrawreason
 */
public class WithdrawOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    String status = bill.getString("pubstatus");
                    // Accepted statuses go on to the next row; the rest get an error naming the
                    // bill and its current status.
                    if (PublicityStatusEnum.canBeWithdraw(status)) {
                        continue;
                    }
                    // An unknown status code maps to null and is shown as an empty name.
                    PublicityStatusEnum statusEnum = PublicityStatusEnum.getEnumByStatus(status);
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据{0}的公示状态为“{1}”，不能撤回。", "WithdrawOp_0", "tdc-cadm-opplugin",
                                bill.getString("billno"), statusEnum == null ? "" : statusEnum.getName()));
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("pubstatus", PublicityStatusEnum.RE_PUBLICIZED.getPubStatus());
            // A missing option gives an empty reason rather than null.
            bill.set("withdrawreason", getOption().getVariableValue("withdrawreason", ""));
        }
    }
}
