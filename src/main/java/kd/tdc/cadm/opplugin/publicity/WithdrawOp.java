package kd.tdc.cadm.opplugin.publicity;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;

/**
 * 公示单撤回：已发起公示、未提交结果的单据撤回为待重新公示，撤回原因取操作参数 withdrawreason
 */
public class WithdrawOp extends AbstractOperationServicePlugIn {

    @Override
    public String validate(DynamicObject bill, OperateOption option) {
        String status = bill.getString("pubstatus");
        if (PublicityStatusEnum.canBeWithdraw(status)) {
            return null;
        }
        PublicityStatusEnum statusEnum = PublicityStatusEnum.getEnumByStatus(status);
        return ResManager.loadKDString("单据{0}的公示状态为“{1}”，不能撤回。", "WithdrawOp_0", "tdc-cadm-opplugin",
                bill.getString("billno"), statusEnum == null ? "" : statusEnum.getName());
    }

    @Override
    public void execute(DynamicObject bill, OperateOption option) {
        bill.set("pubstatus", PublicityStatusEnum.RE_PUBLICIZED.getPubStatus());
        bill.set("withdrawreason", option.getVariableValue("withdrawreason", ""));
    }
}
