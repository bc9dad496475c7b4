/*
 * Rejects publicity bills. The validator lets through the statuses that
 * PublicityStatusEnum.canBePublicity accepts. The transaction sets each admitted bill to the
 * not-triggered status, with the reason from the textedittitle option.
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
 * 公示单驳回：待公示、待重新公示的单据可驳回至上一活动环节，本环节单据置为未触发（列表中隐藏），驳回原因取操作参数 textedittitle
 */
public class RejectOp extends AbstractOperationServicePlugIn {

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
                    if (PublicityStatusEnum.canBePublicity(status)) {
                        continue;
                    }
                    // An unknown status code maps to null and is shown as an empty name.
                    PublicityStatusEnum statusEnum = PublicityStatusEnum.getEnumByStatus(status);
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据{0}的公示状态为“{1}”，不能驳回。", "RejectOp_0", "tdc-cadm-opplugin",
                                bill.getString("billno"), statusEnum == null ? "" : statusEnum.getName()));
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("pubstatus", PublicityStatusEnum.NOT_TRIGGER.getPubStatus());
            // A missing option gives an empty reason rather than null.
            bill.set("rejectreason", getOption().getVariableValue("textedittitle", ""));
        }
    }
}
