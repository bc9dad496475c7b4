/*
 * Provides shared helpers for the appointment and dismissal form plugins, which call them from
 * their own events. When a dismissal tenure is chosen or cleared, they copy its dates,
 * organisation and position into the form. They open a modal tenure picker and write its returned
 * tenure, display name and position type back into the matching field group. They also filter one
 * lookup and name a tenure's position. In list views, they swap the data provider so each loaded
 * page writes dismissal position names into the page cache, keyed by bill id. The picker must be
 * opened through openEffectTenureWindowAfterClick, because the operateKey it passes out is what
 * effectTenureAfterSelectClose later reads back to choose the fields.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.common.enums.PositionTypeEnum;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @describe: 提拔、免职公用服务
 */
public class NominateCommonFormService {
    /**
     * Fetched once when the class loads and shared by every instance; only the list data provider
     * in setNominateAndDismissList uses it.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);
    /**
     * Property paths read with getLong on the tenure object, giving the referenced company and
     * admin org ids.
     */
    private static final String COMPANY_ID = "company.id";
    private static final String ADMIN_ORG_ID = "adminorg.id";
    /**
     * Holds the dismissal position's display text, not an id; it is filled from the position, job
     * or standard post name.
     */
    private static final String DISMISS_POSITION = "dismissposition";
    /**
     * Operate keys that both tag the picker call and route its result; the appointment key fills
     * the a-prefixed fields, the dismissal key the dismisstenure group.
     */
    private static final String DPOSITION_VECTOR_AP = "dpositionvectorap";
    private static final String APOSITION_VECTOR_AP = "apositionvectorap";
    private static final String POSITION = "position";
    private static final String JOB = "job";
    private static final String STANDARD_POSITION = "standardpost";
    /**
     * Set as the end-date picker's minimum when no dismissal tenure is chosen, replacing the
     * minimum taken from the tenure's start date.
     */
    private static final Date SYS_MIN_DATE = new Date(-9223372036854775807L);

