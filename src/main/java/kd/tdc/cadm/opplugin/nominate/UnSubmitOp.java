package kd.tdc.cadm.opplugin.nominate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 任免业务单撤回：已提交（B）的单据退回暂存（A），撤回原因取操作参数 withdrawreason
 */
public class UnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public String validate(DynamicObject bill, OperateOption option) {
        return "B".equals(bill.getString("nominatestatus")) ? null
                : ResManager.loadKDString("单据{0}未提交，不能撤回。", "UnSubmitOp_0", "tdc-cadm-opplugin", bill.getString("billno"));
    }

    @Override
    public void execute(DynamicObject bill, OperateOption option) {
        bill.set("nominatestatus", "A");
        bill.set("withdrawreason", option.getVariableValue("withdrawreason", ""));
    }
}
