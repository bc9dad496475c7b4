package kd.tdc.cadm.opplugin.issue;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;

/**
 * 签发单驳回：待签发的单据驳回至上一活动环节，本环节单据置为未触发，驳回原因取操作参数 textedittitle
 */
public class RejectOp extends AbstractOperationServicePlugIn {

    @Override
    public String validate(DynamicObject bill, OperateOption option) {
        return IssueStatusEnum.TOBE_ISSUE.getNumber().equals(bill.getString("issuestatus")) ? null
                : ResManager.loadKDString("单据{0}不是待签发状态，不能驳回。", "RejectOp_0", "tdc-cadm-opplugin", bill.getString("billno"));
    }

    @Override
    public void execute(DynamicObject bill, OperateOption option) {
        bill.set("issuestatus", IssueStatusEnum.UN_TRIGGER.getNumber());
        bill.set("rejectreason", option.getVariableValue("textedittitle", ""));
    }
}
