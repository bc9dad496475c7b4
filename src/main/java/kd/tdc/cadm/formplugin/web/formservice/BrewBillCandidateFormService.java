/*
 * Builds and maintains the candidate card entry (candidateentry) of a brew bill form, either from
 * the bill's own candidate rows (entryentity) or from people picked in the addcandf7 selector.
 * Person ids are paired with employee ids in a map. That map goes to queryCandidatePersonInfo,
 * which merges base person data, job relation data and position assignments into one map per
 * person. setCandidateCardInfo then writes each map into a new card row, together with match
 * results and the conclusion copied from entryentity. The page cache carries state between calls:
 * isaddcandidate decides whether new cards are appended or replace the old ones, candidateentry
 * may hold a Base64 card snapshot to restore, and brewmatchdetail may hold match results. After
 * each query-based load, calculateCandidateEntryData recounts the pass and fail results into the
 * header labels and, in add or edit status, into the bill fields.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewPersonPositionMatchEnum;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * <p>候选人卡片表单服务类</p>
 *
 */
public class BrewBillCandidateFormService {
    private static final Log LOG = LogFactory.getLog(BrewBillCandidateFormService.class);
    /**
     * One application service instance is shared by all instances of this class. It supplies match
     * results, position assignments, management position lookups and job relations.
     */
    private static final BrewBillApplicationService brewBillApplicationService =
            ServiceFactory.getService(BrewBillApplicationService.class);
    private static final String PROPERTY_PERSON = "person";

    /**
     * Multi-select base data field listing the employees picked as new candidates. Each selected
     * row holds the picked object under fbasedataid, whose person property gives the person id.
     */
    private static final String FIELD_ADDCANDF7 = "addcandf7";
    /**
     * Page cache key holding "1" while an add through the selector is pending, so the next card
     * load appends instead of rebuilding. setCandidateCardInfo writes "0" once the old cards have
     * been put back.
     */
    private static final String CACHEKEY_ISADDCANDIDATE = "isaddcandidate";
    /**
     * Page cache key that may hold a Base64-serialized map from employee id to match results. When
     * it is present, queryBrewMatchData returns it instead of querying.
     */
    private static final String CACHE_BREWMATCHDETAIL = "brewmatchdetail";

    /**
     * Header labels showing the total, pass, fail and remaining counts of the card entry.
     */
    private static final String LBL_CANDIDATENUM = "lblcandidatenum";
    private static final String LBL_PASSNUM = "lblpassnum";
    private static final String LBL_NOTPASSNUM = "lblnotpassnum";
    private static final String LBL_CONCLUSIONNUM = "lblconclusionnum";

    /**
     * 展示候选人选择
     *
     * @param plugin
     */
    public void showSelectCandidateF7(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");

        // The employees already on cards are written into the selector between beginInit and
        // endInit. The picker therefore opens with them preselected, and the model does not treat
        // this as a user edit.
        model.beginInit();
        Object[] employeeIds = candidateEntry.stream()
                .map(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("candcardemployee"))).toArray();
        model.setValue(FIELD_ADDCANDF7, employeeIds);
        model.endInit();

