/*
 * Shows, in a modal form, how a candidate's current post compares with a brew target post, and
 * hands the rows back when the user confirms. Before binding, initInfoFromParent copies the custom
 * parameters sent by the opener into header fields and picks the caption of the requirement
 * column. initMatchEntry then rebuilds the match entry with one row per
 * BrewPersonPositionMatchEnum value, filled from the Base64 list passed as matchdata. Clicking
 * btnok turns the entry rows back into BrewMatchBo objects keyed by employee id, returns them to
 * the parent as a Base64 string and closes the view.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewPersonPositionMatchEnum;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * @description 酝酿匹配详情插件，用于展现候选人当前人事信息与酝酿目标岗位要求的匹配结果。
 */
public class BrewMatchDetailPlugin extends HRDynamicFormBasePlugin {
    /**
     * Key of the confirm button; registerListener subscribes to it and click compares against it,
     * so both places must use the same key.
     */
    private static final String BTN_OK = "btnok";

    // region Overrides

    @Override
    public void beforeBindData(EventObject e) {
        // Header values and entry rows are both set here, before data binding, so the form opens
        // already filled.
        super.beforeBindData(e);
        // 1-展示父窗口传过来的参数。
        initInfoFromParent();
        // 2-初始化匹配结果信息表。
        initMatchEntry();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            // The map holds a single entry: the employee id from the header maps to a list built
            // from every row of matchentry.
            Map<Long, List<BrewMatchBo>> matchResult = getBrewMatchData();
            // Returned as a Base64 string, the same encoding the opener uses for matchdata; the
            // view is closed only after the data has been handed over.
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(matchResult));
            this.getView().close();
        }
    }

    // endregion Overrides

    // region Private Methods

    /**
     * 获取匹配结果数据。
     */
    private Map<Long, List<BrewMatchBo>> getBrewMatchData() {
        List<BrewMatchBo> brewMatchBoList = new ArrayList<>(); // 匹配结果。

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 候选人员工Id。
        Long employeeId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("employee"));
        // 目标岗位Id。
        Long brewPositionId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("brewposition"));
        DynamicObjectCollection matchEntry = this.getModel().getEntryEntity("matchentry");
        for (DynamicObject entry : matchEntry) {
            BrewMatchBo brewMatchBo = new BrewMatchBo();
            // Each returned object carries only the target id, the result and the item key; person
            // info and the position requirement are not copied back.
            brewMatchBo.setMatchPositionId(brewPositionId);
            brewMatchBo.setMatchResult(entry.getString("matchresult"));
            brewMatchBo.setMatchItemNumber(entry.getString("itemkey"));
            brewMatchBoList.add(brewMatchBo);
        }
        Map<Long, List<BrewMatchBo>> matchResult = new HashMap<>(16);
        matchResult.put(employeeId, brewMatchBoList);
        return matchResult;
    }

    /**
     * 初始化匹配结果信息表
     */
    private void initMatchEntry() {
        // 1-获取匹配结果数据。
        String dataBase64String = (String) this.getView().getFormShowParameter().getCustomParam("matchdata");
        // matchdata must be present: the whole list is deserialized and indexed by item number,
        // and Collectors.toMap throws IllegalStateException if two entries share an item number.
        List<BrewMatchBo> matchData = (List<BrewMatchBo>) SerializationUtils.deSerializeFromBase64(dataBase64String);
        Map<String, BrewMatchBo> brewMatchBoMap = matchData.stream().collect(Collectors.toMap(BrewMatchBo::getMatchItemNumber, data -> data));
        // 2-展现
        BrewPersonPositionMatchEnum[] matchItems = BrewPersonPositionMatchEnum.values();
        // Clearing first keeps a repeated bind from stacking a second set of rows.
        this.getModel().deleteEntryData("matchentry");
        int[] newEntryRow = this.getModel().batchCreateNewEntryRow("matchentry", matchItems.length);
        for (int i = 0; i < newEntryRow.length; i++) {
            String matchItemNumber = matchItems[i].getNumber();
            String matchItemName = matchItems[i].getName();
            // Looked up by item number, so each enum item needs an entry with the same number in
            // matchdata before its cells can be filled.
            BrewMatchBo brewMatchBo = brewMatchBoMap.get(matchItemNumber);
            this.getModel().setValue("itemkey", matchItemNumber, i);
            this.getModel().setValue("matchitem", matchItemName, i);
            // personinfo is stored as a LocaleString and reduced here to the text for the current
            // locale, while the position requirement is passed as is.
            this.getModel().setValue("personinfo", brewMatchBo.getPersonInfo().getLocaleValue(), i);
            this.getModel().setValue("positioninfo", brewMatchBo.getPositionReq(), i);
            // 对匹配结果进行赋值。匹配结果为空或为30时不展现。
            String matchResult = brewMatchBo.getMatchResult();
            // Example: a non-empty result other than "30" is written to the row; an empty result
            // or "30" leaves matchresult unset in that row.
            if (!HRStringUtils.isEmpty(matchResult) && !"30".equals(matchResult)) {
                this.getModel().setValue("matchresult", matchResult, i);
            }
        }
    }

    /**
     * 从父窗口获取参数设置表单相关信息。
     */
    private void initInfoFromParent() {
        // Ids arrive as strings and are parsed below; only the admin org value is passed through
        // untyped.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 父窗口参数。
        String employeeId = (String) customParams.get("candcardemployee");
        String positionId = (String) customParams.get("candcardposition");  // 候选人任职岗位。
        String stdPositionId = (String) customParams.get("candcardstdposition");  // 候选人任职标准岗位。
        String jobId = (String) customParams.get("candcardjob");  // 候选人任职标准岗职。
        String positionType = (String) customParams.get("positiontype"); // 卡片类型。
        String candPositionType = (String) customParams.get("candcardpositiontype"); // 候选人任职类型。
        Object adminOrgId = customParams.get("candcardadminorg");
        // brewObject is the target id for whichever card type positiontype names.
        String brewPositionId = (String) customParams.get("brewObject");  // 目标岗位。

        // positioninfo is the entry column that initMatchEntry fills with the requirement text;
        // its caption is changed to name the kind of target.
        TextEdit positionInfoText = (TextEdit) this.getControl("positioninfo");
        // 标准岗位
        if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
            this.getModel().setValue("brewstandardposition", Long.valueOf(brewPositionId));
            positionInfoText.setCaption(new LocaleString(ResManager.loadKDString("酝酿标准岗位要求", "BrewMatchDetailPlugin_0", "tdc-cadm-formplugin", new Object[0])));
        }
        // 岗位
        if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
            this.getModel().setValue("brewposition", Long.valueOf(brewPositionId));
            positionInfoText.setCaption(new LocaleString(ResManager.loadKDString("酝酿岗位要求", "BrewMatchDetailPlugin_1", "tdc-cadm-formplugin", new Object[0])));
        }
        // 岗职
        if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
            this.getModel().setValue("brewjob", Long.valueOf(brewPositionId));
            positionInfoText.setCaption(new LocaleString(ResManager.loadKDString("酝酿职位要求", "BrewMatchDetailPlugin_2", "tdc-cadm-formplugin", new Object[0])));
        }

        // 候选人人员信息。
        this.getModel().setValue("employee", Long.valueOf(employeeId));
        // A missing post id becomes 0; for example, when candcardjob is absent, personjob is set
        // to 0.
        this.getModel().setValue("personposition", Long.valueOf(positionId == null ? 0L : Long.parseLong(positionId)));
        this.getModel().setValue("personstdposition", Long.valueOf(stdPositionId == null ? 0L : Long.parseLong(stdPositionId)));
        this.getModel().setValue("personjob", Long.valueOf(jobId == null ? 0L : Long.parseLong(jobId)));
        this.getModel().setValue("positiontype", positionType);
        this.getModel().setValue("candcardpositiontype", candPositionType);
        this.getModel().setValue("candcardadminorg", adminOrgId);
        // 候选人个人信息。
        DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
        // Reads employee back after it was set above, so this order matters: the person id comes
        // from the person field of the referenced employee object.
        Long personId = HRDyObjectPropUtil.getId(employee.getDynamicObject("person"));
        this.getModel().setValue("person", personId);
    }


    // endregion Private Methods
}
