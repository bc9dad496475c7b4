/*
 * Guards deletion of nomination bills with a validator only. No transaction step is added, so the
 * class just decides which rows may go on to be deleted.
 */
package kd.tdc.cadm.opplugin.nominate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 任免业务单删除：只有暂存（A）的单据可删除
 */
public class DeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Only the exact status "A" passes. Any other value, null included, gets the
                    // error, which names the bill number.
                    if (!"A".equals(bill.getString("nominatestatus"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据{0}已提交，不能删除。", "DeleteOp_0", "tdc-cadm-opplugin", bill.getString("billno")));
                    }
                }
            }
        });
    }
}
