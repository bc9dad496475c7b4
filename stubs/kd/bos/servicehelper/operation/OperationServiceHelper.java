// Stand-in for the host platform's operation service: runs an operation of a form's metadata on bills given
// by pk. A pk not in the store is refused; the operation's plug-in validates each bill, and unless the option
// isopcancel is "1" the passing bills are deleted (an operation of type delete) or changed by the plug-in and
// saved. An operation with a permission item fails unless the current user holds it.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.mvc.form.FormMeta;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pkIds, OperateOption option) {
        FormMeta meta = FormMeta.of(entityName);
        Map<String, String> op = meta.op(operateKey);
        OperationResult result = new OperationResult();
        String permItem = op.get("perm");
        if (permItem != null && !PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), meta.app, meta.entity(), permItem)) {
            result.setSuccess(false);
            result.setMessage("没有该操作的权限。");
            return result;
        }
        AbstractOperationServicePlugIn plugin = plugin(op.get("plugin"));
        boolean delete = "delete".equals(op.getOrDefault("type", operateKey));
        boolean validateOnly = "1".equals(option == null ? null : option.getVariableValue("isopcancel", null));
        for (Object pk : pkIds) {
            DynamicObject bill = Store.load(meta.entity(), pk);
            if (bill == null) {
                result.addErrorInfo(pk, "数据不存在。");
                continue;
            }
            result.getBillNos().put(pk, bill.getString("billno"));
            String error = plugin == null ? null : plugin.validate(bill, option);
            if (error != null) {
                result.addErrorInfo(pk, error);
            } else if (!validateOnly) {
                if (delete) {
                    Store.delete(meta.entity(), pk);
                } else if (plugin != null) {
                    plugin.execute(bill, option);
                    Store.save(bill);
                }
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }

    private static AbstractOperationServicePlugIn plugin(String name) {
        try {
            return name == null ? null : (AbstractOperationServicePlugIn) Class.forName(name).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plug-in " + name, e);
        }
    }
}
