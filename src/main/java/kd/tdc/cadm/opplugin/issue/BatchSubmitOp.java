package kd.tdc.cadm.opplugin.issue;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;

/**
 * 签发单批量签发：待签发的单据按批量签发弹窗的结果（操作参数 batchIssueParams）签发，同一批取用一个批次号
 */
public class BatchSubmitOp extends AbstractOperationServicePlugIn {
    private String issueBatchNum;

    @Override
    public String validate(DynamicObject bill, OperateOption option) {
        return IssueStatusEnum.TOBE_ISSUE.getNumber().equals(bill.getString("issuestatus")) ? null
                : ResManager.loadKDString("单据{0}不是待签发状态，不能签发。", "BatchSubmitOp_0", "tdc-cadm-opplugin", bill.getString("billno"));
    }

    @Override
    public void execute(DynamicObject bill, OperateOption option) {
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("batchIssueParams", null));
        if (issueBatchNum == null) {
            issueBatchNum = CodeRuleServiceHelper.getNumber("cadm_appointissue", bill, String.valueOf(RequestContext.get().getOrgId()));
        }
        bill.set("issuebatchnum", issueBatchNum);
        bill.set("issueresult", params.get("issueresult"));
        bill.set("issueoptions", params.get("issueoptions"));
        bill.set("issuetime", params.getOrDefault("issuetime", new Date()));
        bill.set("issuehandler", UserServiceHelper.getCurrentUser("name"));
        bill.set("issuestatus", IssueStatusEnum.ISSUED.getNumber());
    }
}
