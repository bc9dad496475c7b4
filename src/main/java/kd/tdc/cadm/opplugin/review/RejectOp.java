package kd.tdc.cadm.opplugin.review;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;

/**
 * 评议单驳回：待评议、评议中的单据可驳回至上一活动环节，本环节单据置为未触发（列表中隐藏），驳回原因取操作参数 textedittitle
 */
public class RejectOp extends AbstractOperationServicePlugIn {

    @Override
    public String validate(DynamicObject bill, OperateOption option) {
        String status = bill.getString("reviewstatus");
        if (ReviewStatusEnum.canReview(status)) {
            return null;
        }
        ReviewStatusEnum statusEnum = ReviewStatusEnum.getEnumByStatus(status);
        return ResManager.loadKDString("单据{0}的评议状态为“{1}”，不能驳回。", "RejectOp_0", "tdc-cadm-opplugin",
                bill.getString("billno"), statusEnum == null ? "" : statusEnum.getName());
    }

    @Override
    public void execute(DynamicObject bill, OperateOption option) {
        bill.set("reviewstatus", ReviewStatusEnum.NOT_TRIGGER.getReviewStatus());
        bill.set("rejectreason", option.getVariableValue("textedittitle", ""));
    }
}
