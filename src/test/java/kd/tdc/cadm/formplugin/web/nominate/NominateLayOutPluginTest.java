/*
 * Checks that the nominate bill form sets the collapse state of three panels from the isOpen show
 * parameter; each case opens a new bill with the given parameters and reads the collapse state of
 * every panel in PANELS.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.cadm.formplugin.web.HostSupport;

class NominateLayOutPluginTest {
    private static final List<String> PANELS = Arrays.asList("appointdismissflex", "attachmentpanel", "flexpositionbrew");

    /**
     * A fresh bill is opened per call, so no state carries over from earlier calls.
     */
    private static Object[] collapsed(Map<String, Object> params) {
        FormView bill = HostSupport.open(new BillShowParameter(), "cadm_nominatebill", params);
        return PANELS.stream().map(key -> bill.getControlState(key, "collapse")).toArray();
    }

    @Test
    void booleanIsOpenCollapsesOrExpandsTheThreePanelsAndAnythingElseLeavesThem() {
        // Boolean true collapses all three panels, and false expands them.
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(collapsed(singletonMap("isOpen", true))));
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(collapsed(singletonMap("isOpen", false))));
        // A missing key, or the string "true" below, leaves all three states null, meaning
        // collapse was never set; only Boolean values take effect.
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(collapsed(emptyMap())));
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(collapsed(singletonMap("isOpen", "true"))));
    }
}
