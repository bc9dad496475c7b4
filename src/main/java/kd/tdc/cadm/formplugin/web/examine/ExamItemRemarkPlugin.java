/*
 * Edits the remarks of one examination plan row's item group in a child form and sends them back
 * to the opening form. Before binding, the remark rows of the parent's examplanentry row at
 * currentRowIndex are copied into the local remarkentryentity grid; after a successful confirm
 * operation the edited grid, the same row index and the group name go back to the parent and the
 * form closes.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class ExamItemRemarkPlugin extends HRDynamicFormBasePlugin {

    private static final String BTN_CONFIRM = "confirm";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initInfoFromParent();
    }

    private void initInfoFromParent() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String itemGroupName = (String) customParams.get("itemgroup");
        getModel().setValue("itemgroup", itemGroupName);
        DynamicObjectCollection entryentity = getModel().getEntryEntity("remarkentryentity");
        DynamicObjectType dynamicObjectType = entryentity.getDynamicObjectType();
        // The parameter must hold an Integer, since the cast unboxes it, and it must be a valid
        // row of the parent's examplanentry, which this form reads directly.
        int currentRowIndex = (int) customParams.get("currentRowIndex");
        DynamicObjectCollection subCollection =  getView().getParentView().getModel().getEntryRowEntity(
                "examplanentry", currentRowIndex).getDynamicObjectCollection("itemremarkentry");
        for (DynamicObject itemRemarkEntry : subCollection) {
            DynamicObject examItem = itemRemarkEntry.getDynamicObject("examitem");
            String remark = itemRemarkEntry.getString("itemremark");
            // New rows are built from the local grid's own type, so the parent's rows are copied
            // into this grid rather than added to it.
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("planexamitem", examItem);
            dynamicObject.set("itemremark", remark);
            entryentity.add(dynamicObject);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Returning data only on success lets a failed confirm keep the form open for further
        // editing.
        if (BTN_CONFIRM.equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object currentRowIndex = customParams.get("currentRowIndex");
            String itemGroupName = (String)customParams.get("itemgroup");
            DynamicObjectCollection entryentity = getModel().getEntryEntity("remarkentryentity");
            Map<String, Object> map = new HashMap<>(3);
            map.put("currentRowIndex", currentRowIndex);
            map.put("itemremarkentry", entryentity);
            map.put("groupname", itemGroupName);
            getView().returnDataToParent(map);
            getView().close();
        }
    }
}
