/*
 * Rejects release bills whose status ReleaseStatusEnum.canBeRelease accepts. It sets each admitted
 * bill to the not-triggered status and stores the textedittitle option as the reject reason.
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
 * 发布单驳回：待发布、待重新发布的单据驳回至上一活动环节，本环节单据置为未触发，驳回原因取操作参数 textedittitle
 */
public class RejectOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Bills outside the accepted statuses get an error with their bill number and
                    // are held back from the transaction.
                    if (!ReleaseStatusEnum.canBeRelease(bill.getString("releasestatus"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据{0}不是待发布状态，不能驳回。", "RejectOp_1", "tdc-cadm-opplugin", bill.getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("releasestatus", ReleaseStatusEnum.NOT_TRIGGER.getNum());
            // An absent option gives an empty reason string.
            bill.set("rejectreason", getOption().getVariableValue("textedittitle", ""));
        }
    }
}
