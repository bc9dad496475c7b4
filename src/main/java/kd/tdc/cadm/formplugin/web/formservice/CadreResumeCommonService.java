/*
 * Shared helpers for the cadre resume pages and for filling a resume from personnel master data.
 * The page helpers set anchors, open modal forms, check print and update permissions, and block
 * operations when data rights are cancelled. They also drive the comparison popup:
 * createOriginalEntry copies the parent resume's entry into the left grid and stores the field
 * list under coverfields in the page cache. After the user confirms through entryCoverDoBefore,
 * coverCallBack reads that list and copies the right grid back over the parent entry. The data
 * helpers take query results as maps keyed by field name, group them by person id, and turn them
 * into resume values or entry rows through fillEntry, text and toDate.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AnchorControl;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.cadm.common.enums.PositionTypeEnum;
import kd.tdc.cadm.formplugin.web.resume.CadreResumePrintWindowPlugin;

/**
 * @description:干部履历表单公共服务：履历页面（填写说明、打印、新旧数据对比弹窗、提示框）的处理，
 * 人员主数据（hrpi）结果的整理，以及初始化任务写入履历的各项信息
 */
public class CadreResumeCommonService {
    /**
     * The resource project for ResManager strings, and the resume entity that the permission
     * checks run against.
     */
    private static final String PROJECT = "tdc-cadm-formplugin";
    private static final String RESUME = "cadm_resume";
    /**
     * 干部履历的修改、打印权限项
     */
    private static final String UPDATE_PERM = "4715a0df000000ac";
    private static final String PRINT_PERM = "print";
    /**
     * 家庭成员关系“配偶”，教育性质“全日制”“在职”
     */
    private static final String SPOUSE = "1010";
    private static final String FULL_TIME = "1010";
    private static final String IN_SERVICE = "1020";
    /**
     * 结束日期为该年份时表示至今
     */
    private static final String TO_NOW_YEAR = "2999";
    /**
     * The pattern toDate uses to parse text dates; its regex checks this shape before parsing.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    /**
     * 新旧数据对比弹窗覆盖的履历分录，及弹窗在页面缓存中记下的分录字段
     */
    private static final Map<String, String> POPUP_ENTRY = ImmutableMap.of("cadm_resumefamily", "familyentryentity",
            "cadm_resumelearn", "learnentryentity", "cadm_resumework", "workentryentity");
    private static final String COVER_FIELDS = "coverfields";
    /**
     * 提示框：履历字段取自的人员信息（查询类型、实体），字段名相同
     */
    private static final Map<String, String[]> TIPS_SOURCE = new HashMap<>();

    static {
        // Each field maps to a pair: the search type and the entity number. getNewData passes the
        // first to queryEmployeeInfo and the second to getTargetResult. A field not listed here
        // finds no record and shows "-".
        for (String field : new String[]{"gender", "folk", "formername", "birthday"}) {
            TIPS_SOURCE.put(field, new String[]{"001", "hrpi_pernontsprop"});
        }
        for (String field : new String[]{"marriagestatus", "healthstatus"}) {
            TIPS_SOURCE.put(field, new String[]{"002", "hrpi_pertsprop"});
        }
        for (String field : new String[]{"nativeplace", "birthplace", "politicalstatus"}) {
            TIPS_SOURCE.put(field, new String[]{"004", "hrpi_perregion"});
        }
    }

    /**
     * 锚点控件按顺序设置锚点（目标标识 -> 标题）
     */
    public void setAnchorItems(Map<String, String> anchorMap, IFormView view, String anchorControlKey) {
        AnchorControl anchorControl = view.getControl(anchorControlKey);
        // Items are added in the map's iteration order, so a caller that needs a fixed sequence
        // passes an ordered map.
        anchorMap.forEach(anchorControl::addItem);
    }

    /**
     * 以弹窗打开的表单参数
     */
    public FormShowParameter showForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    public boolean windowPrintPer(IFormView view) {
        return hasPermission(view, PRINT_PERM,
                ResManager.loadKDString("没有干部履历的打印权限。", "CadreResumeCommonService_0", PROJECT));
    }

