/*
 * Checks the approval form exported from the nomination and dismissal lists. Before all tests it
 * seeds one person's HR records and two bills for that person, exports each bill through its
 * list's "exportappoint" operation, and parses the downloaded files with DOM. The exporting user
 * comes from the system property "host.userId", which is set only around the exports. The second
 * test exports a sparse person to check the fallbacks for missing titles and an undated
 * assessment.
 */
package kd.tdc.cadm.formplugin.web.formservice.appointedit;

import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.bill;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.NominateData.tenure;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;

/** The approval form (.lrmx) exported from the nomination and dismissal lists, filled from the person's HR data. */
class AppointEditorUtilTest {
    /**
     * Parsed once before all tests and shared; the tests only read these documents.
     */
    private static Document appointForm;
    private static Document dismissForm;

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @BeforeAll
    static void export() throws Exception {
        Store.clear();
        // The exporting user is taken from this property, so user 7's name is expected as the form
        // filler.
        System.setProperty("host.userId", "7");
        save(object("bos_user", "id", 7L, "name", "干部处刘洋"));
        DynamicObject person = person(1, "E001", "张伟");
        for (String field : new String[] {"gender:hbss_sex:31:男", "folk:hbss_folk:32:汉族", "company:bos_org:33:华东公司",
                "healthstatus:hbss_health:34:健康"}) {
            // Each spec is "field:entity:id:name", split into four parts; no part may contain a
            // colon.
            String[] p = field.split(":");
            person.set(p[0], named(p[1], Long.parseLong(p[2]), p[3]));
        }
        // Dates export as yyyyMM, so this birthday appears as "198503" and the start of service as
        // "200707".
        person.set("birthday", day("1985-03-15"));
        person.set("beginservicedate", day("2007-07-01"));
        save(person);
        DynamicObject employee = save(object("hrpi_employee", "id", 101L, "person", person));
        save(object("hrpi_percre", "person", 1L, "credentialstype", named("hbss_credentialstype", 1010, "身份证"), "number", "310101198503150011"));
        // This professional title is marked ishigh and is expected as the professional title
        // element.
        save(object("hrpi_perprotitle", "person", 1L, "ishigh", true, "professional", named("hbss_protitle", 41, "高级会计师")));
        save(object("hrpi_empjobrel", "employee", 101L, "jobclass", named("hbjm_jobclass", 42, "财务管理")));
        save(object("hrpi_perregion", "person", 1L, "nativeplace", "浙江杭州", "birthplace", "上海", "party", named("hbss_party", 1010, "中共党员"),
                "joinpartydate", day("2006-06-01")));
        // This record is flagged as the highest degree and supplies both the full-time education
        // text (school, college department, major) and the first resume line.
        save(object("hrpi_pereduexp", "person", 1L, "graduateschool", named("hbss_school", 43, "复旦大学"), "major", named("hbss_major", 44, "会计学"),
                "education", named("hbss_education", 45, "大学"), "degree", named("hbss_degree", 46, "学士"), "collegedepartment", "管理学院",
                "edunature", named("hbss_edunature", 1010, "全日制"), "ishighestdegree", true, "admissiondate", day("2003-09-01"),
                "gradutiondate", day("2007-07-01")));
        // This earlier, ended record becomes the second resume line, showing the company only
        // because it has no position.
        save(object("hrpi_empposorgrel", "person", 1L, "startdate", day("2007-07-15"), "enddate", day("2015-12-31"), "isprimary", false,
                "company", named("bos_org", 47, "华东公司")));
        // The current primary record has no end date: its resume line leaves the end blank, and it
        // also supplies the current post as "company position".
        save(object("hrpi_empposorgrel", "person", 1L, "startdate", day("2016-01-01"), "isprimary", true, "company", named("bos_org", 33, "华东公司"),
                "apositiontype", "1", "position", named("hbpm_position", 901, "财务部经理")));
        // Exported as yyyyMM, then type, then content, with a line separator after each record.
        save(object("hrpi_perrprecord", "person", 1L, "rewarddate", day("2019-05-20"), "type", "嘉奖", "content", "年度先进"));
        save(object("hrpi_familymemb", "person", 1L, "familymembship", "配偶", "name", "陈静", "workunit", "某中学教师"));
        // The scores are "9" + the year's last digit + ".50", so 2021 gives "91.50"; only the 2022
        // and 2023 lines are expected, with scores trimmed to "92.5" and "93.5".
        for (String year : new String[] {"2021", "2022", "2023"}) {
            save(object("tdcs_performance", "employee", 101L, "check_startdate", day(year + "-01-01"), "score", "9" + year.charAt(3) + ".50",
                    "level", "优秀", "rangetype", "40"));
        }
        DynamicObject appoint = bill(11, "1", person, "1", "A");
        appoint.set("employee", employee);
        appoint.set("positiontype", "1");
        // The bill's proposed company and position become the proposed-post element, joined by a
        // space.
        appoint.set("acompany", named("bos_org", 48, "集团总部"));
        appoint.set("aposition", named("hbpm_position", 902, "财务总监"));
        // The tenure is linked to the bill as the dismissed tenure, so its company and position
        // fill the post-to-be-removed element.
        DynamicObject tenure = tenure(501, person, employee, "1", named("hbpm_position", 901, "财务部经理"));
        tenure.set("company", Store.load("bos_org", 33L));
        appoint.set("dismisstenure", save(tenure));
        appoint.set("appointreason", "工作需要");
        save(appoint);
        // The dismissal bill sets no proposed company or position, so its proposed-post element is
        // expected to be an empty string.
        DynamicObject dismiss = bill(21, "2", person, "1", "A");
        dismiss.set("employee", employee);
        dismiss.set("dismisstenure", Store.load("cadm_tenure", 501L));
        dismiss.set("appointreason", "到龄退出");
        save(dismiss);
        appointForm = exported("cadm_nominatebill_list", 11L);
        dismissForm = exported("cadm_dismissbill_list", 21L);
        // Cleared after the exports so the property does not leak into other test classes.
        System.clearProperty("host.userId");
    }

