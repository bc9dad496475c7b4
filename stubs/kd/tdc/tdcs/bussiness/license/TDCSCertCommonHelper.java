// Replacement for the sibling module's licence check. It stands in for a licence server and always refuses:
// no person holds a certificate (noCertPersonIds lists them all).
package kd.tdc.tdcs.bussiness.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TDCSCertCommonHelper {
    public static Map<String, Object> verifyCertByPersonId(String certCode, String entityNumber, List<Long> personIds) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("noCertPersonIds", new ArrayList<>(personIds));
        return result;
    }
}
