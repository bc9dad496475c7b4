/*
 * Drives a card that shows, for one candidate employee and one brew bill, whether each match item
 * fits the target post, and opens the detail form on request. afterBindData first writes the
 * fields of the candidate's primary employment record to the page cache. It then loads the stored
 * match results, caches them as Base64 and makes one of three labels visible per item. Clicking
 * matchdetail rebuilds the list from the page cache and, together with the cached record fields
 * and the card's own custom parameters, opens cadm_brewmatchdetail as a modal form in view status.
 * The page cache is the state shared between the bind and the click, so the bind must run first.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewPersonPositionMatchEnum;
import kd.tdc.cadm.bussiness.util.CastUtils;

/**
 * @Description 酝酿模块岗位匹配卡片插件。
 */
public class PositionMatchPlugin extends HRDynamicFormBasePlugin {

    /**
     * Static service instance shared by all instances of the plugin, used for the record lookup
     * and the match result query.
     */
    private static final BrewBillApplicationService brewBillApplicationService =
            ServiceFactory.getService(BrewBillApplicationService.class);
    /**
     * Page cache key of the Base64 match list, written in afterBindData and read in
     * showMatchDetailForm.
     */
    private static final String CACHE_BREWMATCHDATA = "brewmatchdata";
    private static final String BTN_MATCHDETAIL = "matchdetail";
    /**
     * Page cache keys for the primary record's admin org and post type, forwarded as
     * candcardadminorg and candcardpositiontype.
     */
    private static final String ADMIN_ORG_ID = "adminorgId";
    private static final String PERSON_POSITION_TYPE = "personPositionType";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_MATCHDETAIL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // brewbillid, employeeid and personid arrive as strings and are parsed with Long.valueOf,
        // so all three must be present and numeric.
        String brewBillId = (String) this.getView().getFormShowParameter().getCustomParam("brewbillid");
        String employeeId = (String) this.getView().getFormShowParameter().getCustomParam("employeeid");
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");

        // 查询员工人事记录。
        queryEmpposorgrels(Long.valueOf(personId));

        // 查询匹配结果。
        List<BrewMatchBo> brewMatchData = getBrewMatchData(brewBillId, employeeId);
        // Cached so that the click handler can reuse the list without a second query; page cache
        // values are strings, hence the Base64 encoding.
        this.getPageCache().put(CACHE_BREWMATCHDATA, SerializationUtils.serializeToBase64(brewMatchData));

        // 初始化卡片显示内容。
        initPositionMatchLabel(brewMatchData);

