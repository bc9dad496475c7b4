/*
 * Exercises the appointment release list, its publish print plugin and the scheduled completion
 * task against an in-memory store. fillStore clears the store and saves a user, two code rules, an
 * organisation, two nominations with their old tenures, four release bills in statuses "1" to "3"
 * and a pending workflow task tied to bill 43's instance, then opens the list. Release is split
 * into opening the window with releaseWindow and confirming with release, so a test can change
 * bills between the two steps.
 */
package kd.tdc.cadm.formplugin.web.release;

import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.ActivityData.DAY;
import static kd.tdc.cadm.formplugin.web.ActivityData.bill;
import static kd.tdc.cadm.formplugin.web.ActivityData.lastShown;
import static kd.tdc.cadm.formplugin.web.ActivityData.user;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.NominateData.tenure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.NominateData;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;
import kd.tdc.cadm.formplugin.web.task.release.ToReleaseCompletedTask;

class AppointReleaseListTest {
    private static final long[] ME = {1L};
    /**
     * Release time of bill 43; because it lies in the past, the completion task picks the bill up.
     */
    private final Date yesterday = new Date(System.currentTimeMillis() - DAY);
    private ListView list;

    @BeforeEach
    void fillStore() {
        Store.clear();
        user(1, "刘洋", "U001");
        // Serial 4 with length 4 makes the next batch number FB0005; serial 0 with length 3 makes
        // the first file number WH001.
        save(object("bos_coderule", "entity", "cadm_appointrelease", "prefix", "FB", "length", 4, "serial", 4));
        save(object("bos_coderule", "entity", "cadm_releasebasebill", "prefix", "WH", "length", 3, "serial", 0));
        // Organisation 1 supplies the name in the print title.
        save(object("bos_org", "id", 1L, "name", "华东集团"));
        DynamicObject zhang = person(1, "E001", "张伟");
        zhang.set("gender", named("hbss_sex", 31, "男"));
        DynamicObject appoint = NominateData.bill(11, "1", save(zhang), "1", "B");
        appoint.set("acompany", named("bos_org", 33, "华东公司"));
        appoint.set("positiontype", "1");
        appoint.set("aposition", named("hbpm_position", 902, "财务总监"));
        DynamicObject old = tenure(501, zhang, null, "1", named("hbpm_position", 901, "财务部经理"));
        old.set("company", Store.load("bos_org", 33L));
        appoint.set("dismisstenure", save(old));
        // The appointment and probation dates together produce the probation clause in the print;
        // bill 45 has neither and gets no such clause.
        appoint.set("appointdate", new Date(0));
        appoint.set("prepositivedate", new Date(200L * DAY));
        save(appoint);
        DynamicObject lina = person(2, "E002", "李娜");
        lina.set("gender", named("hbss_sex", 32, "女"));
        // A nomination of type "2" with a job tenure prints as a dismissal-only sentence.
        DynamicObject li = NominateData.bill(12, "2", save(lina), "1", "B");
        DynamicObject job = tenure(502, lina, null, "2", named("hbjm_job", 911, "会计"));
        job.set("company", Store.load("bos_org", 33L));
        li.set("dismisstenure", save(job));
        save(li);
        // Only bill 41 has a signer, whose id the release window receives in paramsMap.
        bill("cadm_appointrelease", 41, appoint, ME, "releasestatus", "1", "signer", Store.load("bos_user", 1L));
        bill("cadm_appointrelease", 42, li, ME, "releasestatus", "2");
        bill("cadm_appointrelease", 43, li, ME, "releasestatus", "3", "releasetime", yesterday, "instanceid", 9001L);
        bill("cadm_appointrelease", 44, li, ME, "releasestatus", "1");
        // Pending workflow task for bill 43's instance, which the completion task approves.
        save(object("wf_task", "instanceid", 9001L, "status", "pending"));
        list = (ListView) HostSupport.open(new FormShowParameter(), "cadm_appointrelease_list", emptyMap());
    }

    /**
     * Selects the bills, runs the release operation and returns the window it showed.
     */
    private FormView releaseWindow(Object... pks) {
        list.select(pks);
        list.invokeOperation("listrelease");
        return lastShown(list);
    }

    /**
     * Sends back the window's own batch and file numbers with a release time one day ahead, then
     * closes the window.
     */
    private static void release(FormView window) {
        Map<String, Object> result = new HashMap<>();
        result.put("releaseBatchId", window.getFormShowParameter().getCustomParam("releaseBatchId"));
        result.put("fileId", window.getFormShowParameter().getCustomParam("fileId"));
        result.put("releasetime", new Date(System.currentTimeMillis() + DAY));
        window.returnDataToParent(result);
        window.close();
    }

    private static String status(long id) {
        return Store.load("cadm_appointrelease", id).getString("releasestatus");
    }

