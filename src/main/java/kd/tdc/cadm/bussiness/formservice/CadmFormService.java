package kd.tdc.cadm.bussiness.formservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;

/**
 * @description:干部任免表单公共服务
 */
public class CadmFormService {

    /**
     * 终止原因指定人：列表从离职消息打开，且要终止的人员中有该离职人员时，返回其默认终止原因（customReason），否则返回 null
     */
    public String setTerminationReasonParam(AbstractFormPlugin formPlugin, List<Long> personIdList) {
        Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();
        Object personNumber = customParams.get("personNumber");
        if (!"departMsg".equals(customParams.get("dataSource")) || personNumber == null) {
            return null;
        }
        boolean departed = Arrays.stream(new HRBaseServiceHelper("hrpi_person").query("id",
                new QFilter[]{new QFilter("number", "=", personNumber)}))
                .anyMatch(person -> personIdList.contains(person.getLong("id")));
        return departed ? (String) customParams.get("customReason") : null;
    }

    /**
     * 这些属性的修改不计为数据变更（关闭时不提示保存）
     */
    public void setPropertyNotDataChanged(IDataModel model, String[] propertyKeys) {
        model.setDataChanged(false);
    }

    /**
     * 协作单分录（考察项目、项目说明、评分）转为考察项目，未评分为 0
     */
    public List<ExamItemBo> convertCoopBillToExamItemBos(DynamicObject coopBill) {
        return coopBill.getDynamicObjectCollection("entryentity").stream()
                .map(row -> new ExamItemBo(row.getString("examitem.id"), row.getString("examitem.name"),
                        row.getString("itemremark"), row.getBigDecimal("score")))
                .collect(Collectors.toList());
    }

    public FlexPanelAp createFlexPanelAp(String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        return flexPanelAp;
    }

    /**
     * 考察项目标题：序号与项目名称
     */
    public LabelAp createLabelAp(int index, ExamItemBo examItemBo) {
        return labelAp("labelap-" + examItemBo.getExamItemId(), index + ". " + examItemBo.getExamItemName());
    }

    /**
     * 考察项目说明
     */
    public LabelAp createRemarkLabelAp(ExamItemBo examItemBo) {
        return labelAp("remarklabelap-" + examItemBo.getExamItemId(), examItemBo.getItemRemark());
    }

    /**
     * 考察项目评分控件，标识为 rateap-项目id，在所列状态下锁定
     */
    public RateAp createRateAp(String examItemId, String lockStatuses) {
        RateAp rateAp = new RateAp();
        rateAp.setKey("rateap-" + examItemId);
        rateAp.setLock(lockStatuses);
        return rateAp;
    }

    private static LabelAp labelAp(String key, String text) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(text));
        return labelAp;
    }
}
