/*
 * Operation plugin for an examine bill. The validator rejects bills whose examstatus is neither
 * TO_BE_EXAMINE nor IN_EXAMINE. The transaction step then loads the plan named by the examplan
 * variable, rebuilds the interviewee entry from the interviewee variable and sets the status to
 * IN_EXAMINE. setInterviewees is public and static and takes the bill and the option directly, so
 * it does not depend on the plugin's state.
 */
package kd.tdc.cadm.opplugin.examine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;

/**
 * 开展考核：待启动或考核中的考核单保存所选考核方案（操作参数 examplan，方案的 sourcevid）与各考核项目组的被访谈人
 * （操作参数 interviewee），考核单为考核中
 */
public class SaveStartExamOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    String status = bill.getString("examstatus");
                    // IN_EXAMINE is also accepted, so running this on a bill already in review
                    // replaces its plan and interviewees.
                    if (!(ExamineStatusEnum.TO_BE_EXAMINE.getNumber().equals(status) || ExamineStatusEnum.IN_EXAMINE.getNumber().equals(status))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("操作失败。仅可操作考核状态为“待启动/考核中”的数据。", "SaveStartExamOp_0", "tdc-cadm-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // The examplan variable must be set: Long.valueOf of a null string throws
            // NumberFormatException. The plan is queried again for each bill.
            bill.set("examplan", new HRBaseServiceHelper("cadm_examplan").queryOne("id", Long.valueOf(getOption().getVariableValue("examplan", null))));
            setInterviewees(bill, getOption());
            // The status is set after the plan and interviewees, so all three changes are made on
            // the same bill object in one pass.
            bill.set("examstatus", ExamineStatusEnum.IN_EXAMINE.getNumber());
        }
    }

    /**
     * 单据的被访谈人分录（项目组名称、被访谈人）改为操作参数 interviewee 中各项目组的被访谈人；返回该参数
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Long>> setInterviewees(DynamicObject bill, OperateOption option) {
        // The variable must hold a Base64-serialized Map<String, List<Long>> keyed by group name.
        Map<String, List<Long>> intervieweeMap = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(
                option.getVariableValue("interviewee", null));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("intervieweeentry");
        // Existing rows are cleared first, so the entry holds only the passed groups; an empty map
        // leaves it empty.
        rows.clear();
        // Adds one row for each person in each group; for example, {g1=[1,2], g2=[3]} yields three
        // rows.
        intervieweeMap.forEach((itemGroupName, personIds) -> personIds.forEach(personId -> {
            DynamicObject row = rows.addNew();
            row.set("itemgroupname", itemGroupName);
            row.set("interviewee", personId);
        }));
        // Returns the decoded map itself rather than a copy.
        return intervieweeMap;
    }
}
