/*
 * Checks the bill header form, which takes every value from its custom parameters. The bill type
 * name and number are copied as given, the handler becomes the name and number joined by a space,
 * and the handle time loses its seconds. The status name is shown in the control picked by the
 * status type. Blank or missing parameters hide their fields, and a missing handler or time shows
 * "-" instead.
 */
package kd.tdc.cadm.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.cadm.formplugin.web.HostSupport;

class HeadBillInfoEditTest {

    /**
     * Each test builds its own parameter map; nothing is read from the Store.
     */
    private static FormView open(Map<String, Object> params) {
        return HostSupport.open(new FormShowParameter(), "cadm_headbillinfo", params);
    }

    @Test
    void fillsTheHeaderFromItsParametersAndHidesBlankOnes() {
        Map<String, Object> params = new HashMap<>();
        params.put("billtypename", "公示单");
        params.put("billno", "GS-0001");
        // A value of a single space counts as blank, so the orgname control is expected hidden.
        params.put("orgname", " ");
        params.put("statusname", "公示中");
        // UNDERWAY picks the "underway" control, which receives the status name; "completed" and
        // "invalid" must stay hidden.
        params.put("statustype", "UNDERWAY");
        params.put("handlername", "刘洋");
        // Combined with the name into the handler value as "name number", with one space between
        // them.
        params.put("handlernumber", "U007");
        // Only minute precision is kept, so a yyyy-MM-dd HH:mm:ss value comes back as yyyy-MM-dd
        // HH:mm.
        params.put("handletime", "2026-12-01 09:30:00");
        // Boolean.TRUE makes the fastapply control visible, the last entry in the visibility list.
        params.put("isfastapply", Boolean.TRUE);
        FormView header = open(params);

        assertEquals(Arrays.asList("公示单", "GS-0001", "刘洋 U007", "2026-12-01 09:30", "公示中"), Arrays.asList(
                header.getModel().getValue("billtypename"), header.getModel().getValue("billno"), header.getModel().getValue("handler"),
                header.getModel().getValue("handletime"), header.getModel().getValue("underway")));
        // The appointtype control has no parameter at all and, like the blank orgname, must be
        // hidden.
        assertEquals(Arrays.asList(true, true, false, false, true, false, false, true), Arrays.asList(
                header.getControlState("billtypename", "visible"), header.getControlState("billno", "visible"),
                header.getControlState("appointtype", "visible"), header.getControlState("orgname", "visible"),
                header.getControlState("underway", "visible"), header.getControlState("completed", "visible"),
                header.getControlState("invalid", "visible"), header.getControlState("fastapply", "visible")));
    }

    @Test
    void withoutHandlerOrTimeShowsDashesAndAnUnknownStatusTypeNoButton() {
        Map<String, Object> params = new HashMap<>();
        // DRAFT matches none of the three status controls, so all of them stay hidden, and with no
        // handler or time both fields fall back to "-".
        params.put("statustype", "DRAFT");
        FormView header = open(params);

        assertEquals(Arrays.asList("-", "-"), Arrays.asList(header.getModel().getValue("handler"), header.getModel().getValue("handletime")));
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(header.getControlState("underway", "visible"),
                header.getControlState("completed", "visible"), header.getControlState("invalid", "visible")));
    }
}
