/*
 * Drives the popup used to terminate an exped. Before binding, it shows the name custom parameter
 * and prefills terminatereason from customReason when that parameter is present. On a successful
 * donothing_confirm it returns terminatereason, success true and expedBillId to the parent form
 * and closes.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 终止考察申请表单
 */
public class StopExpedPlugin extends HRDynamicFormBasePlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 设置姓名
		Label nameLabel = (Label) getControl("name");
		nameLabel.setText((String) this.getView().getFormShowParameter().getCustomParam("name"));
		// 终止原因
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object customReason = customParams.get("customReason");
		// Without customReason the reason field keeps its default value.
		if (customReason != null) {
			getView().getModel().setValue("terminatereason", String.valueOf(customReason));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (args.getOperationResult().isSuccess() && "donothing_confirm".equals(args.getOperateKey())) {
			// 回调处理
			Map<String,Object> returnDataMap = Maps.newHashMap();
			returnDataMap.put("terminatereason", getModel().getValue("terminatereason"));
			returnDataMap.put("success",true);

			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			returnDataMap.put("expedBillId", customParams.get("expedBillId"));
			// Data is returned before close so the parent's closed callback receives this map.
			getView().returnDataToParent(returnDataMap);
			getView().close();
		}

	}

}
