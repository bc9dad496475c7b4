/*
 * Issues appointment issue bills as one batch. The validator admits only bills that are waiting to
 * be issued. The transaction then deserialises the dialog parameters once and draws one batch
 * number. It writes the same result, options, time and batch number onto every bill, together with
 * the current user and the issued status.
 */
package kd.tdc.cadm.opplugin.issue;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;

/**
 * 签发单批量签发：待签发的单据按批量签发弹窗的结果（操作参数 batchIssueParams）签发，同一批取用一个批次号
 */
public class BatchSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Bills in any other status are reported by bill number and held back from the
                    // transaction.
                    if (!IssueStatusEnum.TOBE_ISSUE.getNumber().equals(bill.getString("issuestatus"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据{0}不是待签发状态，不能签发。", "BatchSubmitOp_0", "tdc-cadm-opplugin", bill.getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The option is a Base64 string decoded into a map once for the whole batch; issueresult
        // and issueoptions are read from it for every bill.
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(getOption().getVariableValue("batchIssueParams", null));
        // The number comes from the cadm_appointissue code rule, evaluated against the first bill
        // and the current org. It is drawn once, so all bills share it.
        String issueBatchNum = CodeRuleServiceHelper.getNumber("cadm_appointissue", e.getDataEntities()[0], String.valueOf(RequestContext.get().getOrgId()));
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("issuebatchnum", issueBatchNum);
            bill.set("issueresult", params.get("issueresult"));
            bill.set("issueoptions", params.get("issueoptions"));
            // getOrDefault falls back to the current time only when the key is absent; a key
            // mapped to null keeps null.
            bill.set("issuetime", params.getOrDefault("issuetime", new Date()));
            // Stores the current user record, loaded with its name property.
            bill.set("issuehandler", UserServiceHelper.getCurrentUser("name"));
            bill.set("issuestatus", IssueStatusEnum.ISSUED.getNumber());
        }
    }
}
