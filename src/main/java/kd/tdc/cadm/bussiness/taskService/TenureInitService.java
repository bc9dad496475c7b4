package kd.tdc.cadm.bussiness.taskService;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;

/**
 * @description:任期初始化：为尚无任期的任职经历（hrpi_empposorgrel）生成在任任期
 */
public class TenureInitService {
    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    public void init() {
        Set<Long> depEmpIds = Arrays.stream(TENURE_HELPER.query("depemp", new QFilter[0]))
                .map(tenure -> tenure.getLong("depemp.id")).collect(Collectors.toSet());
        DynamicObject[] tenures = Arrays.stream(new HRBaseServiceHelper("hrpi_empposorgrel").query("", new QFilter[0]))
                .filter(rel -> !depEmpIds.contains(rel.getLong("depemp.id"))).map(rel -> {
                    DynamicObject tenure = TENURE_HELPER.generateEmptyDynamicObject();
                    for (String field : new String[]{"person", "employee", "depemp", "apositiontype", "position", "job"}) {
                        tenure.set(field, rel.get(field));
                    }
                    tenure.set("standardpost", rel.get("stdposition"));
                    tenure.set("realstartdate", rel.get("startdate"));
                    tenure.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
                    tenure.set("createtime", new Date());
                    return tenure;
                }).toArray(DynamicObject[]::new);
        TENURE_HELPER.save(tenures);
    }
}
