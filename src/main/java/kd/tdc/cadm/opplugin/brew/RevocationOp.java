/*
 * Operation plugin for a brew bill. A validator adds an error for every bill whose brewstatus is
 * not BREWOVER. Inside the transaction, each bill it receives is set back to BREWING and gets the
 * withdrawreason from the operation option.
 */
package kd.tdc.cadm.opplugin.brew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;

/**
 * 酝酿动议单撤销：酝酿完成的单据回退至酝酿中，撤销原因取操作参数 withdrawreason
 */
public class RevocationOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    String brewStatus = bill.getString("brewstatus");
                    if (!BrewStatusEnum.BREWOVER.getNumber().equals(brewStatus)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据{0}的酝酿状态为“{1}”，不能撤销。", "RevocationOp_0", "tdc-cadm-opplugin",
                                bill.getString("billno"), brewStatus == null ? "" : BrewStatusEnum.getName(brewStatus)));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // The status is set without checking it again here; the BREWOVER check is done only by
            // the validator.
            bill.set("brewstatus", BrewStatusEnum.BREWING.getNumber());
            // A missing withdrawreason writes an empty string, so any earlier reason is
            // overwritten.
            bill.set("withdrawreason", getOption().getVariableValue("withdrawreason", ""));
        }
    }
}
