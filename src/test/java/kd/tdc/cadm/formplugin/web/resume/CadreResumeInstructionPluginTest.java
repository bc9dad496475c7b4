/*
 * Checks that the resume instruction form fills its anchor control with eight section links, with
 * the keys in order and each mapped to its title.
 */
package kd.tdc.cadm.formplugin.web.resume;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.cadm.formplugin.web.HostSupport;

class CadreResumeInstructionPluginTest {

    @Test
    void theAnchorControlGetsTheEightSectionLinksInOrder() {
        // The form is opened twice and only the second view is checked, so a repeated open must
        // still yield exactly the eight items.
        HostSupport.open(new FormShowParameter(), "cadm_resumeinstruction", Collections.emptyMap());
        FormView instruction = HostSupport.open(new FormShowParameter(), "cadm_resumeinstruction", Collections.emptyMap());
        Map<?, ?> items = (Map<?, ?>) instruction.getControlState("anchorcontrolap", "items");
        assertEquals(Arrays.asList("baseinfo", "personinfo", "learninfo", "workinfo", "enterparty", "familyinfo", "socialinfo", "otherinfo"),
                Arrays.asList(items.keySet().toArray()));
        assertEquals("当选会议、党派代表/委员情况", items.get("enterparty"));
    }
}
