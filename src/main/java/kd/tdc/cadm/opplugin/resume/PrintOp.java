/*
 * Blocks printing of resumes that lack a gender, a work unit or a position. Only a validator is
 * added, so rows that pass go on to the print operation unchanged.
 */
package kd.tdc.cadm.opplugin.resume;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 干部履历打印：性别、单位、职务未填写的履历信息不完整，不能打印
 */
public class PrintOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Gender only has to be non-null, while work unit and position must be
                    // non-empty strings. The error names the person rather than a bill number.
                    boolean complete = bill.get("gender") != null && HRStringUtils.isNotEmpty(bill.getString("workunit"))
                            && HRStringUtils.isNotEmpty(bill.getString("position"));
                    if (!complete) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("{0}的履历信息不完整。", "PrintOp_0", "tdc-cadm-opplugin", bill.getString("person.name")));
                    }
                }
            }
        });
    }
}
