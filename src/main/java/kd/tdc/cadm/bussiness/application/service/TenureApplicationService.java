/*
 * Reads, builds and saves tenure records. directEffectiveTenure turns an appointment's proposed
 * post into a new in-office tenure. directInvalidTenure sets the employee's tenure named by the
 * bill's dismisstenure to left. Neither method saves; callers pass the results to batchSave or
 * updateData. updateAppointRemoveRelByReAppointment chains invalidate and save for each bill.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;

/**
 * @description:任职经历应用服务
 */
public class TenureApplicationService {
    /**
     * Shared static helper for every tenure read and save.
     */
    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    public DynamicObject[] queryEmployeeTenureData(String selectFields, QFilter[] filters, String orderBy) {
        // Filters and sort order are passed straight through from the caller.
        return TENURE_HELPER.query(selectFields, filters, orderBy);
    }

    /**
     * 任期平铺数据（引用字段为其 id，带点的字段名原样为键）
     */
    public DynamicObject queryTenureOriginalOneById(String selectFields, Object tenureId) {
        DynamicObject[] tenures = TENURE_HELPER.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "=", tenureId)});
        // Returns only the first row, or null when the id matches nothing.
        return tenures.length == 0 ? null : tenures[0];
    }

    public DynamicObject queryTenureOneById(String selectFields, Object tenureId) {
        return TENURE_HELPER.queryOne(selectFields, tenureId);
    }

    public void update(DynamicObject tenure) {
        TENURE_HELPER.save(new DynamicObject[]{tenure});
    }

    /**
     * 从离职消息打开的列表终止考察时，以离职作为默认终止原因（customReason）
     */
    public void setDefaultReasonByDepart(AbstractFormPlugin plugin) {
        // Delegates to the nominate service obtained from ServiceFactory, so both terminate flows
        // fill the same customReason in the same way.
        ServiceFactory.getService(NominateApplicationService.class).setDefaultReasonByDepart(plugin);
    }

    /**
     * 任职生效：任免单拟任职务生成在任任期（未保存，记下其任免单）；有试用期（预转正日期）时转正状态为待转正
     */
    public DynamicObject directEffectiveTenure(DynamicObject nominateBill) {
        // A fresh, unsaved object. The caller must save it for the tenure to exist.
        DynamicObject tenure = TENURE_HELPER.generateEmptyDynamicObject();
        // These fields have the same names on both entities and are copied one for one.
        for (String field : new String[]{"person", "employee", "apositiontype", "prepositivedate", "planenddate", "isprimappoint", "cadrecat"}) {
            tenure.set(field, nominateBill.get(field));
        }
        // From here on the bill's fields carry other names: aposition, ajob and astandardposition
        // become the position, job and standard post, and appointdate becomes the real start date.
        tenure.set("position", nominateBill.get("aposition"));
        tenure.set("job", nominateBill.get("ajob"));
        tenure.set("standardpost", nominateBill.get("astandardposition"));
        tenure.set("realstartdate", nominateBill.get("appointdate"));
        tenure.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
        tenure.set("positivestatus", nominateBill.getDate("prepositivedate") == null ? null : PositiveStatusEnum.TODO.getNumber());
        tenure.set("createtime", new Date());
        // The whole bill object is stored as the reference, which getAppointIdById reads back
        // later as nominatebill_id.
        tenure.set("nominatebill", nominateBill);
        return tenure;
    }

    /**
     * 任期失效：该员工在任的拟免任期（dismisstenure）置为离任，离任日期为免职日期（未保存）
     */
    public DynamicObject[] directInvalidTenure(long employeeId, DynamicObject nominateBill) {
        // All three conditions must hold. Only a tenure with the bill's dismisstenure id,
        // belonging to this employee and still in office, is loaded, so a tenure that already left
        // is not touched again.
        DynamicObject[] tenures = TENURE_HELPER.query("tenurestatus,extenuredate", new QFilter[]{
                new QFilter("id", "=", nominateBill.getLong("dismisstenure.id")), new QFilter("employee", "=", employeeId),
                new QFilter("tenurestatus", "=", TenureStatusEnum.ASSUME.getNumber())});
        for (DynamicObject tenure : tenures) {
            tenure.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
            // The exit date is the bill's appointenddate.
            tenure.set("extenuredate", nominateBill.getDate("appointenddate"));
        }
        // The changed tenures are returned unsaved. The array is empty when nothing matched.
        return tenures;
    }

    public void batchSave(DynamicObject[] tenures) {
        TENURE_HELPER.save(tenures);
    }

    public void updateData(DynamicObject[] tenures) {
        TENURE_HELPER.save(tenures);
    }

    /**
     * 重新任命已生成任期的任免单：其拟免（换届离任）任期即时失效
     */
    public void updateAppointRemoveRelByReAppointment(List<DynamicObject> nominateBills) {
        // Each bill's tenure is invalidated and saved in its own call, using the employee id read
        // from the bill.
        nominateBills.forEach(bill -> updateData(directInvalidTenure(bill.getLong("employee.id"), bill)));
    }

    /**
     * 全部任期的原始（平铺）行：人员、员工、干部类别、任期状态、创建时间
     */
    public DynamicObject[] queryAllOriginalTenure() {
        // An empty filter array puts no condition on the query, so every tenure row is loaded.
        return TENURE_HELPER.queryOriginalArray("person.id,employee.id,cadrecat.id,tenurestatus,createtime", new QFilter[0]);
    }

    /**
     * 生成该任期的任免单 id，没有时为 0
     */
    public long getAppointIdById(Long tenureId) {
        DynamicObject tenure = TENURE_HELPER.queryOne("nominatebill", tenureId);
        // Returns 0 when the tenure does not exist. A tenure with no nominate bill gives whatever
        // getLong returns for the empty reference.
        return tenure == null ? 0L : tenure.getLong("nominatebill_id");
    }
}
