/*
 * Shows the cadm_brewmatchdetail form as a child of a new brew bill through HostSupport.showChild,
 * so its close callback reaches the Recorder. The parameters carry the employee, position type 3,
 * the standard position and the match items as a Base64-serialized list. The test edits one
 * result, clicks OK, and decodes what the parent received.
 */
package kd.tdc.cadm.formplugin.web.brew;

import static java.util.Arrays.asList;
import static kd.tdc.cadm.formplugin.web.BrewData.employee;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.HostSupport.Recorder;

/** The match detail of a candidate on a standard position: rows from the match data, returned on OK. */
class BrewMatchDetailPluginTest {

    @Test
    void theDetailShowsOneRowPerItemAndReturnsTheResultsOnOk() {
        Store.clear();
        employee(1, "张伟", 45, null, null);
        named("hbpm_stdposition", 921, "审计主管");
        List<BrewMatchBo> matchData = new ArrayList<>();
        // The items are built in reverse order, 6 down to 1. Item "1" gets "30" and every other
        // item "10". The form lists them as items 1-6 under their labels.
        for (String item : new String[] {"6", "5", "4", "3", "2", "1"}) {
            BrewMatchBo bo = new BrewMatchBo();
            bo.setMatchItemNumber(item);
            bo.setMatchResult("1".equals(item) ? "30" : "10");
            bo.setPersonInfo(new LocaleString("现状" + item));
            matchData.add(bo);
        }
        Map<String, Object> params = new HashMap<>();
        // Values are passed as strings: employee 101, position type "3", standard position 921.
        params.put("candcardemployee", "101");
        params.put("positiontype", "3");
        params.put("brewObject", "921");
        params.put("matchdata", SerializationUtils.serializeToBase64(matchData));
        // showChild sets the parent view on the recorder and registers it as the close callback.
        Recorder parent = new Recorder();
        FormView detail = HostSupport.showChild(HostSupport.open(new BillShowParameter(), "cadm_brewbill", new HashMap<>()), parent,
                "cadm_brewmatchdetail", params);

        // With position type 3 the caption names the standard-position requirement, and
        // personposition_id is 0.
        assertEquals(asList("审计主管", "张伟", 0L, "酝酿标准岗位要求"), asList(detail.getModel().getDataEntity().getString("brewstandardposition.name"),
                detail.getModel().getDataEntity().getString("person.name"), detail.getModel().getDataEntity().getLong("personposition_id"),
                detail.getControlState("positioninfo", "caption")));
        List<Object> items = detail.getModel().getEntryEntity("matchentry").stream().map(row -> row.get("matchitem")).collect(Collectors.toList());
        assertEquals(asList("学历", "年龄", "知识", "技能", "能力", "经验"), items);
        // Row 0 is item "1", changed from "30" to "20".
        detail.getModel().setValue("matchresult", "20", 0);
        detail.click("btnok");

        assertTrue(detail.isClosed());
        // The return data is a Base64 string of a map keyed by employee id 101. Its list runs from
        // item 1 to 6 and includes the edit.
        Map<Long, List<BrewMatchBo>> returned = (Map<Long, List<BrewMatchBo>>) SerializationUtils.deSerializeFromBase64(
                (String) parent.closed.get(0).getReturnData());
        assertEquals(asList("1=20", "2=10", "3=10", "4=10", "5=10", "6=10"), returned.get(101L).stream()
                .map(bo -> bo.getMatchItemNumber() + "=" + bo.getMatchResult()).collect(Collectors.toList()));
    }
}
