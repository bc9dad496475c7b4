// Stand-in for the host platform's operation service: runs an operation of a form's metadata on bills given
// by pk. A pk not in the store is refused; the validators that the operation's plug-in adds check every bill,
// and unless the option isopcancel is "1" the passing bills are deleted (an operation of type delete) or changed
// by the plug-in's beginOperationTransaction and saved. An operation with a permission item fails unless the
// current user holds it.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mvc.form.FormMeta;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Runs only two of the operation plug-in's events, onAddValidators and then
 * beginOperationTransaction, and saves each passing bill on its own, whereas the platform's
 * operation also raises its other plug-in events, such as onPreparePropertys and
 * afterExecuteOperationTransaction, and does its work inside a transaction.
 */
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
        Map<Object, ExtendedDataEntity> bills = new LinkedHashMap<>();
        for (Object pk : pkIds) {
            DynamicObject bill = Store.load(meta.entity(), pk);
            if (bill != null) {
                bills.put(pk, new ExtendedDataEntity(bill));
                result.getBillNos().put(pk, bill.getString("billno"));
            }
        }
        Map<Object, String> errors = new HashMap<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        if (plugin != null) {
            plugin.setOption(option);
            plugin.onAddValidators(validators);
        }
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setContext(bills.values().toArray(new ExtendedDataEntity[0]), option);
            validator.validate();
            validator.getErrorMessages().forEach((bill, error) -> errors.putIfAbsent(bill.getDataEntity().getPkValue(), error));
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (Object pk : pkIds) {
            if (!bills.containsKey(pk)) {
                result.addErrorInfo(pk, "数据不存在。");
            } else if (errors.containsKey(pk)) {
                result.addErrorInfo(pk, errors.get(pk));
            } else if (!validateOnly) {
                passed.add(bills.get(pk).getDataEntity());
                result.getSuccessPkIds().add(pk);
            }
        }
        if (delete) {
            passed.forEach(bill -> Store.delete(meta.entity(), bill.getPkValue()));
        } else if (plugin != null && !passed.isEmpty()) {
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(passed.toArray(new DynamicObject[0])));
            passed.forEach(Store::save);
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
