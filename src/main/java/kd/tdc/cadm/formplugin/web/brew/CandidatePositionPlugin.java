/*
 * Lists every employment record of one person in an entry, one row per record, with admin org,
 * post, standard post, job, tenure in years and a flag for managerial posts. beforeBindData takes
 * the person id from the candidatepersonid custom parameter, fetches the records through
 * BrewBillApplicationService and passes them to showEntryInfo. Managerial status is looked up in
 * three batch calls, one per kind of post, before the rows are filled, so each row only needs a
 * list check.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

public class CandidatePositionPlugin extends HRDynamicFormBasePlugin {

    /**
     * Static service instance shared by all instances of the plugin, used both for the record
     * query and for the managerial lookups.
     */
    private static final BrewBillApplicationService brewBillApplicationService =
            ServiceFactory.getService(BrewBillApplicationService.class);

    public static final String ENTRY_ENTRYENTITY = "entryentity";
    public static final String ENTRYFIELD_ADMINORG = "adminorg";
    public static final String ENTRYFIELD_POSITION = "position";
    public static final String ENTRYFIELD_EMPPOSORGREL = "empposorgrel";
    public static final String ENTRYFIELD_SERVICELEN = "servicelen";
    /**
     * Days per year used to convert servicelength from days to years; leap days are not counted.
     */
    public static final int YEAR_DAYS = 365;

    // region Overrides
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 获取人员参数。
        Long candidatePersonId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("candidatepersonid"));

        // 查询员工人事记录。
        List<Map<String, Object>> personEmpposorgrels = queryEmpposorgrels(candidatePersonId);

        // 展现岗位信息。
        showEntryInfo(personEmpposorgrels);
    }

    /**
     * 展现岗位信息。
     */
    private void showEntryInfo(List<Map<String, Object>> personEmpposorgrels) {
        // 初始化分录。
        this.getModel().deleteEntryData(ENTRY_ENTRYENTITY);
        // Rows are created in the same order as the records, so index i addresses both the record
        // and its row.
        int[] entryRow = this.getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, personEmpposorgrels.size());

        // 1、批量查询属于管理类的岗位、标准岗位、岗职。
        List<Object> positionIds = personEmpposorgrels.stream().map(p -> p.get("position_id")).collect(Collectors.toList());
        List<Object> stdPositionIds = personEmpposorgrels.stream().map(p -> p.get("stdposition_id")).collect(Collectors.toList());
        List<Object> jobIds = personEmpposorgrels.stream().map(p -> p.get("job_id")).collect(Collectors.toList());

        List<Long> managePositionIds = new ArrayList<>(10);
        List<Long> manageStdPositionIds = new ArrayList<>(10);
        List<Long> manageJobIds = new ArrayList<>(10);

        // When a list is empty the lookup is skipped and the empty list above is kept, so
        // contains() below returns false.
        if (CollectionUtils.isNotEmpty(positionIds)) {
            managePositionIds = brewBillApplicationService.queryManagePosition(positionIds);
        }
        if (CollectionUtils.isNotEmpty(stdPositionIds)) {
            manageStdPositionIds = brewBillApplicationService.queryManageStandardPosition(stdPositionIds);
        }
        if (CollectionUtils.isNotEmpty(jobIds)) {
            manageJobIds = brewBillApplicationService.queryManageJob(jobIds);
        }

        for (int i = 0; i < entryRow.length; i++) {
            Map<String, Object> empposorgrelObj = personEmpposorgrels.get(i);
            Long adminorgId = (Long) empposorgrelObj.get("adminorg_id");
            Long positionId = (Long) empposorgrelObj.get("position_id");
            Long empposorgrelId = (Long) empposorgrelObj.get("id");
            Integer serviceLength = (Integer) empposorgrelObj.get("servicelength");
            BigDecimal serviceLenYear = BigDecimal.ZERO;
            if (serviceLength != null) {
                // Rounds up to one decimal place: 400 days gives 400/365 = 1.095…, shown as 1.1;
                // 365 days gives 1.0, shown as 1 after stripTrailingZeros; a missing value stays
                // 0.
                serviceLenYear = BigDecimal.valueOf(serviceLength).divide(BigDecimal.valueOf(YEAR_DAYS), 1, RoundingMode.UP);
            }
            // A missing apositiontype becomes an empty string, which matches none of the type
            // checks below.
            String positionType = (empposorgrelObj.get("apositiontype")) == null ? "" : empposorgrelObj.get("apositiontype").toString();
            Long jobId = (Long) empposorgrelObj.get("job_id");
            Long stdPositionId = (Long) empposorgrelObj.get("stdposition_id");

            this.getModel().setValue(ENTRYFIELD_ADMINORG, adminorgId, entryRow[i]);
            this.getModel().setValue(ENTRYFIELD_POSITION, positionId, entryRow[i]);
            this.getModel().setValue(ENTRYFIELD_EMPPOSORGREL, empposorgrelId, entryRow[i]);
            this.getModel().setValue(ENTRYFIELD_SERVICELEN, serviceLenYear.stripTrailingZeros(), entryRow[i]);

            this.getModel().setValue("positiontype", positionType, entryRow[i]);

            this.getModel().setValue("stdposition", stdPositionId, entryRow[i]);
            this.getModel().setValue("job", jobId, entryRow[i]);

            // Only the id that belongs to the record's own type is checked; for example, a JOB
            // record is managerial only when its job_id is in manageJobIds, and a record of no
            // known type stays false.
            boolean isManage = false;
            // 如果是岗位。
            if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                isManage = managePositionIds.contains(positionId);
            }
            // 如果是标准岗位。
            if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
                isManage = manageStdPositionIds.contains(stdPositionId);
            }
            // 如果是岗职。
            if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
                isManage = manageJobIds.contains(jobId);
            }
            this.getModel().setValue("ismanage", isManage, entryRow[i]);
        }
    }

    private List<Map<String, Object>> queryEmpposorgrels(Long personId) {
        Map<Long, List<Map<String, Object>>> empposorgrels =
                brewBillApplicationService.queryEmpposorgrels(Collections.singletonList(personId));
        // Map.get returns null when the person id is not a key of the returned map.
        return empposorgrels.get(personId);
    }
    // endregion Overrides
}