    @Test
    void releaseChecksTheStatusOpensTheWindowWithNumbersAndReleasesWithPermission() {
        // Bill 43 is at "3", so the mixed selection is refused with an error and no window.
        list.select(41L, 43L);
        list.invokeOperation("listrelease");
        assertTrue(list.getShownForms().isEmpty());
        assertTrue(list.getMessages().get(0).startsWith("error: "));

        FormView window = releaseWindow(41L);
        assertEquals(Arrays.asList("FB0005", "WH001", Collections.singletonList("AP-41")), Arrays.asList(
                window.getFormShowParameter().getCustomParam("releaseBatchId"), window.getFormShowParameter().getCustomParam("fileId"),
                window.getFormShowParameter().getCustomParam("releaseIdList")));
        assertEquals(1L, ((Map<?, ?>) window.getFormShowParameter().getCustomParam("paramsMap")).get("signer"));
        // Without the release permission bill 41 stays at "1".
        release(window);
        assertEquals("1", status(41));

        HostSupport.grant("cadm_appointrelease", "release");
        // With permission both bills reach "3"; this window proposes FB0006, one past the FB0005
        // of the earlier window.
        release(releaseWindow(41L, 44L));
        assertEquals(Arrays.asList("3", "3", "FB0006"), Arrays.asList(status(41), status(44),
                Store.load("cadm_appointrelease", 44L).getString("relsbatchnum")));
        assertTrue(list.getMessages().get(list.getMessages().size() - 1).startsWith("success: "));
    }

    @Test
    void billsThatChangedMeanwhileAreReportedOneByOne() {
        HostSupport.grant("cadm_appointrelease", "release");
        // The window opens first and 42 and 44 are set to "0" afterwards, so only the check made
        // at confirm time finds the change.
        FormView window = releaseWindow(41L, 42L, 44L);
        for (long id : new long[] {42, 44}) {
            DynamicObject changed = Store.load("cadm_appointrelease", id);
            changed.set("releasestatus", "0");
            Store.save(changed);
        }
        release(window);

        assertEquals("3", status(41));
        // Each changed bill gets its own error prefixed with its number, while only one
        // operation-log entry is written.
        assertEquals(2, list.getMessages().stream().filter(m -> m.startsWith("error: AP-42:") || m.startsWith("error: AP-44:")).count());
        assertEquals(1, Store.query("bos_oplog").size());
    }

    @Test
    void rejectAndWithdrawTakeTheReasonFromTheirDialogs() {
        // Withdraw returns bill 43 to "2" and stores the dialog's details as withdrawreason;
        // reject on 41 is confirmed without details and still sets "0".
        list.select(43L);
        list.invokeOperation("withdraw");
        FormView dialog = lastShown(list);
        dialog.getModel().setValue("details", "签发日期有误");
        dialog.click("btnok");
        list.select(41L);
        list.invokeOperation("reject");
        lastShown(list).click("btnok");

        assertEquals(Arrays.asList("2", "签发日期有误", "0"), Arrays.asList(status(43),
                Store.load("cadm_appointrelease", 43L).getString("withdrawreason"), status(41)));
    }

    @Test
    void thePublishPrintHasTheTitleOneSentencePerPersonTheProbationWhereItHasDatesAndTheDate() {
        // Same person and old tenure as bill 41 but no appointment or probation dates, so its
        // sentence has no probation clause.
        DynamicObject noProbation = NominateData.bill(13, "1", Store.load("hrpi_person", 1L), "1", "B");
        noProbation.set("acompany", Store.load("bos_org", 33L));
        noProbation.set("aposition", named("hbpm_position", 903, "审计总监"));
        noProbation.set("dismisstenure", Store.load("cadm_tenure", 501L));
        bill("cadm_appointrelease", 45, save(noProbation), ME, "releasestatus", "1");
        PublishPrintPlugin plugin = new PublishPrintPlugin();
        DynamicObject release = Store.load("cadm_appointrelease", 41L);
        // Release time at the epoch is what the print's date line shows.
        release.set("releasetime", new Date(0));
        // Ids 41, 42 and 45 yield one sentence each, in that order, each followed by two line
        // separators.
        plugin.setExtParam(new PrintFormService().createPdfExtParam(release, Arrays.asList(41L, 42L, 45L), "cadm_appointrelease"));
        CustomDataLoadEvent evt = new CustomDataLoadEvent(new CustomDataSource("publish"));
        plugin.loadCustomData(evt);

        String nl = System.lineSeparator();
        assertEquals("关于华东集团的人事任免通知", evt.getCustomDataRows().get(0).get("title").getValue());
        assertEquals("任命张伟，男，为华东公司财务总监，试用期6个月，同时免去其华东公司财务部经理职务," + nl + nl
                + "任命张伟，男，为华东公司审计总监，同时免去其华东公司财务部经理职务," + nl + nl
                + "免去李娜,女,华东公司会计。" + nl + nl, evt.getCustomDataRows().get(0).get("content").getValue());
        assertEquals("1970年1月1日", evt.getCustomDataRows().get(0).get("date").getValue());
    }

    @Test
    void theTaskCompletesDueReleasesAndApprovesTheirWorkflowTasks() {
        // Runs once with the current context; bill 43 is due because its release time was
        // yesterday.
        new ToReleaseCompletedTask().execute(RequestContext.get(), emptyMap());

        DynamicObject done = Store.load("cadm_appointrelease", 43L);
        // The completed bill gets status "4" and the current user 刘洋 as handler; bill 41, which
        // has no release time, stays at "1".
        assertEquals(Arrays.asList("4", "刘洋"), Arrays.asList(done.getString("releasestatus"), done.getString("subhandler.name")));
        assertEquals("approved", Store.query("wf_task").get(0).getString("status"));
        assertEquals("1", status(41));
    }
}
