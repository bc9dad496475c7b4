/*
 * Builds a pick list of one employee's tenure records and returns the row the user confirms to the
 * calling form. beforeBindData reads the employee and operateKey custom parameters and keeps
 * operateKey in the page cache. It then queries the employee's tenures, excluding leave status and
 * applying any permission filters, newest first. For each tenure it looks up the position type by
 * work relation id and fills one entry row with the matching name. afterDoOperation runs on the
 * confirm operation: it reads the first selected row, adds the cached operateKey, passes both to
 * the parent view and closes.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.bussiness.util.PermissionUtil;
import kd.tdc.cadm.common.enums.PositionTypeEnum;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * 查看生效任职经历插件
 */
public class EffectTenureWindowPlugin extends HRDynamicFormBasePlugin {

    /**
     * Static, so one service instance is shared by every instance of this plugin.
     */
    private static final TenureApplicationService tenureApplicationService = ServiceFactory.getService(TenureApplicationService.class);

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String POSITION = "position";
    private static final String JOB = "job";
    private static final String STANDARD_POSITION = "standardpost";
    /**
     * Holds a code that decides whether the position, job or standard post name is shown in
     * currentposition.
     */
    private static final String POSITION_TYPE = "apositiontype";
    private static final String CURRENT_POSITION = "currentposition";
    /**
     * Operation key of the confirm action; afterDoOperation reacts only to this key.
     */
    private static final String CLICK_OK = "donothing_selecttenure";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        //人员
        Object employeeObjId = customParams.get("employee");
        Object operateKey = customParams.get("operateKey");
        // Cached so afterDoOperation, which runs in a later event, can send this key back to the
        // parent.
        this.getPageCache().put("operateKey",operateKey.toString());
        // A missing or zero employee id stops here, so the entry grid stays empty and no query
        // runs.
        if (null == employeeObjId || Long.parseLong(employeeObjId.toString()) == 0) {
            return;
        }
        long employeeId = Long.parseLong(employeeObjId.toString());
        // 过滤任职经历管理的权限
        List<QFilter> qFilters = new ArrayList<>();
        // Permission filters for the cadm_tenure entity and the current user; when the list is
        // empty, only the employee and status filters apply.
        List<QFilter> permissionQFilter = PermissionUtil.getPermissionQFilter("cadm_tenure", RequestContext.get().getCurrUserId(), "47150e89000000ac");
        if (CollectionUtils.isNotEmpty(permissionQFilter)) {
            qFilters.addAll(permissionQFilter);
        }
        qFilters.add(new QFilter("employee", "=", employeeId));
        qFilters.add(new QFilter("tenurestatus", "!=", TenureStatusEnum.LEAVE.getNumber()));
        // The depemp field is loaded so each tenure's work relation id can be matched below, and
        // "createtime desc" puts the newest tenure in row 0.
        DynamicObject[] dynamicObjects = tenureApplicationService.queryEmployeeTenureData(POSITION + "," + JOB + "," + STANDARD_POSITION + "," + POSITION_TYPE + ",id,depemp", qFilters.toArray(new QFilter[0]), "createtime desc");
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        //工作任职id集合
        List<Long> depempIds = Arrays.stream(dynamicObjects).map(p -> p.getLong("depemp.id")).distinct().collect(Collectors.toList());
        //根据工作任职id查询岗位类型
        List<Map<String, Object>> empOrgrelsList = ExternalService.listDataEmpOrgrels(depempIds);
        IDataModel model = this.getModel();
        // Creates one row per tenure, and row i is filled from dynamicObjects[i], keeping the
        // query order.
        int[] indexArr = model.batchCreateNewEntryRow(ENTRY_ENTITY, dynamicObjects.length);
        for (int i = 0; i < indexArr.length; i++) {

            DynamicObject position = dynamicObjects[i].getDynamicObject(POSITION);
            DynamicObject job = dynamicObjects[i].getDynamicObject(JOB);
            DynamicObject standardPost = dynamicObjects[i].getDynamicObject(STANDARD_POSITION);
            String positionType = dynamicObjects[i].getString(POSITION_TYPE);
            long depempId = dynamicObjects[i].getLong("depemp.id");
            // Takes the first external record whose depemp equals this tenure's and skips records
            // with no depemp; with no match, postype stays unset.
            Optional<Map<String, Object>> optional = empOrgrelsList.stream().filter(p -> (p.get("depemp") != null && (long) p.get("depemp") == depempId)).findFirst();
            if (optional.isPresent()) {
                Map<String, Object> map = optional.get();
                // A null postype in the matched record is written as 0.
                long posTypeId = map.get("postype") == null ? 0 : Long.parseLong(String.valueOf(map.get("postype")));
                model.setValue("postype", posTypeId, i);
            }
            //获取到的岗位类型不同，获取不同类型的职位名称
            if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                //职位
                model.setValue(CURRENT_POSITION, HRDyObjectPropUtil.getName(position), i);
            }
            // The three checks are separate; a position type that matches none of them leaves
            // currentposition blank for that row.
            if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
                //职务
                model.setValue(CURRENT_POSITION, HRDyObjectPropUtil.getName(job), i);
            }
            if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
                //标准岗位
                model.setValue(CURRENT_POSITION, HRDyObjectPropUtil.getName(standardPost), i);
            }

            // Stores the tenure reference so afterDoOperation can return its id.
            model.setValue("tenure", dynamicObjects[i].getPkValue(), i);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (CLICK_OK.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // With no row selected, an error notice is shown and the window stays open.
            if (selectRows.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选中一行", "EffectTenureWindowPlugin_0", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // Only the first selected row is returned, even when more are selected.
            int selectRowNum = selectRows[0];
            DynamicObject dynamicObject = entryEntity.get(selectRowNum);
            DynamicObject tenure = dynamicObject.getDynamicObject("tenure");
            Map<Object, Object> returnMap = Maps.newHashMap();
            // Replaces the confirm key with the key cached in beforeBindData, so the parent
            // receives the key it passed in.
            operateKey = this.getPageCache().get("operateKey");
            returnMap.put("tenure", HRDyObjectPropUtil.getId(tenure));
            returnMap.put("operateKey", operateKey);
            returnMap.put("showResult",dynamicObject.getString(CURRENT_POSITION));
            // Returns the id of the postype value set in beforeBindData, so rows that never got a
            // postype return that field's empty value.
            returnMap.put("postype",dynamicObject.getLong("postype.id"));
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

}