        // The flag is set only after the picker is opened. This lets candidateF7Changed tell a
        // selection made through this add from one made any other way.
        BasedataEdit addCandidateF7 = plugin.getControl(FIELD_ADDCANDF7);
        addCandidateF7.click();
        plugin.getPageCache().put(CACHEKEY_ISADDCANDIDATE, "1");
    }

    /**
     * 候选人卡片新增候选人F7修改时加载候选人卡片信息
     *
     * @param plugin
     */
    public void candidateF7Changed(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        DynamicObjectCollection candidateCollection = model.getDataEntity().getDynamicObjectCollection(FIELD_ADDCANDF7);
        // An empty selection leaves the cards as they are.
        if (candidateCollection.isEmpty()) {
            return;
        }

        List<Long> candidatePersonIds = new ArrayList<>();
        String isAddCandidate = plugin.getPageCache().get(CACHEKEY_ISADDCANDIDATE);
        // Only in add mode are people who already have a card excluded. Otherwise the exclusion
        // list stays empty and every selected person is loaded.
        if ("1".equals(isAddCandidate)) {
            DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
            candidatePersonIds = candidateEntry.stream()
                    .map(entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("candcardperson")))
                    .collect(Collectors.toList());
        }

        // Effectively final copy, so the lambda below can read the list.
        List<Long> finalCandidatePersonIds = candidatePersonIds;
        // Maps person id to employee id for each picked row whose person has no card yet. If two
        // picked employees share one person, the later one wins. Example: picks E1 (person P1) and
        // E2 (person P2) while P1 already has a card give {P2→E2}.
        Map<Long, Long> personEmployeeIdMap = candidateCollection.stream()
                .filter(candidateObj -> !finalCandidatePersonIds.contains(
                        HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("fbasedataid").getDynamicObject(PROPERTY_PERSON))))
                .collect(Collectors.toMap(
                        candidateObj -> HRDyObjectPropUtil.getId(
                                candidateObj.getDynamicObject("fbasedataid").getDynamicObject(PROPERTY_PERSON)),
                        candidateObj -> HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("fbasedataid")),
                        (v1, v2) -> v2));
        // The raw cache flag is passed on. With "1" the new cards keep map order and are appended;
        // with any other value they are sorted by entryentity order.
        this.loadCandidateCardInfo(isAddCandidate, personEmployeeIdMap, plugin);
    }

    /**
     * 加载候选人卡片分录
     *
     * @param plugin
     */
    public void loadCandidateCardEntry(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Without bill candidate rows nothing is built, and any existing cards stay.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        // A cached card snapshot takes priority over querying. The rows are cleared so restored
        // cards are not doubled, the snapshot is loaded, and the cache entry is removed so the
        // next load rebuilds from queries. Counts are not recalculated in this branch.
        String candidateBase64String = plugin.getPageCache().get("candidateentry");
        if (!HRStringUtils.isEmpty(candidateBase64String)) {
            model.deleteEntryData("candidateentry");
            DynamicObjectCollection candidateEntry = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(candidateBase64String);
            // The restored rows are added straight to the data entity collection rather than
            // created through the model.
            model.getDataEntity(true).getDynamicObjectCollection("candidateentry").addAll(candidateEntry);
            this.setCandidateCardVisible(plugin);
            plugin.getPageCache().remove("candidateentry");
            return;
        }

        // Maps person id to candidate employee id from the bill rows; for a duplicated person the
        // last row wins.
        Map<Long, Long> personEmployeeIdMap = entryEntity.stream().collect(Collectors.toMap(
                entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject(PROPERTY_PERSON)),
                entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("candidate")),
                (v1, v2) -> v2));
        // "0" means a full rebuild, so loadCandidateCardInfo sorts the cards into entryentity
        // order, and setCandidateCardInfo, which reads the cached flag, keeps no earlier card.
        String isAddCandidate = "0";
        plugin.getPageCache().put(CACHEKEY_ISADDCANDIDATE, isAddCandidate);
        this.loadCandidateCardInfo(isAddCandidate, personEmployeeIdMap, plugin);
    }

    /**
     * 加载候选人卡片信息的入口
     *
     * @param isAddCandidate
     * @param personEmployeeIdMap
     * @param plugin
     */
    public void loadCandidateCardInfo(String isAddCandidate, Map<Long, Long> personEmployeeIdMap,
                                      AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();

        // 查询卡片人员信息
        List<Map<String, Object>> personInfos = this.queryCandidatePersonInfo(personEmployeeIdMap);
        // Any flag other than "1" counts as a full rebuild, so the cards are reordered to match
        // entryentity.
        if (!"1".equals(isAddCandidate)) {
            // 按分录中的人员顺序排序
            DynamicObjectCollection candidateDBEntry = model.getEntryEntity("entryentity");
            List<Long> candPersonIds = candidateDBEntry.stream()
                    .map(entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject(PROPERTY_PERSON)))
                    .collect(Collectors.toList());
            // List.sort is stable and indexOf gives -1 for a person missing from entryentity, so
            // such cards sort first. Example: entryentity order [P3, P1] and info order [P1, P3]
            // become [P3, P1].
            personInfos.sort(Comparator.comparingInt(personInfo -> {
                Long personId = (Long) personInfo.get("card_person");
                return candPersonIds.indexOf(personId);
            }));
        }

        Map<Long, List<BrewMatchBo>> brewMatchData = new HashMap<>(16);
        // In add-new status the match query is skipped and the map stays empty, so no card gets
        // match field values.
        if (!plugin.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            // 查询匹配结果数据
            brewMatchData = this.queryBrewMatchData(plugin);
        }

        // 设置候选人卡片信息
        this.setCandidateCardInfo(personInfos, brewMatchData, plugin);
        // Counts are recomputed only after the card rows have been written.
        this.calculateCandidateEntryData(plugin);
    }

    /**
     * 计算候选人卡片数据
     *
     * @param plugin
     */
    public void calculateCandidateEntryData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();

        int passNum = 0;
        int notPassNum = 0;
        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
        // With no cards, the labels and bill fields keep their previous values.
        if (CollectionUtils.isEmpty(candidateEntry)) {
            return;
        }

        int candidateNum = candidateEntry.size();
        for (DynamicObject entryRow : candidateEntry) {
            // A value of "1" counts as a pass and "0" as a fail. Any other value, including empty,
            // counts toward neither.
            String isBrewPass = entryRow.getString("isbrewpass");
            passNum = this.calculateBrewPass(isBrewPass, passNum);
            notPassNum = this.calculateBrewNotPass(isBrewPass, notPassNum);
        }

        // The remainder is the cards with neither value. Example: 5 cards, two "1", one "0" and
        // two empty give 5 - 2 - 1 = 2.
        int conclusionNum = candidateNum - passNum - notPassNum;
        // 设置候选人卡片头部信息
        this.setCandidateCountData(candidateNum, passNum, notPassNum, conclusionNum, plugin);
        // 设置候选人数和通过人数
        this.setCandidateNumValue(candidateNum, passNum, plugin);
    }

    /**
     * Returns passCount plus one when the value is exactly "1", otherwise passCount unchanged.
     */
    private int calculateBrewPass(String isBrewPass, int passCount) {
        if (HRStringUtils.equals(isBrewPass, "1")) {
            passCount++;
        }
        return passCount;
    }

    /**
     * Returns notPassNum plus one when the value is exactly "0", otherwise notPassNum unchanged.
     */
    private int calculateBrewNotPass(String isBrewPass, int notPassNum) {
        if (HRStringUtils.equals(isBrewPass, "0")) {
            notPassNum++;
        }
        return notPassNum;
    }

    /**
     * 设置候选人卡片头部信息
     *
     * @param candidateCount
     * @param passCount
     * @param notPassCount
     * @param conclusionCount
     * @param plugin
     */
    private void setCandidateCountData(int candidateCount, int passCount, int notPassCount,
                                       int conclusionCount, AbstractFormPlugin plugin) {
        // Each label control is looked up by key, and each count is shown as plain decimal text.
        Label candidateCountLabel = plugin.getControl(LBL_CANDIDATENUM);
        Label passCountLabel = plugin.getControl(LBL_PASSNUM);
        Label notPassCountLabel = plugin.getControl(LBL_NOTPASSNUM);
        Label conclusionCountLabel = plugin.getControl(LBL_CONCLUSIONNUM);
        candidateCountLabel.setText(String.valueOf(candidateCount));
        passCountLabel.setText(String.valueOf(passCount));
        notPassCountLabel.setText(String.valueOf(notPassCount));
        conclusionCountLabel.setText(String.valueOf(conclusionCount));

    }

    /**
     * 设置候选人数和通过人数的数据
     *
     * @param candidateNum
     * @param passNum
     * @param plugin
     */
    private void setCandidateNumValue(int candidateNum, int passNum, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        OperationStatus status = plugin.getView().getFormShowParameter().getStatus();
        // Only add-new and edit status write the counts back to the bill fields. In any other
        // status only the labels change.
        if (status.equals(OperationStatus.ADDNEW) || status.equals(OperationStatus.EDIT)) {
            model.setValue("candidatenum", candidateNum);
            model.setValue("brewpassnum", passNum);
        }
    }

    /**
     * 批量添加候选人卡片分录行并赋值
     *
     * @param personInfos
     * @param brewMatchData
     * @param plugin
     */
    private void setCandidateCardInfo(List<Map<String, Object>> personInfos,
                                      Map<Long, List<BrewMatchBo>> brewMatchData, AbstractFormPlugin plugin) {
        int size = personInfos.size();
        // An empty list returns at once, leaving the existing cards and the cache flag as they
        // are.
        if (size <= 0) {
            return;
        }
        IDataModel model = plugin.getView().getModel();

        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
        // The clone is taken before the rows are deleted, so the old cards can be put back in add
        // mode.
        DynamicObjectCollection candidateEntryClone = (DynamicObjectCollection) candidateEntry.clone();
        model.deleteEntryData("candidateentry");
        String isAddCandidate = plugin.getPageCache().get(CACHEKEY_ISADDCANDIDATE);
        // In add mode the old cards are re-added ahead of the new rows and the flag is reset to
        // "0". In rebuild mode they stay deleted, so the new cards replace them.
        if ("1".equals(isAddCandidate) && !CollectionUtils.isEmpty(candidateEntryClone)) {
            model.getDataEntity(true).getDynamicObjectCollection("candidateentry").addAll(candidateEntryClone);
            plugin.getPageCache().put(CACHEKEY_ISADDCANDIDATE, "0");
        }

        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Lookup of bill rows by person id, used below to copy the conclusion, comment and handler
        // onto each card. For a duplicated person the last row wins.
        Map<Long, DynamicObject> candidateEntryMap = entryEntity.stream()
                .collect(Collectors.toMap(
                        entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject(PROPERTY_PERSON)),
                        entry -> entry,
                        (v1, v2) -> v2));

        // Creates all rows in one call. entryIndex[i] is the row for personInfos.get(i), so a null
        // or empty map leaves its row blank.
        int[] entryIndex = model.batchCreateNewEntryRow("candidateentry", size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> personInfo = personInfos.get(i);
            if (personInfo == null || personInfo.isEmpty()) {
                continue;
            }

            Long personId = (Long) personInfo.get("card_person");
            String ageValue = (String) personInfo.get("card_age");
            Long genderId = (Long) personInfo.get("card_gender");
            // A gender id of 0 is replaced by the fixed id 1030.
            genderId = (genderId == 0L) ? 1030L : genderId;
            Long adminorgId = (Long) personInfo.get("card_adminorg");
            String positionType = (String) personInfo.get("card_positionType");
            Long positionId = (Long) personInfo.get("card_position");
            Long jobId = (Long) personInfo.get("card_job");
            Long stdPositionId = (Long) personInfo.get("card_stdPosition");
            Long employeeId = (Long) personInfo.get("card_employee");
            Long companyId = (Long) personInfo.get("card_company");
            Long cmpEmpId = (Long) personInfo.get("card_cmpemp");
            Long depEmpId = (Long) personInfo.get("card_depemp");
            // These unboxing casts rely on queryCandidatePersonInfo having filled every key in
            // each map it returns.
            int positionNum = (int) personInfo.get("card_positionnum");
            int managePositionNum = (int) personInfo.get("card_managepositionnum");
            String serviceLenValue = (String) personInfo.get("card_servicelen");
            String entServiceLenValue = (String) personInfo.get("card_entservicelen");
            // queryPersonBaseInfo stores this value as a StringBuilder; it is turned into text
            // when set.
            StringBuilder jobLevelInfo = (StringBuilder) personInfo.get("card_joblevel");
            boolean isManagePos = (Boolean) personInfo.get("card_ismanageposition");

            model.setValue("candcardperson", personId, entryIndex[i]);
            model.setValue("candcardemployee", employeeId, entryIndex[i]);
            model.setValue("candcardadminorg", adminorgId, entryIndex[i]);
            model.setValue("candcardpositiontype", positionType, entryIndex[i]);
            model.setValue("candcardposition", positionId, entryIndex[i]);
            model.setValue("candcardstdposition", stdPositionId, entryIndex[i]);
            model.setValue("candcardjob", jobId, entryIndex[i]);
            model.setValue("candcardcompany", companyId, entryIndex[i]);
            model.setValue("candcardcmpemp", cmpEmpId, entryIndex[i]);
            model.setValue("candcarddepemp", depEmpId, entryIndex[i]);
            model.setValue("candcardage", ageValue, entryIndex[i]);
            model.setValue("candcardgender", genderId, entryIndex[i]);
            model.setValue("candcardservicelen", serviceLenValue, entryIndex[i]);
            model.setValue("candcardentservicelen", entServiceLenValue, entryIndex[i]);
            model.setValue("candcardjoblevel", jobLevelInfo.toString(), entryIndex[i]);
            // Counts are stored as text, so setCandidateCardVisible can hide blocks whose value is
            // "0".
            model.setValue("candcardposnum", String.valueOf(positionNum), entryIndex[i]);
            model.setValue("candcardmanageposnum", String.valueOf(managePositionNum), entryIndex[i]);
            // The boolean is stored as "1" or "0".
            model.setValue("candcardismanagepos", isManagePos ? "1" : "0", entryIndex[i]);

            // 设置候选人卡片-符合与否值
            List<BrewMatchBo> brewMatchBoList = brewMatchData.get(employeeId);
            if (!CollectionUtils.isEmpty(brewMatchBoList)) {
                Map<String, String> propertyMapping = this.getCardMatchFieldMapping();
                for (BrewMatchBo brewMatchBo : brewMatchBoList) {
                    String matchFieldName = propertyMapping.get(brewMatchBo.getMatchItemNumber());
                    model.setValue(matchFieldName, brewMatchBo.getMatchResult(), entryIndex[i]);
                }
            }

            // The bill row's brewconclusion becomes the card's isbrewpass, which
            // calculateCandidateEntryData counts.
            DynamicObject candidateObj = candidateEntryMap.get(personId);
            if (candidateObj != null) {
                String isBrewPass = candidateObj.getString("brewconclusion");
                String brewComment = candidateObj.getString("brewcomment");
                long nominateHandlerId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("nomhandler"));
                model.setValue("isbrewpass", isBrewPass, entryIndex[i]);
                model.setValue("candbrewcomment", brewComment, entryIndex[i]);
                model.setValue("nominatehandler", Long.valueOf(nominateHandlerId), entryIndex[i]);
            }
        }
        // The cache is updated first, then the visibility rules read the new rows, and the client
        // view is refreshed last.
        model.updateCache();
        this.setCandidateCardVisible(plugin);
        plugin.getView().updateView("candidateentry");
    }

    /**
     * 获取卡片填充数据时的字段映射表
     *
     * @return
     */
    public Map<String, String> getCardMatchFieldMapping() {
        // Maps each of the six match item numbers to its card field. A new map is built on every
        // call.
        Map<String, String> propertyMapping = new HashMap<>(16);
        propertyMapping.put(BrewPersonPositionMatchEnum.DIPLOMA.getNumber(), "diplomaismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.AGE.getNumber(), "ageismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.KNOWLEDGE.getNumber(), "knowledgeismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.SKILL.getNumber(), "skillismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.ABILITY.getNumber(), "abilityismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.EXPERIENCE.getNumber(), "expismatch");
        return propertyMapping;
    }

    /**
     * 查询匹配结果数据
     *
     * @param plugin
     * @return
     */
    private Map<Long, List<BrewMatchBo>> queryBrewMatchData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // A cached map skips the database query. A freshly queried map is not written back to the
        // cache here.
        String allMatchDataBase64String = plugin.getPageCache().get(CACHE_BREWMATCHDETAIL);
        if (!HRStringUtils.isEmpty(allMatchDataBase64String)) {
            return (Map<Long, List<BrewMatchBo>>) SerializationUtils.deSerializeFromBase64(allMatchDataBase64String);
        }

        // Results are loaded by the saved bill id.
        long billId = model.getDataEntity().getLong("id");
        DynamicObject[] brewMatchResult = brewBillApplicationService.queryBrewMatchResult(billId);
        // Each result row becomes one BrewMatchBo. The objects are grouped by candidate employee
        // id, the key setCandidateCardInfo looks up.
        return Arrays.stream(brewMatchResult)
                .map(matchResultDy -> {
                    BrewMatchBo brewMatchBo = new BrewMatchBo();
                    brewMatchBo.setBrewBillId(billId);
                    brewMatchBo.setCandEmployeeId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("candemployee")));
                    brewMatchBo.setPersonPositionId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("personposition")));
                    brewMatchBo.setMatchPositionId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("matchposition")));
                    brewMatchBo.setMatchResult(matchResultDy.getString("matchresult"));
                    brewMatchBo.setMatchItemNumber(matchResultDy.getString("matchitemnumber"));
                    brewMatchBo.setPersonInfo(matchResultDy.getLocaleString("personinfo"));
                    brewMatchBo.setPositionReq(matchResultDy.getLocaleString("positionreq"));
                    return brewMatchBo;
                })
                .collect(Collectors.groupingBy(BrewMatchBo::getCandEmployeeId));
    }

    /**
     * 根据员工id查询人员基础信息、人员任职经历信息、岗位任职经历信息
     *
     * @param personEmployeeIdMap
     * @return
     */
    private List<Map<String, Object>> queryCandidatePersonInfo(
            Map<Long, Long> personEmployeeIdMap) {
        // 查询人员基本信息
        List<Long> candidatePersonIds = new ArrayList<>(personEmployeeIdMap.keySet());
        // Both lists come from the same map. The employee ids serve only the job relation lookup.
        List<Long> candidateEmployeeIds = new ArrayList<>(personEmployeeIdMap.values());
        List<Map<String, Object>> personInfos = this.queryPersonBaseInfo(candidatePersonIds, candidateEmployeeIds);

        // 查询人员任职经历数据
        Map<Long, List<Map<String, Object>>> personEmpposorgrelMap = brewBillApplicationService.queryEmpposorgrels(
                candidatePersonIds);

        // 选取人员任职经历主任职
        Map<Long, Map<String, Object>> primaryEmpposorgrelMap = new HashMap<>(16);
        // For each person, the first assignment whose isprimary is TRUE is kept. Persons with none
        // get no entry here.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : personEmpposorgrelMap.entrySet()) {
            Optional<Map<String, Object>> optionalObject = entry.getValue().stream()
                    .filter(objMap -> objMap.get("isprimary").equals(Boolean.TRUE))
                    .findFirst();
            if (optionalObject.isPresent()) {
                Map<String, Object> primaryEmpposorgrel = optionalObject.get();
                primaryEmpposorgrelMap.put(entry.getKey(), primaryEmpposorgrel);
            }
        }

        // 收集候选人当前全部的岗位、标准岗位、职位
        Set<Object> positionIds = new HashSet<>();
        Set<Object> stdPositionIds = new HashSet<>();
        Set<Object> jobIds = new HashSet<>();
        // Ids are collected from every assignment of every candidate, primary or not, with 0 ids
        // skipped. This way each management lookup below is a single batch call.
        for (Map<String, Object> personInfo : personInfos) {
            Long personId = (Long) personInfo.get("card_person");
            List<Map<String, Object>> empposorgrelList = personEmpposorgrelMap.get(personId);

            if (!CollectionUtils.isEmpty(empposorgrelList)) {
                positionIds.addAll(empposorgrelList.stream()
                        .map(empposorgrelMap -> empposorgrelMap.get("position_id"))
                        .filter(id -> !id.equals(0L))
                        .collect(Collectors.toSet()));
                stdPositionIds.addAll(empposorgrelList.stream()
                        .map(empposorgrelMap -> empposorgrelMap.get("stdposition_id"))
                        .filter(id -> !id.equals(0L))
                        .collect(Collectors.toSet()));
                jobIds.addAll(empposorgrelList.stream()
                        .map(empposorgrelMap -> empposorgrelMap.get("job_id"))
                        .filter(id -> !id.equals(0L))
                        .collect(Collectors.toSet()));
            }
        }
        // Each lookup returns the subset of the given ids that are management ones.
        List<Long> managePositionIds = brewBillApplicationService.queryManagePosition(Arrays.asList(positionIds.toArray()));
        List<Long> manageStdPositionIds = brewBillApplicationService.queryManageStandardPosition(Arrays.asList(stdPositionIds.toArray()));
        List<Long> manageJobIds = brewBillApplicationService.queryManageJob(Arrays.asList(jobIds.toArray()));

        // 赋值候选人人员信息中的属性
        for (Map<String, Object> personInfo : personInfos) {
            Long personId = (Long) personInfo.get("card_person");
            Map<String, Object> primaryEmpposorgrelInfo = primaryEmpposorgrelMap.get(personId);
            // A person without a primary assignment gets an empty map, so every field below is
            // read from a null value.
            if (primaryEmpposorgrelInfo == null) {
                primaryEmpposorgrelInfo = new HashMap<>(16);
            }
            Long adminorgId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("adminorg_id"), Long.class);
            String positionType = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("apositiontype"), String.class);
            Long positionId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("position_id"), Long.class);
            Long jobId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("job_id"), Long.class);
            Long stdPositionId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("stdposition_id"), Long.class);
            Long depEmpId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("depemp_id"), Long.class);
            Long companyId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("company_id"), Long.class);
            Long cmpEmpId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("cmpemp_id"), Long.class);
            // The employee id comes from the input map, not from the assignment.
            Long employeeId = personEmployeeIdMap.get(personId);

            List<Map<String, Object>> curEmpPosOrgRelList = personEmpposorgrelMap.get(personId);
            int positionNum = 0;
            // 是否包含任职经历信息中已经存在的管理岗位信息
            boolean isExists = false;
            int managePositionNum = 0;
            if (!CollectionUtils.isEmpty(curEmpPosOrgRelList)) {
                // positionNum counts every assignment. Example: three assignments, one of them a
                // primary management position, give positionNum 3, managePositionNum 1 and
                // isExists true.
                positionNum = curEmpPosOrgRelList.size();
                // 统计当前人员任职经历中岗位/标准岗位/职位为管理岗位的数量，并判断其中是否有主任职
                Map<String, Object> manageResult = this.getManageResult(curEmpPosOrgRelList, managePositionIds, manageStdPositionIds, manageJobIds);
                managePositionNum = (int) manageResult.get("manageNum");
                isExists = (boolean) manageResult.get("isExists");
            }

            // These keys complete the map that setCandidateCardInfo reads.
            personInfo.put("card_adminorg", adminorgId);
            personInfo.put("card_positionType", positionType);
            personInfo.put("card_position", positionId);
            personInfo.put("card_job", jobId);
            personInfo.put("card_stdPosition", stdPositionId);
            personInfo.put("card_employee", employeeId);
            personInfo.put("card_depemp", depEmpId);
            personInfo.put("card_company", companyId);
            personInfo.put("card_cmpemp", cmpEmpId);
            personInfo.put("card_positionnum", positionNum);
            personInfo.put("card_managepositionnum", managePositionNum);
            personInfo.put("card_ismanageposition", isExists);
        }
        return personInfos;
    }

    /**
     * 统计当前岗位、标准岗位或职位中的管理岗位数量，并判断其中是否有主任职
     *
     * @param curEmpPosOrgRelList
     * @param managePositionIds
     * @param manageStdPositionIds
     * @param manageJobIds
     * @return
     */
    private Map<String, Object> getManageResult(List<Map<String, Object>> curEmpPosOrgRelList,
                                                List<Long> managePositionIds, List<Long> manageStdPositionIds,
                                                List<Long> manageJobIds) {
        int managePositionNum = 0;
        boolean isExists = false;
        // Each assignment is checked against the id list that matches its position type: position,
        // standard position or job. Matching assignments raise the count.
        for (Map<String, Object> map : curEmpPosOrgRelList) {
            String positionType = CastUtils.setDefaultValueIfNullObject(map.get("apositiontype"), String.class);
            Long positionId = CastUtils.setDefaultValueIfNullObject(map.get("position_id"), Long.class);
            Long jobId = CastUtils.setDefaultValueIfNullObject(map.get("job_id"), Long.class);
            Long stdPositionId = CastUtils.setDefaultValueIfNullObject(map.get("stdposition_id"), Long.class);
            Boolean isPrimary = CastUtils.setDefaultValueIfNullObject(map.get("isprimary"), Boolean.class);

            if (PositionTypeEnum.POSITION.getNumber().equals(positionType) && managePositionIds.contains(positionId)) {
                managePositionNum++;
                // isExists becomes true when any matching management assignment is marked primary.
                if (isPrimary) {
                    isExists = true;
                }
            }
            if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType) && manageStdPositionIds.contains(stdPositionId)) {
                managePositionNum++;
                if (isPrimary) {
                    isExists = true;
                }
            }
            if (PositionTypeEnum.JOB.getNumber().equals(positionType) && manageJobIds.contains(jobId)) {
                managePositionNum++;
                if (isPrimary) {
                    isExists = true;
                }
            }
        }
        // Raw map whose keys manageNum and isExists are read back by the caller with casts.
        Map result = new HashMap<>(2);
        result.put("manageNum", managePositionNum);
        result.put("isExists", isExists);
        return result;
    }

    /**
     * 查询人员基本信息中的一些属性
     *
     * @param personIds
     * @param candidateEmployeeIds
     * @return
     */
    private List<Map<String, Object>> queryPersonBaseInfo(List<Long> personIds, List<Long> candidateEmployeeIds) {
        // 查询员工任职信息
        Map<Long, Map<String, Object>> empJobRelObjMap = brewBillApplicationService.getEmpJobRelGroupByPersonId(
                candidateEmployeeIds);
        // 查询人员基础信息
        List<Map<String, Object>> personInfos = ExternalDataService.listPersonInfos(personIds);
        // Only people returned by listPersonInfos get a map, so a requested person with no record
        // gets no card.
        List<Map<String, Object>> personInfoList = new ArrayList<>(personIds.size());
        for (Map<String, Object> perInfoMap : personInfos) {
            // 人员id
            Long personId = (Long) perInfoMap.get("id");
            Map<String, Object> personInfoMap = new HashMap<>(16);
            // Job relations are queried by employee ids but keyed by person id.
            Map<String, Object> empJobRel = empJobRelObjMap.get(personId);

            // 年龄
            Integer age = CastUtils.setDefaultValueIfNullObject(perInfoMap.get("age"), Integer.class);
            // 性别
            Long genderId = CastUtils.setDefaultValueIfNullObject(perInfoMap.get("gender_id"),
                    Long.class);
            // 工龄
            BigDecimal serviceLength = CastUtils.setDefaultValueIfNullObject(perInfoMap.get("servicelen"), BigDecimal.class);
            // Rounded half up to one decimal, for example 3.25 becomes 3.3.
            BigDecimal serviceLengthValue = serviceLength.setScale(1, RoundingMode.HALF_UP);
            // 司龄
            BigDecimal entServiceLen = CastUtils.setDefaultValueIfNullObject(perInfoMap.get("entservicelen"), BigDecimal.class);
            BigDecimal entServiceLenValue = entServiceLen.setScale(1, RoundingMode.HALF_UP);

            // Sequence and level are joined with no separator. The grade follows after "-" only
            // when both parts are non-empty, for example "A", "3", "G2" give "A3-G2".
            StringBuilder jobLevelInfo = new StringBuilder();
            if (empJobRel != null) {
                //序列
                String jobSeq = CastUtils.setDefaultValueIfNullObject(empJobRel.get("jobseq.name"), String.class);
                //职级
                String jobLevel = CastUtils.setDefaultValueIfNullObject(empJobRel.get("joblevel.name"), String.class);
                jobLevelInfo.append(jobSeq).append(jobLevel);
                //职等
                String jobGrade = CastUtils.setDefaultValueIfNullObject(empJobRel.get("jobgrade.name"), String.class);
                if (HRStringUtils.isNotEmpty(jobLevelInfo.toString()) && HRStringUtils.isNotEmpty(jobGrade)) {
                    jobLevelInfo.append("-").append(jobGrade);
                } else {
                    jobLevelInfo.append(jobGrade);
                }
            } else {
                // A missing job relation is logged and leaves the level text empty, which
                // setCandidateCardVisible then hides.
                LOG.error("BrewBillEdit.queryCardPersonInfo: PersonId is {}, query empjobrel is empty", personId);
            }

            personInfoMap.put("card_person", personId);
            // Age is stored as text; the card hides the age block when it is empty or "0".
            personInfoMap.put("card_age", String.valueOf(age));
            personInfoMap.put("card_gender", genderId);
            // stripTrailingZeros turns 5.0 into 5, and toPlainString prevents exponent form, so
            // 10.0 gives "10".
            personInfoMap.put("card_servicelen", serviceLengthValue.stripTrailingZeros().toPlainString());
            personInfoMap.put("card_entservicelen", entServiceLenValue.stripTrailingZeros().toPlainString());
            // Stored as a StringBuilder, which setCandidateCardInfo casts back and converts to
            // text.
            personInfoMap.put("card_joblevel", jobLevelInfo);
            personInfoList.add(personInfoMap);
        }
        return personInfoList;
    }

    /**
     * 设置候选人卡片是否可见
     *
     * @param plugin
     */
    private void setCandidateCardVisible(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        CardEntry cardEntry = plugin.getControl("candidateentry");
        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
        // Row i of the entry is card i of the control. This method only hides blocks and never
        // makes one visible again.
        for (int i = 0; i < candidateEntry.size(); i++) {
            String ageValue = candidateEntry.get(i).getString("candcardage");
            // An age of "0" is hidden as well as an empty one.
            if (HRStringUtils.isEmpty(ageValue) || HRStringUtils.equals(ageValue, "0")) {
                cardEntry.setChildVisible(false, i, "cardflexage");
            }
            String positionNum = candidateEntry.get(i).getString("candcardposnum");
            if (HRStringUtils.isEmpty(positionNum) || HRStringUtils.equals(positionNum, "0")) {
                cardEntry.setChildVisible(false, i, "cardpos");
            }
            String managePositionNum = candidateEntry.get(i).getString("candcardmanageposnum");
            if (HRStringUtils.isEmpty(managePositionNum) || HRStringUtils.equals(managePositionNum, "0")) {
                cardEntry.setChildVisible(false, i, "cardmanagepos");
            }
            String serviceLenValue = candidateEntry.get(i).getString("candcardservicelen");
            if (HRStringUtils.isEmpty(serviceLenValue) || HRStringUtils.equals(serviceLenValue, "0")) {
                cardEntry.setChildVisible(false, i, "cardflexservicelen");
            }
            String entServiceLenValue = candidateEntry.get(i).getString("candcardentservicelen");
            if (HRStringUtils.isEmpty(entServiceLenValue) || HRStringUtils.equals(entServiceLenValue, "0")) {
                cardEntry.setChildVisible(false, i, "cardflexentservicelen");
            }
            String jobLevelInfo = candidateEntry.get(i).getString("candcardjoblevel");
            // A lone "-" also counts as having no job level to show.
            if (HRStringUtils.isEmpty(jobLevelInfo) || HRStringUtils.equals(jobLevelInfo, "-")) {
                cardEntry.setChildVisible(false, i, "cardflexjoblevel");
            }
        }
    }
}
