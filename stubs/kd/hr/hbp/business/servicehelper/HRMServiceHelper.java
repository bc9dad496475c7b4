// Stand-in for the HR base layer's call to a service of another HR app. It answers the HR person service's
// queryEmployeeInfo (app hrpi) from the hrpi_* entities in the store: for each search type asked (001 person
// base, 002 person properties, 004 region, 007 professional titles, 009 education, 013 languages, 015 previous
// work, 018 skills, 025 family; other types give nothing) the result holds, under the entity name, each
// asked person's (PERID) records by person id text. A record holds its plain values, dates as yyyy-MM-dd text,
// and each reference as <field>_id and <field>_name.
package kd.hr.hbp.business.servicehelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class HRMServiceHelper {
    private static final Map<String, String> SEARCH_TYPES = new HashMap<>();

    static {
        String[] pairs = {"001", "hrpi_pernontsprop", "002", "hrpi_pertsprop", "004", "hrpi_perregion", "007",
                "hrpi_perprotitle", "009", "hrpi_pereduexp", "013", "hrpi_languageskills", "015", "hrpi_preworkexp",
                "018", "hrpi_rsmproskl", "025", "hrpi_familymemb"};
        for (int i = 0; i < pairs.length; i += 2) {
            SEARCH_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        if (!"hrpi".equals(appId) || !"queryEmployeeInfo".equals(methodName)) {
            throw new UnsupportedOperationException(appId + " " + serviceName + "." + methodName);
        }
        Map<String, Object> param = (Map<String, Object>) args[0];
        List<String> personIds = (List<String>) param.get("identifyId");
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (String searchType : (List<String>) param.get("searchType")) {
            String entity = SEARCH_TYPES.get(searchType);
            if (entity == null) {
                continue;
            }
            Map<String, Object> byPerson = new HashMap<>();
            for (DynamicObject row : Store.query(entity, new QFilter("person", "in", personIds))) {
                ((List<Map<String, Object>>) byPerson.computeIfAbsent(row.getString("person_id"), id -> new ArrayList<>()))
                        .add(record(row));
            }
            result.put(entity, byPerson);
        }
        return result;
    }

    private static Map<String, Object> record(DynamicObject row) {
        Map<String, Object> record = new HashMap<>();
        for (String field : new ArrayList<>(row.values().keySet())) {
            Object value = row.get(field);
            if (value instanceof DynamicObject) {
                record.put(field + "_id", ((DynamicObject) value).getPkValue());
                record.put(field + "_name", ((DynamicObject) value).getString("name"));
            } else {
                record.put(field, value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value);
            }
        }
        return record;
    }
}
