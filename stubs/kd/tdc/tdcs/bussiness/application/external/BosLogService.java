// Replacement for the sibling module's operation-log writer: each call saves one bos_oplog row in the store
// (user, entity, operation key and name, the message with its parameters filled in, time).
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.Store;

public class BosLogService {
    public static void recordLocalStringOpLogWithOp(IFormView view, String entityNumber, AbstractOperate operate,
            MultiLangEnumBridge message) {
        save(view, entityNumber, operate.getOperateKey(), operate.getOperateKey(), message.loadKDString());
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String entityNumber, String opKey,
            MultiLangEnumBridge opName, MultiLangEnumBridge message) {
        save(view, entityNumber, opKey, opName.loadKDString(), message.loadKDString());
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String entityNumber, String opKey,
            MultiLangEnumBridge opName, MultiLangEnumBridge message, Object x6, Object x7, String... params) {
        save(view, entityNumber, opKey, opName.loadKDString(), message.loadKDString((Object[]) params));
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge message) {
        save(view, null, opKey, opName.loadKDString(), message.loadKDString());
    }

    private static void save(IFormView view, String entityNumber, String opKey, String opName, String message) {
        DynamicObject log = new DynamicObject(new DynamicObjectType("bos_oplog"));
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("entity", entityNumber == null ? view.getEntityId() : entityNumber);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("message", message);
        log.set("time", new Date());
        Store.save(log);
    }
}