    private static Document exported(String listId, long billId) throws Exception {
        // A fresh list view is opened per export, and only the given bill is selected.
        ListView list = (ListView) HostSupport.open(new FormShowParameter(), listId, emptyMap());
        list.select(billId);
        list.invokeOperation("exportappoint");
        // The first download entry is a URI string pointing to the written file.
        byte[] xml = Files.readAllBytes(Paths.get(URI.create(list.getDownloads().get(0))));
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** The root's own element of that name (the export writes elements in no fixed order), else the first anywhere. */
    private static String element(Document form, String name) {
        // Only the root's direct children are scanned here, so a nested element of the same name,
        // such as a family member's XingMing, cannot be matched first.
        for (Node child = form.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
            if (name.equals(child.getNodeName())) {
                return child.getTextContent();
            }
        }
        // Reached only when the root has no such child, so the fallback gets only nested elements,
        // in document order.
        return element(form, name, 0);
    }

    /** The index-th element of that name, the root's own ones first (the order of the getters is not fixed). */
    private static String element(Document form, String name, int index) {
        NodeList nodes = form.getElementsByTagName(name);
        List<Node> sorted = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Root-level nodes are inserted at the front and nested ones appended, so root nodes
            // A, C and nested node B give [C, A, B], with the root nodes in reverse order.
            sorted.add(nodes.item(i).getParentNode() == form.getDocumentElement() ? 0 : sorted.size(), nodes.item(i));
        }
        return sorted.get(index).getTextContent();
    }

    /** The first element of that name among the parent's own children; the getters' element order is not fixed. */
    private static String element(Element parent, String name) {
        Node node = parent.getFirstChild();
        // Scans only the parent's direct children and returns null when none matches.
        while (node != null && !name.equals(node.getNodeName())) {
            node = node.getNextSibling();
        }
        return node == null ? null : node.getTextContent();
    }

