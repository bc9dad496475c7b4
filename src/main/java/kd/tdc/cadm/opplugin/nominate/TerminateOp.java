package kd.tdc.cadm.opplugin.nominate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

/**
 * 任免业务单终止任免：暂缓任免、任免中的单据可终止，终止原因取操作参数 terminationidea
 */
public class TerminateOp extends AbstractOperationServicePlugIn {

    @Override
    public String validate(DynamicObject bill, OperateOption option) {
        String appointStatus = bill.getString("appointstatus");
        if (AppointStatusEnum.WAIT_APPOINT.getVal().equals(appointStatus) || AppointStatusEnum.ING_APPOINT.getVal().equals(appointStatus)) {
            return null;
        }
        AppointStatusEnum status = AppointStatusEnum.getEnumByVal(appointStatus);
        return ResManager.loadKDString("单据{0}的任免状态为“{1}”，不能终止任免。", "TerminateOp_0", "tdc-cadm-opplugin",
                bill.getString("billno"), status == null ? "" : status.getName());
    }

    @Override
    public void execute(DynamicObject bill, OperateOption option) {
        bill.set("appointstatus", AppointStatusEnum.TERMINATE_APPOINT.getVal());
        bill.set("terminatereason", option.getVariableValue("terminationidea", ""));
    }
}
