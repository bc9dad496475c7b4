package kd.tdc.cadm.opplugin.brew;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;

/**
 * 酝酿动议单撤销：酝酿完成的单据回退至酝酿中，撤销原因取操作参数 withdrawreason
 */
public class RevocationOp extends AbstractOperationServicePlugIn {

    @Override
    public String validate(DynamicObject bill, OperateOption option) {
        String brewStatus = bill.getString("brewstatus");
        return BrewStatusEnum.BREWOVER.getNumber().equals(brewStatus) ? null
                : ResManager.loadKDString("单据{0}的酝酿状态为“{1}”，不能撤销。", "RevocationOp_0", "tdc-cadm-opplugin",
                bill.getString("billno"), brewStatus == null ? "" : BrewStatusEnum.getName(brewStatus));
    }

    @Override
    public void execute(DynamicObject bill, OperateOption option) {
        bill.set("brewstatus", BrewStatusEnum.BREWING.getNumber());
        bill.set("withdrawreason", option.getVariableValue("withdrawreason", ""));
    }
}
