package kd.tdc.cadm.opplugin.nominate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 任免业务单删除：只有暂存（A）的单据可删除
 */
public class DeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public String validate(DynamicObject bill, OperateOption option) {
        return "A".equals(bill.getString("nominatestatus")) ? null
                : ResManager.loadKDString("单据{0}已提交，不能删除。", "DeleteOp_0", "tdc-cadm-opplugin", bill.getString("billno"));
    }
}
