/*
 * Checks the exam history detail form. Opened with an arrangement id as "pkId", it lists that
 * arrangement's coop records, newest start time first, with undated ones last. Each row carries
 * the coop id, the result when shown, the first planned exam item and whether a start time is
 * present. The seeded data shows results for coops with status "2", and for coops with a handler
 * on an arrangement with status "3"; all other coops show no result.
 */
package kd.tdc.cadm.formplugin.web.examine;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.TenureData.daysFromNow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.TenureData;

class ExamHisDetailPluginTest {

    /**
     * Every coop stores the same result "合格", so a blank result in a row comes from the form
     * deciding not to show it; a null handler or start offset leaves that field unset.
     */
    private static void coop(long id, long arrange, String status, Long handler, Integer startDays, long item) {
        DynamicObject coop = object("cadm_examinecoop", "id", id, "examarrrecordid", arrange, "coopstatus", status,
                "coopresult", "合格", "handler", handler == null ? null : Store.load("bos_user", handler),
                "starttime", startDays == null ? null : daysFromNow(startDays));
        // Each coop gets a single exam-item row, which the detail is expected to show as the first
        // planned exam item.
        coop.getDynamicObjectCollection("entryentity").add(object("entryentity", "examitem", Store.load("cadm_examitem", item)));
        save(coop);
    }

    private static List<String> rows(String arrangeId) {
        FormView detail = HostSupport.open(new FormShowParameter(), "cadm_examhisdetail", Collections.singletonMap("pkId", arrangeId));
        // Each row is rendered as "coopId:result:firstItemId:hasStartTime", and a hidden result
        // renders as an empty middle field.
        return detail.getModel().getEntryEntity("entryentity").stream().map(row -> row.getLong("examinecoop.id") + ":"
                + row.getString("coopresult") + ":" + row.getDynamicObjectCollection("planexamitem").get(0).getLong("fbasedataid.id")
                + ":" + (row.getDate("starttime") != null)).collect(Collectors.toList());
    }

    @Test
    void theArrangementsCoopsNewestFirstShowResultsWhenCompletedOrDiscardedWithAHandler() {
        // The coops below load users 1 and 2 and exam items 41 to 43 from the Store, so this fill
        // must come first.
        TenureData.fill();
        save(object("cadm_examarrangehis", "id", 1101L, "status", "3"));
        save(object("cadm_examarrangehis", "id", 1102L, "status", "1"));
        coop(1201, 1101, "2", 1L, -5, 41);
        coop(1202, 1101, "1", null, null, 42);
        coop(1203, 1101, "1", 2L, -2, 43);
        coop(1204, 1102, "1", 2L, -1, 41);
        coop(1205, 1102, "2", 2L, -3, 42);

        // Arrangement 1101 (status "3"): 1203 (two days ago) precedes 1201 (five days ago), and
        // 1202, with no start and no handler, comes last without a result.
        assertEquals(Arrays.asList("1203:合格:43:true", "1201:合格:41:true", "1202::42:false"), rows("1101"));
        // Arrangement 1102 (status "1"): only 1205, with coop status "2", shows its result; 1204
        // has a handler but no result.
        assertEquals(Arrays.asList("1204::41:true", "1205:合格:42:true"), rows("1102"));
    }
}
