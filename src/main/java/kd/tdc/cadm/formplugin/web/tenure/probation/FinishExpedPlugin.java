/*
 * Backs a dialog that ends an inspection. Before binding, it copies the result and comment from a
 * parent cadm_expedbill form, fills a confirmation prompt with the collaboration completion ratio,
 * and then clears the changed flag. Its donothing_confirm operation chains into save, and a
 * successful save returns a success flag and the primary key to the parent and closes the dialog.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

/**
 * @Description 结束考察单插件
 */
public class FinishExpedPlugin extends HRDynamicFormBasePlugin {
    /**
     * Shared service looked up once from ServiceFactory and used in propertyChanged.
     */
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //确认后执行保存，保存成功后回传数据并关闭
        if (args.getOperationResult().isSuccess() && "donothing_confirm".equals(args.getOperateKey())) {
            this.getView().invokeOperation("save");
        }
        if(args.getOperationResult().isSuccess() && "save".equals(args.getOperateKey())) {
            Map<String, Object> returnDataMap = Maps.newHashMap();
            // The parent receives only success=true and the saved record's primary key, not the
            // field values.
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            returnDataMap.put("success", true);
            returnDataMap.put("pkValue", pkValue);
            this.getView().returnDataToParent(returnDataMap);

            this.getView().close();

        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("expedcomment".equals(e.getProperty().getName()) || "expedresult".equals(e.getProperty().getName())) {
            cadmFormService.setPropertyNotDataChanged(getModel(), new String[]{"expedresult", "expedcomment"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IFormView parentView = this.getView().getParentView();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The result and comment are copied only when the parent form is cadm_expedbill; with any
        // other parent they stay as created.
        if("cadm_expedbill".equals(parentView.getEntityId())){
            IDataModel  model = parentView.getModel();
            this.getModel().setValue("expedresult",model.getValue("expedresult"));
            this.getModel().setValue("expedcomment",model.getValue("expedcomment"));
        }
        // An empty expedcoopratio shows a dash in the prompt in place of a number.
        if (HRStringUtils.isEmpty(dataEntity.getString("expedcoopratio"))) {
            this.getModel().setValue("ratiotxt", ResManager.loadKDString("本次考察协作完成率为-，确定结束本次考察吗？结束后不可撤销。", "FinishExpedPlugin_1", "tdc-cadm-formplugin", new Object[]{}));
        } else {
            this.getModel().setValue("ratiotxt", ResManager.loadKDString("本次考察协作完成率为{0}，确定结束本次考察吗？结束后不可撤销。", "FinishExpedPlugin_2", "tdc-cadm-formplugin", new Object[]{dataEntity.getString("expedcoopratio")}));
        }
        // Clears the changed flag after the setValue calls above, so values written during binding
        // do not count as user edits.
        this.getModel().setDataChanged(false);
    }
}