    @Test
    void theFormIsFilledFromThePersonsHrDataAndTheProposedAndDismissedPostsFromTheBill() {
        // XingMing also appears inside family Items, so the root element is searched directly.
        assertEquals("张伟", element(appointForm.getDocumentElement(), "XingMing"));
        assertEquals("男", element(appointForm, "XingBie"));
        assertEquals("198503", element(appointForm, "ChuShengNianYue"));
        assertEquals("200707", element(appointForm, "CanJiaGongZuoShiJian"));
        assertEquals("310101198503150011", element(appointForm, "ShenFenZheng"));
        assertEquals("高级会计师", element(appointForm, "ZhuanYeJiShuZhiWu"));
        assertEquals("财务管理", element(appointForm, "ShuXiZhuanYeYouHeZhuanChang"));
        assertEquals("200606", element(appointForm, "RuDangShiJian"));
        assertEquals("干部处刘洋", element(appointForm, "TianBiaoRen"));
        String nl = System.lineSeparator();
        assertEquals("复旦大学管理学院会计学", element(appointForm, "QuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi"));
        assertEquals("2003.09--2007.07  复旦大学会计学" + nl + "2007.07--2015.12  华东公司" + nl
                + "2016.01--         华东公司财务部经理" + nl, element(appointForm, "JianLi"));
        assertEquals("华东公司 财务部经理", element(appointForm, "XianRenZhiWu"));
        assertEquals("201905嘉奖年度先进" + nl, element(appointForm, "JiangChengQingKuang"));
        assertEquals("2022年度的绩效考核分数为92.5分，等级为优秀。" + nl + "2023年度的绩效考核分数为93.5分，等级为优秀。" + nl,
                element(appointForm, "NianDuKaoHeJieGuo"));
        // The family member's name is read from the first Item's XingMing, because the root also
        // has a XingMing.
        assertEquals("配偶 陈静 某中学教师", element(appointForm, "ChengWei") + " " + ((Element) appointForm.getElementsByTagName("Item").item(0)).getElementsByTagName("XingMing").item(0).getTextContent()
                + " " + element(appointForm, "GongZuoDanWeiJiZhiWu"));
        assertEquals("集团总部 财务总监", element(appointForm, "NiRenZhiWu"));
        assertEquals("华东公司 财务部经理", element(appointForm, "NiMianZhiWu"));
        assertEquals("工作需要", element(appointForm, "RenMianLiYou"));
        // Without a proposed post the element must still exist and hold an empty string.
        assertEquals("", element(dismissForm, "NiRenZhiWu"));
        assertEquals("华东公司 财务部经理", element(dismissForm, "NiMianZhiWu"));
        assertEquals("到龄退出", element(dismissForm, "RenMianLiYou"));
    }

    @Test
    void withoutTitlesTheJobClassIsStillFilledAndAnUndatedAssessmentCountsAsTheOldest() throws Exception {
        DynamicObject person = person(2, "E002", "李娜");
        DynamicObject employee = save(object("hrpi_employee", "id", 102L, "person", person));
        save(object("hrpi_empjobrel", "employee", 102L, "jobclass", named("hbjm_jobclass", 49, "审计")));
        // Only this record carries a check start date; the next one has none.
        save(object("tdcs_performance", "employee", 102L, "check_startdate", day("2022-01-01"), "score", "88", "level", "良好", "rangetype", "40"));
        save(object("tdcs_performance", "employee", 102L, "score", "80", "level", "合格", "rangetype", "40"));
        DynamicObject appoint = bill(12, "1", person, "1", "A");
        appoint.set("employee", employee);
        save(appoint);
        // The property is set only around this export, as in the setup before all tests.
        System.setProperty("host.userId", "7");
        Document form = exported("cadm_nominatebill_list", 12L);
        System.clearProperty("host.userId");
        String nl = System.lineSeparator();
        // The job class still fills even without any title, and the undated record comes first
        // with no year before "年度", its score "80" shown as is.
        assertEquals(Arrays.asList("审计", "年度的绩效考核分数为80分，等级为合格。" + nl + "2022年度的绩效考核分数为88分，等级为良好。" + nl),
                Arrays.asList(element(form, "ShuXiZhuanYeYouHeZhuanChang"), element(form, "NianDuKaoHeJieGuo")));
    }
}
