/*
 * Drives a probation confirmation dialog. On creation it is filled from the opener's custom
 * parameters, and it shows hover tips on the date fields that describe the allowed range. When the
 * plan number or unit changes, it recomputes the delayed pre-confirmation date. On the confirm
 * operation it checks the dates against the rule of the chosen operation (normal, advanced or
 * delayed) and cancels with a notification if a rule fails. The donothing_confirm operation chains
 * into confirm, and a successful confirm sends the whole data entity back to the parent view as a
 * map and closes the dialog.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveOperateEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenurePlanUnitEnum;

/**
 * @Description 确认申请单插件
 */
public class ConfirmApplyPlugin extends HRDynamicFormBasePlugin {
    /**
     * Changing either field recomputes delaypreposdate in propertyChanged, because the new date
     * depends on the number and the unit together.
     */
    private static final List<String> LISTEN_FIELDS = Lists.newArrayList("plannumber", "planunit");
    /**
     * Maps a plan unit number to the Calendar field that Calendar.add advances, and is filled once
     * in the static block. A unit not in the map gives null here, so the recomputation handles
     * only these three units.
     */
    private static final Map<String, Integer> FIELD = Maps.newHashMap();

    static {
        // DAY_OF_WEEK stands for days here: for Calendar.add on a Gregorian calendar it advances
        // whole days like DAY_OF_MONTH, so adding 10 moves the date 10 days forward across week
        // and month boundaries.
        FIELD.put(TenurePlanUnitEnum.DAY.getNumber(), Calendar.DAY_OF_WEEK);
        FIELD.put(TenurePlanUnitEnum.MONTH.getNumber(), Calendar.MONTH);
        FIELD.put(TenurePlanUnitEnum.YEAR.getNumber(), Calendar.YEAR);
    }

