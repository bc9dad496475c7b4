/*
 * Fills a paged card entry with the cadres linked to the position chosen on the current form,
 * which can be a standard position, a position or a job. The first load for a given type and id
 * queries the employee-position-organization relations and caches three things in the page cache:
 * a person-to-relation map, the ordered person ids and the page total. Later page flips for the
 * same choice read only the cache. Each page takes ten ids, fetches their person info and job
 * relations, and turns them into card rows with age, gender, service lengths and job level text.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * 酝酿动议单，岗位可选干部服务类
 *
 */
public class BrewBillPositionPersonFormService {
    private static final Log logger = LogFactory.getLog(BrewBillPositionPersonFormService.class);

    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);
    private static final BrewBillCandidateFormService candidateFormService = ServiceFactory.getService(BrewBillCandidateFormService.class);
    private static final int PAGE_SIZE = 10; // 每页记录数
    /**
     * These three cache keys hold the position signature, the serialized person-to-relation map
     * and the serialized id list. The map and the list are reused only while the signature matches
     * the current choice.
     */
    private static final String KEY_SIGN_POS_ID = "signPosId";
    private static final String KEY_PER_POS_ORG_REL_MAP = "perPosOrgRelMap";
    private static final String KEY_ALL_PERSON_IDS = "allPersonIds";

    /**
     * 用于加载岗位可拣选干部列表分录
     *
     * @param plugin
     */
    public void loadPositionPersonCardEntry(final AbstractFormPlugin plugin, final int page) { // NOSONAR 加载拣选岗位候选人列表-卡片分录
        // Pages below 1 are clamped, so 0 and -2 both load page 1.
        final int currentPage = page < 1 ? 1 : page;

        final IFormView formView = plugin.getView();
        // 首页时禁用上一页按钮
        formView.setEnable(currentPage != 1, "prepage");
        // 当前页码
        formView.getModel().setValue("currentpage", currentPage);
        final IPageCache pageCache = formView.getPageCache();
        // The total is restored first because the cached branch below does not recompute it, while
        // the next-page check reads it from the model.
        final String cachedTotalPageStr = pageCache.get("totalpage");
        if (HRStringUtils.isNotEmpty(cachedTotalPageStr)) {
            final int cachedTotalPage = Integer.parseInt(cachedTotalPageStr);
            formView.getModel().setValue("totalpage", cachedTotalPage);
        }

        DynamicObject dataEntity = formView.getModel().getDataEntity();
        DynamicObject posDynObj = null;
        String sign = "";
        // A null type becomes empty, so it matches none of the three types below; the list is then
        // hidden and the method returns.
        String positionType = dataEntity.getString("positiontype") == null ? "" : dataEntity.getString("positiontype");
        if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
            posDynObj = dataEntity.getDynamicObject("brewstandardposition");
            sign = "stdposition";
        }
        if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
            posDynObj = dataEntity.getDynamicObject("brewposition");
            sign = "position";
        }
        if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
            posDynObj = dataEntity.getDynamicObject("brewjob");
            sign = "job";
        }

        if (posDynObj == null) {
            formView.setVisible(Boolean.FALSE, new String[]{"totalcadres", "pagingflex"});
            return;
        }
        final Long posId = posDynObj.getLong("id");
        // Type "position" with id 123 gives "position-123". Changing either the type or the id
        // changes the signature and forces a new query.
        final String signPosId = String.format("%s-%d", sign, posId);
        final String cachedSignPosId = pageCache.get(KEY_SIGN_POS_ID);
        // key为人员id，value为员工岗位任职关系信息
        Map<Long, Map> perPosOrgRelMap = new HashMap<>();
        List<Long> allPersonIds;
        if (signPosId.equals(cachedSignPosId)) {
            final String perPosOrgRelMapStr = pageCache.get(KEY_PER_POS_ORG_REL_MAP);

            perPosOrgRelMap = (Map<Long, Map>) SerializationUtils.deSerializeFromBase64(perPosOrgRelMapStr);
            allPersonIds = (List<Long>) SerializationUtils.deSerializeFromBase64(pageCache.get(KEY_ALL_PERSON_IDS));
        } else {
            final Map<String, Object> personMap = brewBillApplicationService.queryEmpOrgRelByPos(sign, posId);
            logger.info("listEmpOrgRelByPos return data:{}", personMap);
            // A failed query returns before the signature is cached, so the next call queries
            // again, and the card entry keeps its old rows.
            final boolean success = (boolean) personMap.get("success");
            if (!success) {
                return;
            }
            pageCache.put(KEY_SIGN_POS_ID, signPosId);

            // Each value in "data" is a list of relation maps. Every map that carries an
            // "hrpi_person" entry is stored under that person's id, so a later map for the same
            // person replaces an earlier one.
            final Map<String, Object> data = (Map<String, Object>) personMap.get("data");
            final Map<Long, Map> finalPerPosOrgRelMap = perPosOrgRelMap;
            data.entrySet().forEach(entry -> {
                final List<Map> value = (List<Map>) entry.getValue();
                value.stream().forEach(map -> {
                    final Map person = (Map) map.get("hrpi_person");
                    if (person != null) {
                        final Long pId = (Long) person.get("id");
                        finalPerPosOrgRelMap.put(pId, map);
                    }
                });
            });

            pageCache.put(KEY_PER_POS_ORG_REL_MAP, SerializationUtils.serializeToBase64(perPosOrgRelMap));
            // The ids follow the HashMap's key order. That order then fixes which persons fall on
            // each page for as long as the cache is reused.
            allPersonIds = new ArrayList<>(finalPerPosOrgRelMap.keySet());
            pageCache.put(KEY_ALL_PERSON_IDS, SerializationUtils.serializeToBase64(allPersonIds));
            // 显示拣选干部数量
            final Label totalNumLabel = formView.getControl("totalnum");
            final String totalNumStr = ResManager.loadKDString("共{0}条", "BrewBillPositionPersonFormService_0", "tdc-cadm-formplugin", allPersonIds.size());
            totalNumLabel.setText(totalNumStr);

            // This is a ceiling division. For example, 25 persons give 24/10+1 = 3 pages, 10 give
            // 1, and 0 give -1/10+1 = 1, because Java integer division truncates toward zero.
            final int totalPage = (allPersonIds.size() - 1) / PAGE_SIZE + 1;
            formView.getModel().setValue("totalpage", totalPage);
            pageCache.put("totalpage", String.valueOf(totalPage));
        }

        // This value was set either from the cache at the start of the method or by the query
        // branch just above.
        final int totalPage = (int) formView.getModel().getValue("totalpage");
        // 尾页时禁用下一页按钮
        formView.setEnable(currentPage != totalPage, "nextpage");

        final boolean allPersonIdsIsNotEmpty = allPersonIds.size() > 0;
        // 页码大于1，才显示分页的flex布局
        formView.setVisible(allPersonIds.size() > PAGE_SIZE, "pagingflex");
        // 总的拣选干部数大于0，才显示拣选岗位候选人列表卡片；否则隐藏
        formView.setVisible(allPersonIdsIsNotEmpty, "totalcadres");

        if (allPersonIdsIsNotEmpty) {
            // 员工编号集合，用于查询最新任职的岗位任职关系；
            final List<Long> employeeIds = new ArrayList<>(PAGE_SIZE);
            // 加载岗位拣选候选人信息；键为人员id
            final Map<Long, Map<String, Object>> personInfoList = new HashMap<>(16);

            // 每一页的人员id区间
            int fromIndex = (currentPage - 1) * PAGE_SIZE;
            fromIndex = fromIndex < 0 ? 0 : fromIndex;
            int toIndex = currentPage * PAGE_SIZE;
            // For example, page 3 of 25 ids gives from 20 and to 30, which is clamped to 25, so
            // five ids are shown.
            toIndex = toIndex > allPersonIds.size() ? allPersonIds.size() : toIndex;
            final List<Long> personIds = allPersonIds.subList(fromIndex, toIndex);
            // Info maps are read by "id", "age", "gender_id", "servicelen" and "entservicelen".
            final List<Map<String, Object>> personInfos = ExternalDataService.listPersonInfos(personIds);
            for (final Map<String, Object> personInfoMap : personInfos) {
                final Long perId = (Long) personInfoMap.get("id");
                final Map<String, Map> value = perPosOrgRelMap.get(perId);
                final Map hrpiEmpposorgrel = value.get("hrpi_empposorgrel");
                // A person without an "hrpi_empposorgrel" entry gets neither a card nor an
                // employee id in the job relation query.
                if (hrpiEmpposorgrel == null) {
                    continue;
                }
                // The card data is keyed by the relation's person id, and the employee id goes to
                // the job relation query.
                final long employeeId = (long) hrpiEmpposorgrel.get("employee_id");
                final long personId = (long) hrpiEmpposorgrel.get("person_id");
                employeeIds.add(employeeId);

                final Object serviceLength = personInfoMap.get("entservicelen");
                final Object socialServiceLen = personInfoMap.get("servicelen");

                final Map<String, Object> rltMap = new HashMap<>(16);
                rltMap.put("servicelength", serviceLength);
                rltMap.put("socialServiceLen", socialServiceLen);
                rltMap.put("person.id", personId);
                final Object genderId = personInfoMap.get("gender_id");
                final Object age = personInfoMap.get("age");
                rltMap.put("gender.id", genderId);
                rltMap.put("age", age);
                // personInfoList is a HashMap, so the cards follow its iteration order rather than
                // the order of personIds.
                personInfoList.put(personId, rltMap);
            }

            // The result is keyed by person id and is matched to each card in
            // getPositionCardPersonInfo.
            final Map<Long, Map<String, Object>> empJobRelInfo = brewBillApplicationService.getEmpJobRelGroupByPersonId(employeeIds);
            final List<Map<String, Object>> personCardInfoList = new ArrayList<>(personInfoList.values());

            final List<Map<String, Object>> positionPersonInfo = getPositionCardPersonInfo(personCardInfoList, empJobRelInfo);
            setPositionPersonCardEntry(positionPersonInfo, plugin);
        } else {
            // 移除分录原有的数据
            final IDataModel model = formView.getModel();
            // With no persons, the old rows are cleared and the entry is redrawn empty.
            model.deleteEntryData("pospersonentry");
            formView.updateView("pospersonentry");
        }
    }

    /**
     * Clears the existing rows first, so an empty list leaves the entry with no rows. Otherwise it
     * creates one row per person in a single batch and writes the card values in list order.
     */
    private void setPositionPersonCardEntry(final List<Map<String, Object>> positionCardPersonInfo, final AbstractFormPlugin plugin) {
        final IDataModel model = plugin.getView().getModel();
        // 移除分录原有的数据
        model.deleteEntryData("pospersonentry");
        model.updateCache();

        final int size = positionCardPersonInfo.size();
        if (size <= 0) {
            return;
        }

        final CardEntry cardEntry = plugin.getControl("pospersonentry");
        // The row creation and value writes sit between beginInit and endInit, and the view is
        // refreshed before endInit.
        model.beginInit();
        final int[] entryIndex = model.batchCreateNewEntryRow("pospersonentry", size);
        for (int i = 0; i < size; i++) {
            final Map<String, Object> personInfo = positionCardPersonInfo.get(i);
            final Long personId = (Long) personInfo.get("card_person");
            final String age = (String) personInfo.get("card_age");
            final Long genderId = (Long) personInfo.get("card_gender");
            final String serviceLen = (String) personInfo.get("card_servicelen");
            final String entServiceLen = (String) personInfo.get("card_entservicelen");
            final String jobLevelInfo = (String) personInfo.get("card_joblevel");

            model.setValue("posperson", personId, entryIndex[i]);
            model.setValue("posperage", age, entryIndex[i]);
            model.setValue("pospergender", genderId, entryIndex[i]);
            model.setValue("posperservicelen", serviceLen, entryIndex[i]);
            model.setValue("posperentservicelen", entServiceLen, entryIndex[i]);
            // The job level is written only when non-empty; otherwise the new row keeps its
            // default value.
            if (HRStringUtils.isNotEmpty(jobLevelInfo)) {
                model.setValue("posperjoblevel", jobLevelInfo, entryIndex[i]);
            }
        }
        plugin.getView().updateView("pospersonentry");
        model.endInit();
    }

    /**
     * Converts the raw info maps, keyed "person.id", "age" and so on, into the "card_" keys read
     * by setPositionPersonCardEntry, and adds the job level text from the job relation map.
     */
    private List<Map<String, Object>> getPositionCardPersonInfo(final List<Map<String, Object>> personInfoList,
                                                                final Map<Long, Map<String, Object>> empJobRelInfo) {
        final List<Map<String, Object>> positionPersonInfoList = new ArrayList<>(personInfoList.size());
        for (final Map<String, Object> personInfo : personInfoList) {
            final Map<String, Object> personInfoMap = new HashMap<>(16);
            final Long personId = (Long) personInfo.get("person.id");
            personInfoMap.put("card_person", personId);
            // A missing age becomes 0, which is stored as "0".
            final Object age = HRObjectUtils.isEmpty(personInfo.get("age")) ? 0 : personInfo.get("age");
            personInfoMap.put("card_age", String.valueOf(age));
            personInfoMap.put("card_gender", personInfo.get("gender.id"));
            // Service lengths are rounded away from zero to one decimal and have trailing zeros
            // stripped: 3.21 gives "3.3", 5.00 gives "5", and null gives "0".
            final String socialServiceLen = personInfo.get("socialServiceLen") == null ? "0" : ((BigDecimal) personInfo.get("socialServiceLen")).setScale(1, RoundingMode.UP).stripTrailingZeros().toPlainString();
            personInfoMap.put("card_servicelen", socialServiceLen);
            final String serviceLength = personInfo.get("servicelength") == null ? "0" : ((BigDecimal) personInfo.get("servicelength")).setScale(1, RoundingMode.UP).stripTrailingZeros().toPlainString();
            personInfoMap.put("card_entservicelen", serviceLength);

            // The sequence and level are joined, and the grade follows with a hyphen only when
            // both parts are non-empty. For example, "M", "3" and "A" give "M3-A", empty sequence
            // and level give "A", and a person with no relation gives "".
            final StringBuilder jobLevelInfo = new StringBuilder();
            final Map<String, Object> empJobRel = empJobRelInfo.get(personId);
            if (empJobRel != null) {
                final String jobSeq = CastUtils.setDefaultValueIfNullObject(empJobRel.get("jobseq.name"), String.class);
                final String jobLevel = CastUtils.setDefaultValueIfNullObject(empJobRel.get("joblevel.name"), String.class);
                jobLevelInfo.append(jobSeq).append(jobLevel);

                final String jobGrade = CastUtils.setDefaultValueIfNullObject(empJobRel.get("jobgrade.name"), String.class);
                if (HRStringUtils.isNotEmpty(jobLevelInfo.toString()) && HRStringUtils.isNotEmpty(jobGrade)) {
                    jobLevelInfo.append("-").append(jobGrade);
                } else {
                    jobLevelInfo.append(jobGrade);
                }
            }

            personInfoMap.put("card_joblevel", jobLevelInfo.toString());
            positionPersonInfoList.add(personInfoMap);
        }

        return positionPersonInfoList;
    }
}
