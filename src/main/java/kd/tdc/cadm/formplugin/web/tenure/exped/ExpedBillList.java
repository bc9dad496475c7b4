/*
 * Drives a list of examination bills: it presets quick and common filter defaults from the
 * caller's custom parameters, then turns the finish and stop operations into popup windows. Both
 * handlers ignore any operation key outside OPERATE_KEY_LIST. After a successful operation,
 * afterDoOperation checks the selected bill's status and opens a popup with a CloseCallBack named
 * after the operation key. closedCallBack uses that key as its action id, reads the popup's
 * "success" flag and then completes or terminates the bill for the current user.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class ExpedBillList extends HRDataBaseList {

	/**
	 * Operation keys both handlers respond to; afterDoOperation and closedCallBack return early
	 * for any other key.
	 */
	private static final List<String> OPERATE_KEY_LIST = Lists.newArrayList("donothing_exped",
			"donothing_stopexped", "donothing_finishexped", "donothing_apply");
	/**
	 * 聘期业务服务
	 */
	private static final TenureApplicationService TENURE_SERVICE = ServiceFactory
			.getService(TenureApplicationService.class);
	/**
	 * 考察业务服务
	 */
	private static final ExpedBillApplicationService EXPED_SERVICE = ServiceFactory
			.getService(ExpedBillApplicationService.class);
	/**
	 * 聘期表单服务
	 */
	private static final TenureFormService TENURE_FORM_SERVICE = FormServiceFactory
			.getService(TenureFormService.class);
	/**
	 * 表单公共服务
	 */
	private static final FormCommonService FORM_COMMON_SERVICE = FormServiceFactory
			.getService(FormCommonService.class);

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Column setup is delegated to the shared form service, which is given the "person.number"
		// field.
		FORM_COMMON_SERVICE.beforeCreateListColumns(args, "person.number");
	}

	/**
	 * 过滤器初始化事件
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// The "dataSource" custom parameter chooses which defaults apply; when it is absent, no
		// defaults are set.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object dataSource = customParams.get("dataSource");
		// 根据来源赋予过滤器默认值
		List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
		// For either message source, person number and name quick filters take the passed values,
		// and a null value leaves that column's default untouched.
		if ("departMsg".equals(dataSource) || "withdrawDepartMsg".equals(dataSource)) {
			Object personNumber = customParams.get("personNumber");
			Object personName = customParams.get("personName");
			fastFilterColumns.forEach(item -> {
				String fieldName = item.getFieldName();
				if ("person.number".equals(fieldName) && personNumber != null) {
					item.setDefaultValue(String.valueOf(personNumber));
				}
				if ("person.name".equals(fieldName) && personName != null) {
					item.setDefaultValue(String.valueOf(personName));
				}
			});
		}
		// Only "departMsg" also presets the status filter to in-examine; "withdrawDepartMsg" gets
		// the person defaults without this status default.
		if ("departMsg".equals(dataSource)) {
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			commonFilterColumns.forEach(item -> {
				String fieldName = item.getFieldName();
				if ("expedstatus".equals(fieldName)) {
					item.setDefaultValue(ExpedStatusEnum.IN_EXAMINE.getNumber());
				}
			});
		}
	}

	/**
	 * 设置过滤事件
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	/**
	 * 操作后事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Unlisted keys and failed operations end here, so no popup opens after an error.
		if (!OPERATE_KEY_LIST.contains(operateKey) || !args.getOperationResult().isSuccess()) {
			return;
		}
		// The exped key opens the explore window with an empty parameter map before any row check,
		// so it does not depend on the selection.
		if ("donothing_exped".equals(operateKey)) {
			TENURE_FORM_SERVICE.showExploreWindow(this.getView(), Maps.newHashMap());
			return;
		}
		// Finish and stop act on one bill; with two or more selected rows, an error is shown and
		// nothing opens.
		if (this.getSelectedRows().size() > 1) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("操作失败。一次只能操作一行数据。", "ExpedBillList_0", "tdc-cadm-formplugin"));
			return;
		}
		Object primaryKeyValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
		// The bill gives its tenure id and status; the tenure record is then loaded by that id,
		// and its person name is later passed to the terminate window.
		DynamicObject expedBill = EXPED_SERVICE.queryExpedOriOneById("tenure,expedstatus", primaryKeyValue);
		String expedStatus = expedBill.getString("expedstatus");
		DynamicObject tenureDy = TENURE_SERVICE.queryTenureOriginalOneById(
				"person,person.name,prepositivedate,expedcoopratio,positivestatus,expedstatus,realstartdate,extenuredate",
				expedBill.getLong("tenure"));
		if ("donothing_finishexped".equals(operateKey)) {
			// A bill may be finished only while its status is to-be-examine or in-examine; any
			// other status shows an error and opens no window.
			if (!(ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus)
					|| ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus))) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("操作失败。仅可操作考察状态为“待启动/考察中”的数据。", "ExpedBillList_1", "tdc-cadm-formplugin"));
				return;
			}
			// The callback's action id is the operate key, which is how closedCallBack knows which
			// branch to run.
			TENURE_FORM_SERVICE.showFinishWindow(this.getView(), primaryKeyValue, new CloseCallBack(this, operateKey));
		} else if ("donothing_stopexped".equals(operateKey)) {
			if (!(ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus)
					|| ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus))) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("操作失败。仅可终止考察状态为“待启动/考察中”的数据。", "ExpedBillList_2",
								"tdc-cadm-formplugin"));
				return;
			}
			// The default reason is set by the departmental rule before the terminate window
			// opens, with this plugin passed in.
			EXPED_SERVICE.setDefaultReasonByDepart(this);
			TENURE_FORM_SERVICE.showTerminateWindow(this.getView(), tenureDy.get("person.name"), null,
					new CloseCallBack(this, operateKey));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent callBackEvent) {
		super.closedCallBack(callBackEvent);
		String actionId = callBackEvent.getActionId();
		// The explore window needs no handling when it closes.
		if ("donothing_exped".equals(actionId)) {
			return;
		}
		if (!OPERATE_KEY_LIST.contains(actionId)) {
			return;
		}
		Object returnData = callBackEvent.getReturnData();
		// The popup must return a Map containing a "success" entry; when it is true, the bill is
		// re-read by its primary key to get its tenure id.
		if ("donothing_finishexped".equals(actionId) && returnData instanceof Map) {
			Boolean success = (Boolean) ((Map<String, Object>) returnData).get("success");
			if (success) {
				Object primaryKeyValue = this.getSelectedRows().getPrimaryKeyValues()[0];
				DynamicObject expedBill = EXPED_SERVICE.queryExpedOriOneById("tenure", primaryKeyValue);
				// Completion passes a null reason, the tenure id, the bill id as a Long and the
				// current user's id.
				EXPED_SERVICE.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null,
						expedBill.getLong("tenure"), (Long) primaryKeyValue, RequestContext.get().getCurrUserId());
				this.getView().showSuccessNotification(ResManager.loadKDString("考察已完成。", "ExpedBillList_3",
						"tdc-cadm-formplugin"));
				// Refreshing reloads the list so the row shows its new status.
				this.getView().invokeOperation("refresh");
			}

		}
		if ("donothing_stopexped".equals(actionId) && returnData instanceof Map) {
			Boolean success = (Boolean) ((Map<String, Object>) returnData).get("success");
			if (success) {
				Object primaryKeyValue = this.getSelectedRows().getPrimaryKeyValues()[0];
				DynamicObject expedBill = EXPED_SERVICE.queryExpedOriOneById("tenure", primaryKeyValue);
				// Termination uses the same call as completion, but with TERMINATED and the
				// "terminatereason" value taken from the popup's returned map.
				EXPED_SERVICE.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED,
						((Map<String, Object>) returnData).get("terminatereason"), expedBill.getLong("tenure"),
						(Long) primaryKeyValue, RequestContext.get().getCurrUserId());
				this.getView().showSuccessNotification(ResManager.loadKDString("考察已终止。", "ExpedBillList_4",
						"tdc-cadm-formplugin"));
				this.getView().invokeOperation("refresh");
			}
		}
	}

}