    public boolean windowUpdatePer(IFormView view) {
        return hasPermission(view, UPDATE_PERM,
                ResManager.loadKDString("没有干部履历的修改权限。", "CadreResumeCommonService_1", PROJECT));
    }

    private boolean hasPermission(IFormView view, String permItem, String noPermission) {
        // Checks the current user against the resume entity in the cadm app. On failure the error
        // notification is shown here as a side effect, so callers only need to stop when false is
        // returned.
        boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cadm",
                RESUME, permItem);
        if (!hasPermission) {
            view.showErrorNotification(noPermission);
        }
        return hasPermission;
    }

    /**
     * 父页面（履历）可编辑时显示该控件，查看状态时隐藏
     */
    public void parentViewStatusVisible(IFormView view, String controlKey) {
        IFormView parentView = view.getParentView();
        // A view with no parent hides the control, the same as a parent in view status.
        view.setVisible(parentView != null && parentView.getFormShowParameter().getStatus() != OperationStatus.VIEW, controlKey);
    }

    /**
     * 本页面或其上级页面的数据权限已取消时提示并拦截操作，返回 true
     */
    public boolean dataRuleValidate(IFormView view, BeforeDoOperationEventArgs args) {
        // Walks from this view up through every parent, and the first view with cancelled data
        // rights ends the walk. The confirm box is shown on the starting view, with the print
        // window plugin's class name as its callback id.
        for (IFormView current = view; current != null; current = current.getParentView()) {
            if (current.getFormShowParameter().isCancelDataRight()) {
                view.showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作。", "CadreResumeCommonService_2", PROJECT),
                        MessageBoxOptions.OK, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CadreResumePrintWindowPlugin.class.getSimpleName()));
                // args may be null when this is called outside an operation; then the message is
                // shown and true is still returned.
                if (args != null) {
                    args.setCancel(true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 覆盖类操作先确认：拦截该操作，确认框以覆盖操作标识回调
     */
    public void entryCoverDoBefore(IFormView view, BeforeDoOperationEventArgs args, String coverOperateKey, AbstractFormPlugin plugin) {
        // Other operations pass through unchanged. The cover operation is cancelled, and its own
        // key becomes the callback id that coverCallBack compares with coverKey.
        if (!coverOperateKey.equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        args.setCancel(true);
        view.showConfirm(ResManager.loadKDString("将用最新数据覆盖履历中的数据，是否继续？", "CadreResumeCommonService_3", PROJECT),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(coverOperateKey));
    }

    /**
     * 确认覆盖后，用右侧新数据分录覆盖父页面（履历）对应的分录
     */
    public void coverCallBack(IFormView view, MessageBoxClosedEvent evt, String coverKey) {
        // Runs only for the matching callback id and a Yes result; any other answer leaves the
        // resume untouched.
        if (!coverKey.equals(evt.getCallBackId()) || evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        IFormView resumeView = view.getParentView();
        // The popup's form id selects the parent entry through POPUP_ENTRY; for example,
        // cadm_resumework maps to workentryentity.
        String entryKey = POPUP_ENTRY.get(view.getFormShowParameter().getFormId());
        // Depends on createOriginalEntry having stored coverfields in this page's cache. The same
        // order sets both the setter's columns and each row's values.
        List<String> fields = Arrays.asList(view.getPageCache().get(COVER_FIELDS).split(","));
        AbstractFormDataModel resumeModel = (AbstractFormDataModel) resumeView.getModel();
        TableValueSetter setter = beginCreateEntry(resumeModel, fields, entryKey);
        view.getModel().getEntryEntity("entryentitynew")
                .forEach(row -> setter.addRow(fields.stream().map(field -> row.get(field + "new")).toArray()));
        endCreateEntry(resumeModel, entryKey, setter);
        // Refreshes the parent's grid so that the replaced rows are shown.
        resumeView.updateView(entryKey);
    }

    /**
     * 每行结束日期为空或为至今（2999 年）时勾选“至今”并清空显示的结束日期，否则显示结束日期
     */
    public void showOrHideEndDate(IFormView view, String entryKey, String endDateField, String endDateShowField, String toNowSelectField) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            Date endDate = rows.get(i).getDate(endDateField);
            // A null end date, or one in year 2999 or later, sets the to-now flag to true and the
            // shown date to null. Any earlier date sets the flag to false and shows that date on
            // row i.
            model.setValue(toNowSelectField, isToNow(endDate), i);
            model.setValue(endDateShowField, isToNow(endDate) ? null : endDate, i);
        }
    }

    /**
     * 左侧原始分录：父页面（履历）对应分录的当前数据；分录字段记入页面缓存，供覆盖时使用
     */
    public void createOriginalEntry(IFormView view, FormShowParameter formShowParameter, List<String> fieldList) {
        // Stored before the rows are copied, so coverCallBack can later rebuild the same columns
        // in the same order.
        view.getPageCache().put(COVER_FIELDS, String.join(",", fieldList));
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        TableValueSetter setter = beginCreateEntry(model, fieldList, "entryentity");
        view.getParentView().getModel().getEntryEntity(POPUP_ENTRY.get(formShowParameter.getFormId()))
                .forEach(row -> setter.addRow(fieldList.stream().map(row::get).toArray()));
        endCreateEntry(model, "entryentity", setter);
    }

    /**
     * 清空分录，返回按给定字段顺序加行的批量赋值器
     */
    public TableValueSetter beginCreateEntry(AbstractFormDataModel model, List<String> fieldKeys, String entryKey) {
        // Existing rows are removed first, so a fill replaces the entry rather than appending to
        // it. Each addRow array must follow the order of fieldKeys.
        model.deleteEntryData(entryKey);
        return new TableValueSetter(fieldKeys.toArray(new String[0]));
    }

    public void endCreateEntry(AbstractFormDataModel model, String entryKey, TableValueSetter vs) {
        // All rows collected in the setter are created in one batch call.
        model.batchCreateNewEntryRow(entryKey, vs);
    }

    /**
     * 人员信息查询结果中某实体的数据，按人员 id 分组；没有时为空 Map
     */
    @SuppressWarnings("unchecked")
    public Map<Long, List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> result, String entityNumber) {
        Map<Long, List<Map<String, Object>>> personMap = new HashMap<>(16);
        // A null result, or no data for the entity, gives an empty map, so callers can call get
        // without checking for null. Person ids arrive as text and are converted with
        // Long.valueOf, so a non-numeric key throws NumberFormatException.
        if (result != null && result.get(entityNumber) != null) {
            result.get(entityNumber).forEach((personId, records) ->
                    personMap.put(Long.valueOf(personId), (List<Map<String, Object>>) records));
        }
        return personMap;
    }

    /**
     * 人员主数据按人员 id（person_id）分组
     */
    public Map<Long, List<Map<String, Object>>> toPersonMap(List<Map<String, Object>> records) {
        // Records without person_id are dropped. The id may be any Number type and is keyed by its
        // long value.
        return records.stream().filter(record -> record.get("person_id") != null)
                .collect(Collectors.groupingBy(record -> ((Number) record.get("person_id")).longValue()));
    }

    public boolean ifWife(Map<String, Object> familyMember) {
        // The relation id is compared as text, so a numeric 1010 and the string "1010" both match.
        return SPOUSE.equals(String.valueOf(familyMember.get("familymembship_id")));
    }

    /**
     * 按开始日期升序，没有开始日期的在后
     */
    public List<Map<String, Object>> orderByStartDate(List<Map<String, Object>> records) {
        // A null list gives a new empty list. Start dates go through toDate, so text dates sort
        // too, and unreadable ones count as null and go last. The stream sort is stable, so
        // records with equal dates keep their input order.
        return records == null ? new ArrayList<>() : records.stream()
                .sorted(Comparator.comparing(record -> toDate(record.get("startdate")), Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    /**
     * 前工作经历：单位 + 职务
     */
    public Object getPreWorkUnitName(Map<String, Object> preWorkExp) {
        // Parts are joined with no separator, and a missing part becomes ""; for example, unit "A"
        // with no position gives "A".
        return text(preWorkExp, "unitname") + text(preWorkExp, "position");
    }

    /**
     * 任职经历：公司 + 部门 + 岗位（按岗位类型取岗位、职位或标准岗位）
     */
    public Object getCurrentWork(Map<String, Object> empPos) {
        return text(empPos, "company") + text(empPos, "adminorg") + postName(empPos);
    }

    /**
     * 学校 + 院系 + 专业
     */
    public Object schoolMajorInfo(Map<String, Object> eduExp) {
        return text(eduExp, "graduateschool") + text(eduExp, "collegedepartment") + text(eduExp, "major");
    }

    /**
     * 没有毕业日期时为至今
     */
    public Object updateDate(Object gradutionDate) {
        // Null becomes the 2999-12-31 marker, which isToNow treats as to-now. Any other value is
        // returned unchanged, even if it is not a Date.
        return gradutionDate == null ? toDate(TO_NOW_YEAR + "-12-31") : gradutionDate;
    }

    /**
     * 提示框：履历字段在人员主数据中的最新值。页面缓存记下日期（tips_date）、基础资料 id（tips_basedataid）
     * 或显示的文本（tips_newdata，空为“-”）
     */
    public void getNewData(String targetKey, IFormView tipsView, long personId) {
        String[] source = TIPS_SOURCE.get(targetKey);
        // A field not in TIPS_SOURCE skips the query. Like a query that returns nothing for this
        // person, it ends with an empty record.
        List<Map<String, Object>> records = source == null ? null
                : getTargetResult(queryEmployeeInfo(source[0], personId), source[1]).get(personId);
        Map<String, Object> record = records == null || records.isEmpty() ? new HashMap<>() : records.get(0);
        IPageCache pageCache = tipsView.getPageCache();
        String newData = text(record, targetKey);
        // A reference field is recognized by a non-null field_id: its id is cached, and the name
        // from text() is shown. Otherwise a value that toDate can read is reformatted with the
        // localized pattern and cached as tips_date, and any other value is shown as text.
        if (record.get(targetKey + "_id") != null) {
            pageCache.put("tips_basedataid", String.valueOf(record.get(targetKey + "_id")));
        } else if (toDate(record.get(targetKey)) != null) {
            newData = HRDateTimeUtils.format(toDate(record.get(targetKey)),
                    ResManager.loadKDString("yyyy年MM月dd日", "CadreResumeCommonService_4", PROJECT));
            pageCache.put("tips_date", newData);
        }
        // Empty text is shown and cached as "-".
        newData = newData.isEmpty() ? "-" : newData;
        pageCache.put("tips_newdata", newData);
        ((Label) tipsView.getControl("newdata")).setText(newData);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> queryEmployeeInfo(String searchType, long personId) {
        // Asks the hrpi generic query for one search type and one person, identified by person id.
        // The result is cast to entity number, then person id text, then records, which is the
        // shape getTargetResult reads.
        Map<String, Object> param = new HashMap<>(4);
        param.put("searchType", Lists.newArrayList(searchType));
        param.put("identifyIdType", "PERID");
        param.put("identifyId", Lists.newArrayList(String.valueOf(personId)));
        return (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonGenericQueryService", "queryEmployeeInfo", new Object[]{param});
    }

    /**
     * 主任职的累计任职年限（年，两位小数）：每段主任职自开始日期到结束日期（未结束的到今天）
     */
    public BigDecimal setMainPostServiceLen(List<Map<String, Object>> managerPosts) {
        Date today = new Date();
        long days = 0;
        for (Map<String, Object> post : managerPosts == null ? Collections.<Map<String, Object>>emptyList() : managerPosts) {
            Date start = toDate(post.get("startdate"));
            Date end = toDate(post.get("enddate"));
            // Only primary posts that started before now count. A null or unreadable start date
            // skips the post.
            if (isTrue(post.get("isprimary")) && start != null && start.before(today)) {
                // Each post adds whole days from start to end, with an open or future end cut to
                // today; the integer division drops any part day.
                days += ((end == null || end.after(today) ? today : end).getTime() - start.getTime()) / (24L * 3600 * 1000);
            }
        }
        // The total days are divided by 365 and rounded half up to two places. For example, posts
        // of 730 and 183 days give 913 / 365 = 2.5013, which rounds to 2.50.
        return BigDecimal.valueOf(days).divide(BigDecimal.valueOf(365), 2, RoundingMode.HALF_UP);
    }

    /**
     * 右侧信息（任职所得，始终更新）：主任职的公司与岗位性质
     */
    public void updateRightTable(DynamicObject resume, Map<Long, List<Map<String, Object>>> empMap, Long personId) {
        Map<String, Object> mainPos = getMainPos(empMap, personId);
        // With no current primary post, both fields are set to null, which clears any earlier
        // values.
        resume.set("company", mainPos == null ? null : mainPos.get("company_id"));
        resume.set("postype", mainPos == null ? null : mainPos.get("postype_id"));
    }

    /**
     * 人员未结束的主任职，没有时为 null
     */
    public Map<String, Object> getMainPos(Map<Long, List<Map<String, Object>>> empMap, Long personId) {
        List<Map<String, Object>> posts = empMap.get(personId);
        // A post with no end date, or one not before now, counts as current. If several match, the
        // first in list order is returned.
        return posts == null ? null : posts.stream().filter(post -> isTrue(post.get("isprimary")) && !isEnded(post))
                .findFirst().orElse(null);
    }

    /**
     * Like getMainCompany and getMainPosition, this returns "" rather than null when the person
     * has no current primary post.
     */
    public Object appendWorkUnitAndPosition(Map<Long, List<Map<String, Object>>> empMap, long personId) {
        Map<String, Object> mainPos = getMainPos(empMap, personId);
        return mainPos == null ? "" : getCurrentWork(mainPos);
    }

    public Object getMainCompany(Map<Long, List<Map<String, Object>>> empMap, long personId) {
        Map<String, Object> mainPos = getMainPos(empMap, personId);
        return mainPos == null ? "" : text(mainPos, "company");
    }

    public Object getMainPosition(Map<Long, List<Map<String, Object>>> empMap, long personId) {
        Map<String, Object> mainPos = getMainPos(empMap, personId);
        return mainPos == null ? "" : postName(mainPos);
    }

    /**
     * 学习经历分录，按入学日期
     */
    public void updateEducationEntryInfo(List<Map<String, Object>> eduList, DynamicObject resume) {
        // Rows are sorted by admission date, with missing dates last. Columns follow the field
        // list given to fillEntry: admission date, end date (2999-12-31 when there is no
        // graduation date), shown end date (null when to-now), to-now flag, graduation, school,
        // department and major, then reference.
        List<Object[]> rows = eduList.stream().sorted(Comparator.comparing(edu -> toDate(edu.get("admissiondate")),
                Comparator.nullsLast(Comparator.naturalOrder()))).map(edu -> {
            // toDate gives a Date or null, and updateDate replaces null with the marker, so this
            // cast always holds.
            Date end = (Date) updateDate(toDate(edu.get("gradutiondate")));
            return new Object[]{toDate(edu.get("admissiondate")), end, isToNow(end) ? null : end, isToNow(end),
                    text(edu, "graduation"), schoolMajorInfo(edu), edu.get("learnreterence")};
        }).collect(Collectors.toList());
        fillEntry(resume, "learnentryentity", "admissiondate,gradutiondate,gradutiondateshow,learntonowselect,graduation,collegedeptmajor,learnreterence", rows);
    }

    /**
     * 全日制教育：最高学历的学历学位
     */
    public Object getEducationInfo(List<Map<String, Object>> eduList) {
        Map<String, Object> edu = highestEducation(eduList, FULL_TIME);
        // Education and degree are joined with no separator; no matching record gives "".
        return edu == null ? "" : text(edu, "education") + text(edu, "degree");
    }

    /**
     * 全日制教育：最高学历的毕业院校系及专业
     */
    public Object fullTimeGraduateInfo(List<Map<String, Object>> eduList) {
        Map<String, Object> edu = highestEducation(eduList, FULL_TIME);
        return edu == null ? "" : schoolMajorInfo(edu);
    }

    /**
     * 在职教育：最高学历的学历学位
     */
    public Object commonEducationInfo(List<Map<String, Object>> eduList) {
        Map<String, Object> edu = highestEducation(eduList, IN_SERVICE);
        return edu == null ? "" : text(edu, "education") + text(edu, "degree");
    }

    /**
     * 在职教育：最高学历的毕业院校系及专业
     */
    public Object commonGraduateInfo(List<Map<String, Object>> eduList) {
        Map<String, Object> edu = highestEducation(eduList, IN_SERVICE);
        return edu == null ? "" : schoolMajorInfo(edu);
    }

    private Map<String, Object> highestEducation(List<Map<String, Object>> eduList, String eduNature) {
        // Returns the first record whose education nature id, as text, equals the given code and
        // whose highest-degree flag passes isTrue. It returns null when no record matches.
        return eduList.stream().filter(edu -> eduNature.equals(String.valueOf(edu.get("edunature_id")))
                && isTrue(edu.get("ishighestdegree"))).findFirst().orElse(null);
    }

    /**
     * 参加工作时间及单位：前工作经历与任职经历中最早的一段，如“2001.07 单位”
     */
    public Object getFirstPos(Map<Long, List<Map<String, Object>>> empMap, List<Map<String, Object>> preWorkExpList, long personId) {
        // Both sources first receive a unitname: prior work gets unit plus position, and posts get
        // company, department and post. They are merged and sorted by start date, and the earliest
        // record wins.
        Map<String, Object> first = orderByStartDate(Stream.concat(
                preWorkExpList == null ? Stream.empty() : preWorkExpList.stream().map(this::withPreWorkUnit),
                empMap.getOrDefault(personId, Collections.emptyList()).stream().map(this::withCurrentWorkUnit))
                .collect(Collectors.toList())).stream().findFirst().orElse(null);
        // If even the earliest record has no readable start date, the result is "". Otherwise the
        // start is formatted as year.month, followed by a space and the unitname; unit "A" with
        // position "B" shows "AB" after the date.
        return first == null || toDate(first.get("startdate")) == null ? ""
                : HRDateTimeUtils.format(toDate(first.get("startdate")), "yyyy.MM") + " " + first.get("unitname");
    }

    /**
     * 现今的专业技术职称：标为最高的，否则第一条
     */
    public Object getWorkTitle(List<Map<String, Object>> titleList) {
        return text(titleList.stream().filter(title -> isTrue(title.get("ishigh"))).findFirst().orElse(titleList.get(0)), "professional");
    }

    /**
     * 熟悉专业有何专长：语言能力与专业技能，以顿号分隔
     */
    public Object languageAndSkillInfo(List<Map<String, Object>> langList, List<Map<String, Object>> skillList) {
        // Null lists count as empty, and blank names are dropped. For example, names "English", ""
        // and "Java" give "English、Java".
        return Stream.concat(langList == null ? Stream.empty() : langList.stream().map(lang -> text(lang, "language")),
                skillList == null ? Stream.empty() : skillList.stream().map(skill -> text(skill, "skill")))
                .filter(name -> !name.isEmpty()).collect(Collectors.joining("、"));
    }

    /**
     * 工作经历分录：前工作经历与任职经历，按开始日期
     */
    public void updateWorkEntryInfo(List<Map<String, Object>> preWorkExpList, Map<Long, List<Map<String, Object>>> empMap, long personId, DynamicObject resume) {
        List<Map<String, Object>> works = new ArrayList<>();
        // Prior work is added first, so the stable sort keeps it ahead of a post with the same
        // start date.
        if (preWorkExpList != null) {
            preWorkExpList.forEach(preWork -> works.add(withPreWorkUnit(preWork)));
        }
        // A person with no entry in empMap adds no posts.
        empMap.getOrDefault(personId, Collections.emptyList()).forEach(empPos -> works.add(withCurrentWorkUnit(empPos)));
        List<Object[]> rows = orderByStartDate(works).stream().map(work -> {
            Date end = (Date) updateDate(toDate(work.get("enddate")));
            // Each row holds the start date, end date (the marker when open), shown end date,
            // to-now flag, unit name and reference, in the order of the field list below.
            return new Object[]{toDate(work.get("startdate")), end, isToNow(end) ? null : end, isToNow(end),
                    work.get("unitname"), work.get("workreterence")};
        }).collect(Collectors.toList());
        fillEntry(resume, "workentryentity", "startdate,enddate,enddateshow,worktonowselect,unitname,workreterence", rows);
    }

    /**
     * 家庭成员分录（配偶不列入）
     */
    public void updateFamilyEntryInfo(List<Map<String, Object>> familyList, DynamicObject resume) {
        // Spouse records are skipped through ifWife; the rest keep their input order.
        List<Object[]> rows = familyList.stream().filter(member -> !ifWife(member))
                .map(member -> new Object[]{member.get("familymembship_id"), member.get("name"), toDate(member.get("birthday")),
                        member.get("politicalstatus_id"), member.get("workunit")}).collect(Collectors.toList());
        fillEntry(resume, "familyentryentity", "familymembship,familymembername,familybirthday,familypoliticalstatus,familyworkunitposition", rows);
    }

    private Map<String, Object> withPreWorkUnit(Map<String, Object> preWork) {
        // The record is copied so that adding unitname does not change the caller's map.
        Map<String, Object> work = new HashMap<>(preWork);
        work.put("unitname", getPreWorkUnitName(preWork));
        return work;
    }

    private Map<String, Object> withCurrentWorkUnit(Map<String, Object> empPos) {
        Map<String, Object> work = new HashMap<>(empPos);
        work.put("unitname", getCurrentWork(empPos));
        // Posts carry no reference in the work entry, so any workreterence on the post record is
        // overwritten with null.
        work.put("workreterence", null);
        return work;
    }

    private static void fillEntry(DynamicObject resume, String entryKey, String fields, List<Object[]> rows) {
        DynamicObjectCollection entry = resume.getDynamicObjectCollection(entryKey);
        // The entry is cleared before rows are added. Values are set by position against the
        // comma-separated keys, so each array needs at least as many values as there are keys.
        entry.clear();
        String[] keys = fields.split(",");
        for (Object[] values : rows) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entryKey));
            for (int i = 0; i < keys.length; i++) {
                row.set(keys[i], values[i]);
            }
            entry.add(row);
        }
    }

    private static Object postName(Map<String, Object> empPos) {
        // The position type is compared as text. The job type reads job, the standard-position
        // type reads stdposition, and anything else, including a missing type, reads position.
        String type = String.valueOf(empPos.get("apositiontype"));
        return text(empPos, PositionTypeEnum.JOB.getNumber().equals(type) ? "job"
                : PositionTypeEnum.STANDER_POSITION.getNumber().equals(type) ? "stdposition" : "position");
    }

    /**
     * 显示的文本：引用字段取其名称（字段_name），否则取值本身；空为 ""
     */
    private static String text(Map<String, Object> record, String field) {
        // field_name wins whenever that key exists, even with a null value, in which case "" is
        // returned rather than the raw field.
        Object value = record.containsKey(field + "_name") ? record.get(field + "_name") : record.get(field);
        return value == null ? "" : value.toString();
    }

    /**
     * 日期值，或 yyyy-MM-dd 文本的日期；其他为 null
     */
    public static Date toDate(Object value) {
        // Date values and null pass through unchanged.
        if (value instanceof Date || value == null) {
            return (Date) value;
        }
        try {
            // Text is parsed only when it starts with four digits, a dash, two digits, a dash and
            // two digits; anything else, such as a number, gives null. A parse failure also gives
            // null.
            return value.toString().matches("\\d{4}-\\d{2}-\\d{2}.*") ? HRDateTimeUtils.parseDate(value.toString(), DATE_PATTERN) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean isToNow(Date endDate) {
        // The four-digit year is compared as text, so year 2999 or later counts as to-now and any
        // earlier year does not. Null counts as to-now.
        return endDate == null || HRDateTimeUtils.format(endDate, "yyyy").compareTo(TO_NOW_YEAR) >= 0;
    }

    private static boolean isEnded(Map<String, Object> post) {
        Date end = toDate(post.get("enddate"));
        // An end date equal to or after the current moment means the post has not ended.
        return end != null && end.before(new Date());
    }

    private static boolean isTrue(Object value) {
        // Accepts Boolean.TRUE, any value whose text is "1", or "true" in any letter case. Null
        // and everything else are false.
        return Objects.equals(Boolean.TRUE, value) || "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
    }
}