    /**
     * Operate key that beforeDoOperation validates and that afterDoOperation invokes after
     * donothing_confirm succeeds.
     */
    private static final String OP_CONFIRM = "confirm";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The values come from the custom parameters the opener put on the show parameter; a key
        // it did not supply yields null, and null is what gets set.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("person", params.get("person"));
        this.getModel().setValue("prepositivedate", params.get("prepositivedate"));
        this.getModel().setValue("planenddate", params.get("planenddate"));
        this.getModel().setValue("realstartdate", params.get("realstartdate"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DateEdit realPosDate = (DateEdit) this.getControl("realpositivedate");
        Date planEndDate = dataEntity.getDate("planenddate");
        Date realStartDate = dataEntity.getDate("realstartdate");
        String realStartDateStr = HRDateTimeUtils.format(realStartDate, "yyyy-MM-dd");
        // The plan end part of the tip is optional: with no plan end date it is an empty string,
        // so the tip shows only the lower bound.
        String planEndDateStr = Objects.isNull(planEndDate) ? "" : ResManager.loadKDString("<任期计划结束日期（{0}）",
                "ConfirmApplyPlugin_0", "tdc-cadm-formplugin",
                new Object[]{HRDateTimeUtils.format(planEndDate, "yyyy-MM-dd")});
                // Adds the normal-confirmation wording whatever the current operation is;
                // propertyChanged adds the wording that fits once operation changes.
                this. setTips(realPosDate, ResManager.loadKDString("试用实际开始日期（{0}）<=实际转正日期{1}",
                "ConfirmApplyPlugin_1", "tdc-cadm-formplugin",
                new Object[]{realStartDateStr, planEndDateStr}));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 确认时校验
        if (OP_CONFIRM.equals(source.getOperateKey())) {
            String operation = getModel().getDataEntity().getString("operation");
            if (PositiveOperateEnum.NORMAL.getNumber().equals(operation)) {// 按计划转正
                Date realPosDate = dataEntity.getDate("realpositivedate");
                Date planEndDate = dataEntity.getDate("planenddate");
                Date realStartDate = dataEntity.getDate("realstartdate");
                // Normal confirmation fails when the start day is after the confirmed day, or when
                // a plan end date exists and the confirmed day is not before it. The accepted
                // range is therefore start <= confirmed < plan end, or just start <= confirmed
                // when there is no plan end.
                if (HRDateTimeUtils.dayAfter(realStartDate, realPosDate)
                        || (!Objects.isNull(planEndDate) && !HRDateTimeUtils.dayBefore(realPosDate, planEndDate))) {
                    this.getView().showTipNotification(ResManager.loadKDString("“实际转正日期”应晚于或等于“试用实际开始日期”，且应早于“任期计划结束日期”。",
                            "ConfirmApplyPlugin_2", "tdc-cadm-formplugin", new Object[]{}));
                    args.setCancel(true);
                }
            } else if (PositiveOperateEnum.ADVANCED.getNumber().equals(operation)) {// 提前转正
                Date realStartDate = dataEntity.getDate("realstartdate");
                Date realPosDate = dataEntity.getDate("realpositivedate");
                Date prePosDate = dataEntity.getDate("prepositivedate");
                // Advanced confirmation also fails on the equality test, so the pre-confirmation
                // day itself is rejected. The confirmed day must satisfy start <= confirmed <
                // pre-confirmation, which matches the tip set in propertyChanged.
                if (HRDateTimeUtils.dayBefore(realPosDate, realStartDate)
                        || HRDateTimeUtils.dayBefore(prePosDate, realPosDate)
                        || HRDateTimeUtils.dayEquals(prePosDate, realPosDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("“实际转正日期”应早于或等于“预转正日期”，且应晚于或等于“试用实际开始日期”。",
                            "ConfirmApplyPlugin_3", "tdc-cadm-formplugin", new Object[]{}));
                    args.setCancel(true);
                }
            } else if (PositiveOperateEnum.DELAY.getNumber().equals(operation)) {// 延期转正
                Date prePosDate = dataEntity.getDate("prepositivedate");
                Date planEndDate = dataEntity.getDate("planenddate");
                Date delayPrePosDate = dataEntity.getDate("delaypreposdate");
                // Delayed confirmation fails when the new pre-confirmation day is before the
                // current one, or when a plan end exists and the new day is after it. Unlike the
                // other two branches, this one shows an error notification rather than a tip.
                if (HRDateTimeUtils.dayAfter(prePosDate, delayPrePosDate)
                        || (!Objects.isNull(planEndDate) && HRDateTimeUtils.dayBefore(planEndDate, delayPrePosDate))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“延长预转正日期”应早于“任期计划结束日期”，且应晚于“预转正日期”。",
                            "ConfirmApplyPlugin_4", "tdc-cadm-formplugin", new Object[]{}));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 确认后执行确认操作，成功后回传数据并关闭
        if ("donothing_confirm".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation(OP_CONFIRM);
        }
        if (OP_CONFIRM.equals(operateKey) && args.getOperationResult().isSuccess()) {
            // The data entity is converted to a map and handed to the parent before the dialog
            // closes, so the parent gets the field values as they stand at that moment.
            this.getView().returnDataToParent(HRDynamicObjectUtils.convertDynamicObjectToMap(this.getModel().getDataEntity()));
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // 转正处理方式，提示差异化
        String changeName = args.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Each operation value adds its own hover tip: normal and advanced describe
        // realpositivedate, and delayed describes delaypreposdate. The plan end part again drops
        // out when there is no plan end date.
        if ("operation".equals(changeName)) {
            String operation = dataEntity.getString("operation");
            DateEdit realPosDate = (DateEdit) this.getControl("realpositivedate");
            DateEdit delayPreDate = (DateEdit) this.getControl("delaypreposdate");
            Date planEndDate = dataEntity.getDate("planenddate");
            Date realStartDate = dataEntity.getDate("realstartdate");
            String realStartDateStr = HRDateTimeUtils.format(realStartDate, "yyyy-MM-dd");
            if (PositiveOperateEnum.NORMAL.getNumber().equals(operation)) {
                String planEndDateStr = Objects.isNull(planEndDate) ? "" : ResManager.loadKDString("<任期计划结束日期（{0}）",
                        "ConfirmApplyPlugin_0", "tdc-cadm-formplugin",
                        new Object[]{HRDateTimeUtils.format(planEndDate, "yyyy-MM-dd")});
                this.setTips(realPosDate, ResManager.loadKDString("试用实际开始日期（{0}）<=实际转正日期{1}",
                        "ConfirmApplyPlugin_1", "tdc-cadm-formplugin",
                        new Object[]{realStartDateStr, planEndDateStr}));
            }
            if (PositiveOperateEnum.ADVANCED.getNumber().equals(operation)) {
                this.setTips(realPosDate, ResManager.loadKDString("试用实际开始日期（{0}）<=实际转正日期<预转正日期",
                        "ConfirmApplyPlugin_5", "tdc-cadm-formplugin",
                        new Object[]{realStartDateStr}));
            }
            if (PositiveOperateEnum.DELAY.getNumber().equals(operation)) {
                String planEndDateStr = Objects.isNull(planEndDate) ? "" : ResManager.loadKDString("<=任期计划结束日期（{0}）",
                        "ConfirmApplyPlugin_6", "tdc-cadm-formplugin",
                        new Object[]{HRDateTimeUtils.format(planEndDate, "yyyy-MM-dd")});
                this.setTips(delayPreDate, ResManager.loadKDString("“预转正日期”应早于“延长预转正日期”{0}。",
                        "ConfirmApplyPlugin_7", "tdc-cadm-formplugin",
                        new Object[]{planEndDateStr}));
            }
        }
        // 延期转正
        if (LISTEN_FIELDS.contains(changeName)) {
            Date prePosDate = dataEntity.getDate("prepositivedate");
            String planUnit = dataEntity.getString("planunit");
            int planNum = dataEntity.getInt("plannumber");
            if (!HRStringUtils.isEmpty(planUnit) && planNum != 0) {
                Calendar delayPrePosDate = Calendar.getInstance();
                delayPrePosDate.setTime(prePosDate);
                delayPrePosDate.add(FIELD.get(planUnit), planNum);
                // Writing the result overwrites any delayed date the user typed, and the success
                // notice tells them so.
                this.getModel().setValue("delaypreposdate", delayPrePosDate.getTime());
                this.getView().showSuccessNotification(ResManager.loadKDString("已更新预转正日期。",
                        "ConfirmApplyPlugin_8", "tdc-cadm-formplugin", new Object[]{}));
            }
        }
    }

    /**
     * Wraps the text in a LocaleString and attaches it to the given date control as a plain text
     * tip shown on hover.
     */
    private void setTips(DateEdit dateEdit, String localeValue) {
        LocaleString localeString = new LocaleString();
        localeString.setLocaleValue(localeValue);
        Tips tips = new Tips();
        tips.setContent(localeString);
        tips.setType("text");
        tips.setTriggerType("hover");
        dateEdit.addTips(tips);
    }
}
