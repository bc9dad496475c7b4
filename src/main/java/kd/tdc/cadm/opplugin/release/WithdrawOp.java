package kd.tdc.cadm.opplugin.release;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;

/**
 * 发布单撤回：已发布尚未生效（待生效）的单据退回待重新发布，撤回原因取操作参数 withdrawreason
 */
public class WithdrawOp extends AbstractOperationServicePlugIn {

    @Override
    public String validate(DynamicObject bill, OperateOption option) {
        return ReleaseStatusEnum.canBeWithdraw(bill.getString("releasestatus")) ? null
                : ResManager.loadKDString("单据{0}不是待生效状态，不能撤回。", "WithdrawOp_1", "tdc-cadm-opplugin", bill.getString("billno"));
    }

    @Override
    public void execute(DynamicObject bill, OperateOption option) {
        bill.set("releasestatus", ReleaseStatusEnum.RE_PUBLICIZED.getNum());
        bill.set("withdrawreason", option.getVariableValue("withdrawreason", ""));
    }
}
