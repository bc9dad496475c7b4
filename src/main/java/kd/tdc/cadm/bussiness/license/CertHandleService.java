/*
 * Acts on the result map of a person certificate check. handleForbidden disables the listed
 * persons, getNoCertPersonSet returns those without a certificate and handleFail logs them. All
 * three read person id lists from the map through personIds, which treats a missing key as an
 * empty list.
 */
package kd.tdc.cadm.bussiness.license;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description:人员证书（许可）校验结果处理
 */
public class CertHandleService {
    private static final Log LOG = LogFactory.getLog(CertHandleService.class);

    /**
     * 结果中标记为禁用的人员（forbiddenPersonIds），其人员档案置为禁用
     */
    public static void handleForbidden(Map<String, Object> certResult) {
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
        // Loads only the enable field of persons whose id is in forbiddenPersonIds, writes "0" to
        // each and saves them together.
        DynamicObject[] persons = personHelper.query("enable", new QFilter[]{new QFilter("id", "in", personIds(certResult, "forbiddenPersonIds"))});
        for (DynamicObject person : persons) {
            person.set("enable", "0");
        }
        personHelper.save(persons);
    }

    /**
     * 没有证书的人员
     */
    public static Set<Long> getNoCertPersonSet(Map<String, Object> certResult) {
        // Copies the list into a set so membership checks are fast and duplicate ids collapse.
        return new HashSet<>(personIds(certResult, "noCertPersonIds"));
    }

    /**
     * 校验未通过的人员记入日志
     */
    public static void handleFail(Map<String, Object> certResult) {
        LOG.info("persons without certificate: {}", personIds(certResult, "noCertPersonIds"));
    }

    @SuppressWarnings("unchecked")
    private static List<Long> personIds(Map<String, Object> certResult, String key) {
        // The value under the key must be a List of Long ids; an absent key yields an immutable
        // empty list.
        return (List<Long>) certResult.getOrDefault(key, Collections.emptyList());
    }
}
