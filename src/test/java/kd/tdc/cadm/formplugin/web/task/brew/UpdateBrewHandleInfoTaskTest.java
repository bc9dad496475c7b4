/*
 * Runs UpdateBrewHandleInfoTask over two brew bills and checks which candidate rows receive a
 * handler and a handle time. Nominations are saved for two people with creators and creation
 * times. Bill 31 holds both people and bill 32 holds one, and the two bills differ in their second
 * argument. After execute, each row's handler name and handle time in milliseconds are collected
 * in bill and row order.
 */
package kd.tdc.cadm.formplugin.web.task.brew;

import static java.util.Arrays.asList;
import static kd.tdc.cadm.formplugin.web.BrewData.bill;
import static kd.tdc.cadm.formplugin.web.BrewData.employee;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

class UpdateBrewHandleInfoTaskTest {

    @Test
    void candidatesOfFinishedBrewsTakeTheHandlerAndTimeOfTheirLatestNominationFromThatBrew() {
        Store.clear();
        DynamicObject zhang = employee(1, "张伟", 45, null, null);
        DynamicObject li = employee(2, "李娜", 38, null, null);
        DynamicObject first = named("bos_user", 7, "组织部甲");
        DynamicObject second = named("bos_user", 8, "组织部乙");
        save(object("cadm_nominatebill", "id", 11L, "applykind", "1", "person", zhang.get("person"), "brewbill", 31L, "creator", first, "createtime", new Date(1000)));
        // Nomination 12 is newer (time 2000) but points at brew 30. Zhang's row in brew 31 must
        // therefore take nomination 11 from that brew: 组织部甲 at 1000.
        save(object("cadm_nominatebill", "id", 12L, "applykind", "1", "person", zhang.get("person"), "brewbill", 30L, "creator", second, "createtime", new Date(2000)));
        // Li's nomination is linked to brew 31 but has applykind "2", and Li's row stays empty.
        save(object("cadm_nominatebill", "id", 13L, "applykind", "2", "person", li.get("person"), "brewbill", 31L, "creator", first, "createtime", new Date(3000)));
        bill(31, "2", "1", null, new Object[] {zhang, "1"}, new Object[] {li, "1"});
        // Bill 32 differs from bill 31 only in its second argument, and its row gets no handler
        // even though Zhang has nominations.
        bill(32, "1", "1", null, new Object[] {zhang, "1"});

        new UpdateBrewHandleInfoTask().execute(RequestContext.get(), new HashMap<>());

        List<Object> handled = new ArrayList<>();
        for (long billId : new long[] {31, 32}) {
            for (DynamicObject row : Store.load("cadm_brewbill", billId).getDynamicObjectCollection("entryentity")) {
                handled.add(row.getString("nomhandler.name") + "@" + (row.getDate("handletime") == null ? null : row.getDate("handletime").getTime()));
            }
        }
        assertEquals(asList("组织部甲@1000", "null@null", "null@null"), handled);
    }
}