    /**
     * Call after dismisstenure changes. A null tenure clears every derived field and returns
     * early. Otherwise the tenure's plan start and end dates, company, admin org and primary flag
     * are copied over. Of dposition, djob and dstandardposition, only the one matching the
     * tenure's apositiontype is set, and the other two are cleared.
     */
    public void setLeaveOrRemovalInfo(IFormView view, DateEdit dateEdit, boolean mustInput) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject dismissDynamic = dataEntity.getDynamicObject("dismisstenure");
        if (null == dismissDynamic) {
            model.setValue("dposition", null);
            model.setValue("djob", null);
            model.setValue("dstandardposition", null);
            String dismissPosition = dataEntity.getString(DISMISS_POSITION);
            // The name field is cleared only when it holds text.
            if (HRStringUtils.isNotEmpty(dismissPosition)) {
                model.setValue(DISMISS_POSITION, null);
            }
            model.setValue("appointstartdate", null);
            model.setValue("appointenddate", null);
            model.setValue("dcompany", null);
            model.setValue("dadminorg", null);
            model.setValue("isprimdismiss", null);
            DateEdit endDate = view.getControl("appointenddate");
            endDate.setMinDate(SYS_MIN_DATE);
            return;
        }
        // The mustInput flag is applied only when a tenure exists; the clearing branch leaves the
        // control's setting as it was.
        dateEdit.setMustInput(mustInput);
        Date startDate = dismissDynamic.getDate("planstartdate");
        model.setValue("appointstartdate", startDate);
        Long companyId = dismissDynamic.getLong(COMPANY_ID);
        Long adminOrgId = dismissDynamic.getLong(ADMIN_ORG_ID);
        model.setValue("dcompany", companyId);
        model.setValue("dadminorg", adminOrgId);
        // The tenure's isprimappoint value becomes the form's isprimdismiss.
        model.setValue("isprimdismiss", dismissDynamic.getString("isprimappoint"));
        String positionType = dismissDynamic.getString("apositiontype");
        // For example, if apositiontype equals the POSITION number, dposition gets the position id
        // and dismissposition its name. If the type matches none of the three, these fields keep
        // their earlier values.
        if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
            model.setValue("dposition", HRDyObjectPropUtil.getId(dismissDynamic.getDynamicObject(POSITION)));
            model.setValue(DISMISS_POSITION, HRDyObjectPropUtil.getName(dismissDynamic.getDynamicObject(POSITION)));
            model.setValue("djob", null);
            model.setValue("dstandardposition", null);
        } else if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
            model.setValue("djob", HRDyObjectPropUtil.getId(dismissDynamic.getDynamicObject(JOB)));
            model.setValue(DISMISS_POSITION, HRDyObjectPropUtil.getName(dismissDynamic.getDynamicObject(JOB)));
            model.setValue("dstandardposition", null);
            model.setValue("dposition", null);
        } else if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
            model.setValue("dstandardposition", HRDyObjectPropUtil.getId(dismissDynamic.getDynamicObject(STANDARD_POSITION)));
            model.setValue(DISMISS_POSITION, HRDyObjectPropUtil.getName(dismissDynamic.getDynamicObject(STANDARD_POSITION)));
            model.setValue("dposition", null);
            model.setValue("djob", null);
        }
        Date tenurePlanDate = dismissDynamic.getDate("planenddate");
        model.setValue("appointenddate", tenurePlanDate);
        // Once a tenure is chosen, the end-date picker's minimum is the plan start date, so the
        // picker rejects an end date before the start.
        DateEdit endDate = view.getControl("appointenddate");
        endDate.setMinDate(startDate);
    }

    /**
     * The operateKey goes into the custom params and also serves as the close callback's action
     * id. The calling plugin gets it back on close and should pass the event to
     * effectTenureAfterSelectClose. The form opens in view status as a modal, scoped to the
     * current employee's id.
     */
    public void openEffectTenureWindowAfterClick(IFormView view, String operateKey, IFormPlugin formPlugin) {
        IDataModel model = view.getModel();
        DynamicObject employee = model.getDataEntity().getDynamicObject("employee");
        long employeeId = HRDyObjectPropUtil.getId(employee);
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("employee", employeeId);
        customMap.put("operateKey", operateKey);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setFormId("cadm_effecttenure");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, operateKey));
        view.showForm(formShowParameter);
    }

    /**
     * Does nothing when the picker closes without data or returns something other than a Map.
     */
    public void effectTenureAfterSelectClose(IFormView view, ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (null == returnData) {
            return;
        }
        IDataModel model = view.getModel();
        if (returnData instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) returnData;
            Object tenure = map.get("tenure");
            Object operate = map.get("operateKey");
            Object showResult = map.get("showResult");
            // A missing postype becomes 0; any other value is parsed from its string form, for
            // example "1010" becomes 1010L, and a non-numeric value throws NumberFormatException.
            Long posTypeId = map.get("postype") == null ? 0L : Long.parseLong(String.valueOf(map.get("postype")));
            // The operateKey comes back in the returned map and selects the field group to fill.
            // The dismissal branch sets dpostype only, while the appointment branch sets apostype,
            // and dpostype too while no dismissal tenure is chosen.
            if (DPOSITION_VECTOR_AP.equals(operate)) {
                model.setValue("dismisstenure", tenure);
                model.setValue(DISMISS_POSITION, showResult);
                model.setValue("dpostype", posTypeId);
            }
            if (APOSITION_VECTOR_AP.equals(operate)) {
                model.setValue("atenure", tenure);
                model.setValue("awillposition", showResult);
                if (model.getValue("dismisstenure") == null) {
                    model.setValue("dpostype", posTypeId);
                }
                model.setValue("apostype", posTypeId);
                // atenure is read back from the model as a DynamicObject, so its depemp_id can be
                // taken whatever form the returned tenure value had.
                DynamicObject tenureObj = (DynamicObject) model.getValue("atenure");
                long depEmpId = tenureObj.getLong("depemp_id");
                // The cast unboxes the person_id value into a primitive long.
                long personId = (Long) view.getModel().getValue("person_id");
                List<Map<String, Object>> empPosOrgRelList = ExternalService.listEmpposorgrels(personId);
                // Picks the first employee position-org relation whose depemp_id matches the
                // tenure's. The match uses equals against a boxed Long, so only a Long value with
                // the same number matches.
                Optional<Map<String, Object>> optionalMap = empPosOrgRelList.stream().filter(p -> p.get("depemp_id") != null && p.get("depemp_id").equals(depEmpId)).findFirst();
                if (optionalMap.isPresent()) {
                    model.setValue("empposrel", optionalMap.get().get("id"));
                } else {
                    // With no matching relation, empposrel is cleared so that a relation from an
                    // earlier pick does not stay.
                    model.setValue("empposrel", null);
                }
            }
        }
    }

    /**
     * Only the pubfile lookup is narrowed, to enabled entries whose form is cadm_publicity; events
     * from other fields pass through unchanged.
     */
    public void commonF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals("pubfile", fieldKey)) {
            QFilter numberQFilter = new QFilter("formid.number", "=", "cadm_publicity");
            QFilter enableQFilter = new QFilter("enable", "=", "1");
            beforeF7SelectEvent.addCustomQFilter(numberQFilter);
            beforeF7SelectEvent.addCustomQFilter(enableQFilter);
        }
    }

    /**
     * Returns the name of the position, job or standard post, chosen by apositiontype. It returns
     * an empty string for a null tenure, an unrecognised type, or a missing referenced object.
     */
    public String getTenurePositionName(DynamicObject tenureDynamic) {
        if (null == tenureDynamic){
            return "";
        }
        if (PositionTypeEnum.POSITION.getNumber().equals(tenureDynamic.getString("apositiontype"))) {
            DynamicObject position = tenureDynamic.getDynamicObject(POSITION);
            if (null != position){
                return HRDyObjectPropUtil.getName(position);
            }
        } else if (PositionTypeEnum.JOB.getNumber().equals(tenureDynamic.getString("apositiontype"))) {
            DynamicObject job = tenureDynamic.getDynamicObject(JOB);
            if (null != job) {
                return HRDyObjectPropUtil.getName(job);
            }
        } else if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(tenureDynamic.getString("apositiontype"))) {
            DynamicObject standardPost = tenureDynamic.getDynamicObject(STANDARD_POSITION);
            if (null != standardPost) {
                return HRDyObjectPropUtil.getName(standardPost);
            }
        }
        return "";
    }

    /**
     * The replacement provider keeps the normal page data and returns it unchanged. As a side
     * effect, it puts the dismissal position name for each bill on the page into pageCache, using
     * the bill id string as the key.
     */
    public void setNominateAndDismissList(BeforeCreateListDataProviderArgs args, IPageCache pageCache) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                List<Long> pkList = data.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                // The original nominate bills for this page's ids are queried with only the fields
                // needed to pick a dismissal name.
                DynamicObject[] dynamicObjects = nominateApplicationService.queryOriginalNominateBillsByIds(
                        "id,positiontype,djob.name,dposition.name,dstandardposition.name,dismisstenure.id,dismisstenure.apositiontype",
                        pkList);
                // A null or empty result leaves the page cache untouched.
                if (null != dynamicObjects && dynamicObjects.length > 0) {
                    Map<String, String> cacheMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
                    List<String> removeKeys = Lists.newArrayListWithCapacity(dynamicObjects.length);
                    Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                        String dJobName = dynamicObject.getString("djob.name");
                        String dPositionName = dynamicObject.getString("dposition.name");
                        String dStandardPositionName = dynamicObject.getString("dstandardposition.name");
                        long tenureId = dynamicObject.getLong("dismisstenure.id");
                        Object pkValue = dynamicObject.getLong("id");
                        // A bill with no dismissal tenure has its key removed, so a name cached
                        // for it on an earlier load does not remain.
                        if (tenureId == 0L) {
                            removeKeys.add(pkValue.toString());
                            return;
                        }
                        String positionType = dynamicObject.getString("dismisstenure.apositiontype");
                        // A bill with all three names empty is neither cached nor removed, so any
                        // entry it already had stays.
                        if (HRStringUtils.isEmpty(dJobName) && HRStringUtils.isEmpty(dPositionName) && HRStringUtils.isEmpty(dStandardPositionName)) {
                            return;
                        }
                        // Only the name matching the tenure's own type is stored. For example,
                        // with type JOB and djob.name "Manager", bill 42 is cached as "42" →
                        // "Manager"; if the matching name is empty, nothing is stored.
                        if (PositionTypeEnum.JOB.getNumber().equals(positionType) && HRStringUtils.isNotEmpty(dJobName)) {
                            cacheMap.put(pkValue.toString(), dJobName);
                        }
                        if (PositionTypeEnum.POSITION.getNumber().equals(positionType) && HRStringUtils.isNotEmpty(dPositionName)) {
                            cacheMap.put(pkValue.toString(), dPositionName);
                        }
                        if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType) && HRStringUtils.isNotEmpty(dStandardPositionName)) {
                            cacheMap.put(pkValue.toString(), dStandardPositionName);
                        }
                    });
                    // Removals are applied before the new entries are put; within one page no key
                    // is in both lists, so the order does not change the result.
                    pageCache.batchRemove(removeKeys);
                    pageCache.put(cacheMap);
                }
                return data;
            }
        });
    }
}