        // Hiding the button when there are no results also keeps showMatchDetailForm, which reads
        // the first element of the cached list, from being reached with an empty list.
        if (CollectionUtils.isEmpty(brewMatchData)) {
            this.getView().setVisible(Boolean.FALSE, BTN_MATCHDETAIL);
        }
    }

    /**
     * 查询员工人事记录。
     *
     * @param personId 人员Id
     */
    public void queryEmpposorgrels(Long personId) {
        Map<Long, List<Map<String, Object>>> personEmpposorgrelMap =
                brewBillApplicationService.queryEmpposorgrels(Collections.singletonList(personId));
        Map<Long, Map<String, Object>> primaryEmpposorgrelMap = new HashMap<>(16);
        // 获取每个人的主任职数据
        for (Map.Entry<Long, List<Map<String, Object>>> entry : personEmpposorgrelMap.entrySet()) {
            // Keeps the first record flagged isprimary for each person; a person with no such
            // record is left out of the map.
            Optional<Map<String, Object>> optionalObject =
                    entry.getValue().stream().filter(objMap -> objMap.get("isprimary").equals(Boolean.TRUE)).findFirst();
            if (optionalObject.isPresent()) {
                primaryEmpposorgrelMap.put(entry.getKey(), optionalObject.get());
            }
        }
        Map<String, Object> primaryEmpposorgrelInfo = primaryEmpposorgrelMap.get(personId);
        // With no primary record an empty map is used, so each field below is whatever CastUtils
        // returns for a null input.
        if (primaryEmpposorgrelInfo == null) {
            primaryEmpposorgrelInfo = new HashMap<>(16);
        }
        // 获取行政组织、任职岗位、任职岗职、任职标准岗位和任职类型。
        Long adminorgId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("adminorg_id"), Long.class);
        String personPositionType = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("apositiontype"), String.class);
        Long positionId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("position_id"), Long.class);
        Long jobId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("job_id"), Long.class);
        Long stdPositionId = CastUtils.setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("stdposition_id"), Long.class);

        // Stored as strings because the page cache holds text; String.valueOf is applied to
        // whatever CastUtils returned.
        getPageCache().put(ADMIN_ORG_ID, String.valueOf(adminorgId));
        getPageCache().put(PERSON_POSITION_TYPE, personPositionType);
        getPageCache().put("candcardposition", String.valueOf(positionId));
        getPageCache().put("candcardstdposition", String.valueOf(stdPositionId));
        getPageCache().put("candcardjob", String.valueOf(jobId));
    }

    /**
     * 初始化人员匹配信息显示。
     *
     * @param brewMatchData 人员匹配信息。
     */
    private void initPositionMatchLabel(List<BrewMatchBo> brewMatchData) {
        // Each result's item number is matched against the enum numbers; a number with no enum
        // value, or an enum value without a case below, changes no label.
        for (BrewMatchBo brewMatchBo : brewMatchData) {
            String matchResult = brewMatchBo.getMatchResult(); // 匹配结果。
            String matchItemNumber = brewMatchBo.getMatchItemNumber(); // 匹配项。
            Arrays.stream(BrewPersonPositionMatchEnum.values())
                    .filter(matchEnum -> matchEnum.getNumber().equals(matchItemNumber)).findFirst().ifPresent(positionMatchEnum -> {
                switch (positionMatchEnum) {
                    case DIPLOMA: {
                        setMatchLabelVisible(matchResult, "diplomamatch1", "diplomamatch2", "diplomamatch3");
                        break;
                    }
                    case AGE: {
                        setMatchLabelVisible(matchResult, "agematch1", "agematch2", "agematch3");
                        break;
                    }
                    case KNOWLEDGE: {
                        setMatchLabelVisible(matchResult, "knowledgematch1", "knowledgematch2", "knowledgematch3");
                        break;
                    }
                    case SKILL: {
                        setMatchLabelVisible(matchResult, "skillmatch1", "skillmatch2", "skillmatch3");
                        break;
                    }
                    case ABILITY: {
                        setMatchLabelVisible(matchResult, "abilitymatch1", "abilitymatch2", "abilitymatch3");
                        break;
                    }
                    case EXPERIENCE: {
                        setMatchLabelVisible(matchResult, "expmatch1", "expmatch2", "expmatch3");
                        break;
                    }
                    default:
                        break;
                }
            });
        }
    }

    private void setMatchLabelVisible(String matchResult, String defaultLabel, String fitLabel, String unFitLabel) {
        // Exactly one of the three labels ends up visible: the fit label for the FIT code, the
        // unfit label for the UNFIT code, and the default label for any other code.
        if (matchResult.equals(BrewMatchBo.MatchCode.FIT.getMatchCode())) {
            // 适配。
            this.getView().setVisible(Boolean.TRUE, fitLabel);
            this.getView().setVisible(Boolean.FALSE, unFitLabel, defaultLabel);
        } else if (matchResult.equals(BrewMatchBo.MatchCode.UNFIT.getMatchCode())) {
            // 不适配。
            this.getView().setVisible(Boolean.TRUE, unFitLabel);
            this.getView().setVisible(Boolean.FALSE, fitLabel, defaultLabel);
        } else {
            // 匹配项目不上的默认情况。
            this.getView().setVisible(Boolean.TRUE, defaultLabel);
            this.getView().setVisible(Boolean.FALSE, fitLabel, unFitLabel);
        }
    }

    private List<BrewMatchBo> getBrewMatchData(String brewBillId, String employeeId) {
        // Both ids are parsed from the custom parameter strings; each stored result row becomes
        // one BrewMatchBo.
        DynamicObject[] brewMatchDys = brewBillApplicationService.queryBrewMatchResult(Long.valueOf(brewBillId),
                Long.valueOf(employeeId));
        // 处理数据。
        return Arrays.stream(brewMatchDys).map(matchResultDy -> {
            BrewMatchBo brewMatchBo = new BrewMatchBo();
            // The bill id is taken from the argument, not from the stored row.
            brewMatchBo.setBrewBillId(Long.valueOf(brewBillId));
            brewMatchBo.setCandEmployeeId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("candemployee")));
            brewMatchBo.setPersonPositionId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("personposition")));
            brewMatchBo.setMatchPositionId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("matchposition")));
            brewMatchBo.setMatchResult(matchResultDy.getString("matchresult"));
            brewMatchBo.setMatchItemNumber(matchResultDy.getString("matchitemnumber"));
            brewMatchBo.setPersonInfo(matchResultDy.getLocaleString("personinfo"));
            brewMatchBo.setPositionReq(matchResultDy.getLocaleString("positionreq"));
            brewMatchBo.setPositionType(matchResultDy.getString("positiontype"));
            return brewMatchBo;
        }).collect(Collectors.toList());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(BTN_MATCHDETAIL)) {
            // 显示详细匹配信息。
            showMatchDetailForm();
        }
    }

    /**
     * 展示详细匹配信息。
     */
    private void showMatchDetailForm() {
        String positionType = (String) this.getView().getFormShowParameter().getCustomParam("positiontype");
        // This card's own candcardposition parameter must be present as a Long, unlike the string
        // ids read in afterBindData; a null value would throw on unboxing.
        long positionId = (Long) this.getView().getFormShowParameter().getCustomParam("candcardposition");
        String matchDataBase64String = this.getPageCache().get(CACHE_BREWMATCHDATA);
        List<BrewMatchBo> brewMatchBoList = (List<BrewMatchBo>) SerializationUtils.deSerializeFromBase64(matchDataBase64String);

        Map<String, Object> customParams = new HashMap<>(16);
        // Every result in the list was queried for one employee, so the first element supplies the
        // employee and post ids for the whole list.
        customParams.put("candcardemployee", String.valueOf(brewMatchBoList.get(0).getCandEmployeeId()));
        // This value is later replaced by the cached primary-record post, because the same key is
        // put again further down.
        customParams.put("candcardposition", String.valueOf(brewMatchBoList.get(0).getPersonPositionId()));
        customParams.put("brewposition", String.valueOf(brewMatchBoList.get(0).getMatchPositionId()));
        // The full list is forwarded as matchdata, which the detail form turns into its match
        // entry rows.
        customParams.put("matchdata", SerializationUtils.serializeToBase64(brewMatchBoList));
        customParams.put("positiontype", positionType);
        // brewObject carries this card's candcardposition parameter as the brew target id, and
        // positiontype tells the detail form which kind of target it is.
        customParams.put("brewObject", String.valueOf(positionId));

        String adminorgId = this.getPageCache().get(ADMIN_ORG_ID);
        String personPositionType = this.getPageCache().get(PERSON_POSITION_TYPE);
        customParams.put("candcardadminorg", adminorgId);
        customParams.put("candcardpositiontype", personPositionType);
        // Overwrites the candcardposition value put above, so the detail form receives the post
        // cached by queryEmpposorgrels.
        customParams.put("candcardposition", this.getPageCache().get("candcardposition"));
        customParams.put("candcardstdposition", this.getPageCache().get("candcardstdposition"));
        customParams.put("candcardjob", this.getPageCache().get("candcardjob"));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_brewmatchdetail");
        // Opened modally in VIEW status, on top of this card.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setStatus(OperationStatus.VIEW);

        this.getView().showForm(formShowParameter);
    }
}
