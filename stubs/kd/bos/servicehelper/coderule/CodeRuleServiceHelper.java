// Stand-in for the host platform's code-rule service, answering from the store: a rule is a bos_coderule row
// (entity, prefix, length, serial = the last number given out); readNumber previews the next number without
// taking it, getNumber gives it out (the rule keeps it as its last serial); null when the entity has no rule.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class CodeRuleServiceHelper {
    public static String readNumber(String entityNumber, DynamicObject data, String orgId) {
        List<DynamicObject> rules = Store.query("bos_coderule", new QFilter("entity", "=", entityNumber));
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject rule = rules.get(0);
        StringBuilder serial = new StringBuilder(String.valueOf(rule.getLong("serial") + 1));
        while (serial.length() < rule.getInt("length")) {
            serial.insert(0, '0');
        }
        return rule.getString("prefix") + serial;
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        String number = readNumber(entityNumber, data, orgId);
        if (number != null) {
            DynamicObject rule = Store.query("bos_coderule", new QFilter("entity", "=", entityNumber)).get(0);
            rule.set("serial", rule.getLong("serial") + 1);
            Store.save(rule);
        }
        return number;
    }
}
