/*
 * Creates assume-status tenures for employment relations that have none yet. It gathers the depemp
 * ids already used by tenures and keeps only relations whose depemp id is not among them. It then
 * runs a certificate check on the distinct persons of those relations and lets CertHandleService
 * disable forbidden persons and log those without a certificate. Finally it builds and saves one
 * tenure per remaining relation, skipping persons without a certificate.
 */
package kd.tdc.cadm.bussiness.taskService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.bussiness.license.CertHandleService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

/**
 * @description:任期初始化：为尚无任期的任职经历（hrpi_empposorgrel）生成在任任期，没有证书的人员不生成
 */
public class TenureInitService {
    /**
     * Shared by the lookup of existing tenures, the creation of empty tenure objects and the final
     * save.
     */
    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    public void init() {
        // With no filter this reads every tenure; a relation counts as covered once any tenure
        // points at its depemp.
        Set<Long> depEmpIds = Arrays.stream(TENURE_HELPER.query("depemp", new QFilter[0]))
                .map(tenure -> tenure.getLong("depemp.id")).collect(Collectors.toSet());
        // Also unfiltered, so every relation is scanned. The comparison is on depemp id, matching
        // the set above.
        List<DynamicObject> rels = Arrays.stream(new HRBaseServiceHelper("hrpi_empposorgrel").query("", new QFilter[0]))
                .filter(rel -> !depEmpIds.contains(rel.getLong("depemp.id"))).collect(Collectors.toList());
        // Person ids are deduplicated so a person with several relations is checked once.
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("1W6FQ9DP=KX3", "cadm_tenure",
                rels.stream().map(rel -> rel.getLong("person.id")).distinct().collect(Collectors.toList()));
        // Runs before the tenures are built; the filtering below uses only the no-certificate set.
        CertHandleService.handleForbidden(certRstMap);
        Set<Long> noCertPersonIds = CertHandleService.getNoCertPersonSet(certRstMap);
        CertHandleService.handleFail(certRstMap);
        DynamicObject[] tenures = rels.stream().filter(rel -> !noCertPersonIds.contains(rel.getLong("person.id"))).map(rel -> {
                    DynamicObject tenure = TENURE_HELPER.generateEmptyDynamicObject();
                    // Copies these six references one to one from the relation to the tenure.
                    for (String field : new String[]{"person", "employee", "depemp", "apositiontype", "position", "job"}) {
                        tenure.set(field, rel.get(field));
                    }
                    // Two fields change name: stdposition becomes standardpost and startdate
                    // becomes realstartdate.
                    tenure.set("standardpost", rel.get("stdposition"));
                    tenure.set("realstartdate", rel.get("startdate"));
                    tenure.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
                    tenure.set("createtime", new Date());
                    return tenure;
                }).toArray(DynamicObject[]::new);
        // Saves all new tenures in one call; if every relation is covered or filtered out, the
        // array is empty.
        TENURE_HELPER.save(tenures);
    }
}
