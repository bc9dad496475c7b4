package kd.tdc.cadm.bussiness.formservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
}
