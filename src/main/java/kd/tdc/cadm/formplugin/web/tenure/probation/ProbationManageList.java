/*
 * Backs a list of tenure records under probation: it narrows and orders the rows, routes four
 * button operations to popup forms, and applies what those popups return. afterDoOperation rejects
 * multi-row selections and loads the selected tenure record. It then checks the record's positive
 * or exped status before opening the apply, finish or terminate window, each with a CloseCallBack
 * whose action id is the operate key. closedCallBack dispatches on that id and reads the first
 * selected row again, so the list selection must stay the same while a popup is open. Apply
 * results rewrite the tenure record; finish and terminate results go to the exped service; each
 * success refreshes the list.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveOperateEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 转正管理列表插件
 */
public class ProbationManageList extends HRDataBaseList {

	/**
	 * Operate keys that get custom handling; the same strings come back as CloseCallBack action
	 * ids, so closedCallBack reacts only to these keys too.
	 */
	private static final List<String> OPERATE_KEY_LIST = Lists.newArrayList("donothing_exped","donothing_stopexped","donothing_finishexped","donothing_apply");

	/**
	 * Services are looked up once at class load and shared by every instance of this plugin.
	 */
	private static final TenureApplicationService TENURE_SERVICE = ServiceFactory.getService(TenureApplicationService.class);

	private static final ExpedBillApplicationService EXPED_SERVICE = ServiceFactory.getService(ExpedBillApplicationService.class);

	private static final TenureFormService TENURE_FORM_SERVICE = FormServiceFactory.getService(TenureFormService.class);

	private static final FormCommonService FORM_COMMON_SERVICE = FormServiceFactory.getService(FormCommonService.class);

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);
		// 设置缺省排序：转正状态升序、预计转正日期升序
		setFilterEvent.setOrderBy("positivestatus asc,prepositivedate asc");
		// 自定义过滤
		setFilterEvent.getQFilters().add(getCustomFilter());
	}

	private QFilter getCustomFilter() {
		// Keeps only records whose positivestatus differs from the single-space value, so rows
		// without a probation status never reach the list.
		return new QFilter("positivestatus", "!=", " ");
	}

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Column setup is left to the shared form service, with person.number given as the field
		// it works on.
		FORM_COMMON_SERVICE.beforeCreateListColumns(args, "person.number");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// 针对单独处理的按钮
		if (OPERATE_KEY_LIST.contains(operateKey) && args.getOperationResult().isSuccess()) {
			// 针对不支持多选的操作，弹提示
			if (getSelectedRows().size() > 1) {
				// The apply button uses its own resource key with the same default text, so its
				// message can be translated separately.
				String errorNotification = ResManager.loadKDString("操作失败。一次只能操作一行数据。",
						"ProbationManageList_0", "tdc-cadm-formplugin");
				if ("donothing_apply".equals(operateKey)) {
					errorNotification = ResManager.loadKDString("操作失败。一次只能操作一行数据。",
							"ProbationManageList_1", "tdc-cadm-formplugin");
				}
				getView().showErrorNotification(errorNotification);
				return;
			}

			// 特殊操作（特殊逻辑校验并打开表单弹窗）
			if ("donothing_exped".equals(operateKey)) {
				// 发起新的考察单不校验前置条件，也允许不选数据
				Map<String, Object> params = Maps.newHashMap();
				// 填充入参，人员
				if(getSelectedRows().size()>0){
					// The size check above leaves at most one selected row, so the first row is
					// the whole selection; with none selected the params stay empty.
					Object primaryKeyValue = getSelectedRows().get(0).getPrimaryKeyValue();
					// Only the person field is needed here; the tenure id itself is forwarded as
					// the tenure parameter.
					DynamicObject tenureDy = TENURE_SERVICE.queryTenureOriginalOneById("person",primaryKeyValue);
					params.put("person",tenureDy.getLong("person"));
					params.put("tenure",primaryKeyValue);
				}
				// No CloseCallBack is passed, and closedCallBack also skips this action id, so
				// nothing is written back after a new exped bill.
				TENURE_FORM_SERVICE.showExploreWindow(getView(), params);
				return;
			}

			// 获取选中数据
			Object primaryKeyValue = getSelectedRows().get(0).getPrimaryKeyValue();
			// Loads just the fields the three branches below read: statuses for the checks, and
			// person and dates for the popup parameters.
			DynamicObject tenureDy = TENURE_SERVICE.queryTenureOriginalOneById("person,person.name,prepositivedate,expedcoopratio,"
							+ "positivestatus,expedstatus,realstartdate,planenddate", primaryKeyValue);

			if("donothing_apply".equals(operateKey)){
				// 仅待转正、延期转正两种状态可操作，其他情况直接提示失败
				if (!PositiveStatusEnum.DELAY.getNumber().equals(tenureDy.getString("positivestatus"))
						&& !PositiveStatusEnum.TODO.getNumber().equals(tenureDy.getString("positivestatus"))) {
					getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可操作转正状态为“待转正/延期转正”的数据。",
							"ProbationManageList_2", "tdc-cadm-formplugin"));
					return;
				}
				// The apply window receives the person value as stored plus the expected,
				// planned-end and real-start dates of the record.
				Map<String, Object> paramMap = Maps.newHashMap();
				paramMap.put("person", tenureDy.get("person"));
				paramMap.put("prepositivedate", tenureDy.getDate("prepositivedate"));
				paramMap.put("planenddate", tenureDy.getDate("planenddate"));
				paramMap.put("realstartdate", tenureDy.getDate("realstartdate"));
				// 调用申请动态表单接口，显示申请动态表单
				TENURE_FORM_SERVICE.showApplyWindow(getView(), paramMap, new CloseCallBack(this, operateKey));
			} else if ("donothing_finishexped".equals(operateKey)) {
				// 仅考察状态‘待启动’‘考察中’两种状态可操作，其他情况直接提示失败
				if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(tenureDy.getString("expedstatus"))
						&& !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(tenureDy.getString("expedstatus"))) {
					getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可操作考察状态为“待启动/考察中”的数据。",
							"ProbationManageList_3", "tdc-cadm-formplugin"));
					return;
				}
				// Finishing acts on the newest exped bill of the selected tenure record; that
				// bill's primary key is what the finish window receives.
				DynamicObject beHandleExpedDy = EXPED_SERVICE.queryNewestExpedOneByTenureId("id",
						getSelectedRows().get(0).getPrimaryKeyValue());
				TENURE_FORM_SERVICE.showFinishWindow(getView(), beHandleExpedDy.getPkValue(), new CloseCallBack(this, operateKey));
			} else if ("donothing_stopexped".equals(operateKey)) {
				// 仅状态“待启动”“考察中”可操作，其他情况直接提示失败
				if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(tenureDy.getString("expedstatus"))
						&& !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(tenureDy.getString("expedstatus"))) {
					getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可终止考察状态为“待启动/考察中”的数据。",
							"ProbationManageList_4", "tdc-cadm-formplugin"));
					return;
				}
				// 设置默认说明，并打开终止考察动态表单
				TENURE_SERVICE.setDefaultReasonByDepart(this);
				// The default reason is set before the window opens, and the person's name goes
				// along for display in the terminate form.
				TENURE_FORM_SERVICE.showTerminateWindow(getView(), tenureDy.get("person.name"), null, new CloseCallBack(this, operateKey));
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent callBackEvent) {
		super.closedCallBack(callBackEvent);
		// The action id equals the operate key given to the CloseCallBack when the popup was
		// opened.
		String actionId = callBackEvent.getActionId();
		// 新建考察单无回传，不处理
		if(!"donothing_exped".equals(actionId)){
			// 关闭处理窗口，相关回传处理
			if(OPERATE_KEY_LIST.contains(actionId)){
				// Each branch below acts only when the popup returned a Map; closing a popup
				// without returned data falls through and changes nothing.
				Object returnData = callBackEvent.getReturnData();
				if("donothing_apply".equals(actionId)){
					// 对回传的数据处理：更新转正状态并写入操作记录
					if (returnData instanceof Map) {
						// 取选中的任职记录id
						Object primaryKeyValue = getSelectedRows().getPrimaryKeyValues()[0];
						// 查询任职记录
						DynamicObject tenureDy = TENURE_SERVICE.queryTenureOneById(
								"id,positiveentryentity,positiveentryentity.operation,positiveentryentity.operationdate,"
										+ "positiveentryentity.planunit,positiveentryentity.opinion,"
										+ "positiveentryentity.prepositivedateentry,positiveentryentity.plannumber,"
										+ "tenurestatus,positivestatus,realpositivedate,prepositivedate", primaryKeyValue);
						// 对转正分录添加一条记录
						String operation = (String) ((Map) returnData).get("operation");
						// Every apply result appends one new positive entry, whatever the
						// operation, before the tenure fields are adjusted.
						DynamicObjectCollection positiveEntryEntity = tenureDy.getDynamicObjectCollection("positiveentryentity");
						// Today is truncated to the start of the day so the date checks below
						// compare whole days, while operationdate keeps the full current time.
						Date currDate = HRDateTimeUtils.truncateDate(new Date());
						DynamicObject entry = positiveEntryEntity.addNew();
						entry.set("operation", operation);
						entry.set("operationdate", new Date());
						entry.set("opinion", ((Map) returnData).get("opinion"));
						// 同步更新任职信息表相关数据
						// 1.正常转正
						if (HRStringUtils.equals(operation, PositiveOperateEnum.NORMAL.getNumber())) {
							// Example for a normal result: if today is the 10th and the real
							// positive date is the 12th, dayAfter is true and the status becomes
							// INEFFECTIVE. A date of the 10th sets DONE and makes tenurestatus
							// ASSUME.
							Date realPositiveDate = (Date) ((Map) returnData).get("realpositivedate");
							tenureDy.set("realpositivedate", realPositiveDate);
							if (HRDateTimeUtils.dayAfter(realPositiveDate, currDate)) {
								// 如果转正日未到，状态置为待生效
								tenureDy.set("positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
							} else {
								// 转正日已到，则直接置为已转正，任职状态为任职中
								tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
								tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
							}
						} else if (HRStringUtils.equals(operation, PositiveOperateEnum.ADVANCED.getNumber())) {
							// 2.提前转正，更改转正状态，任职状态
							Date realPositiveDate = (Date) ((Map) returnData).get("realpositivedate");
							tenureDy.set("realpositivedate", realPositiveDate);
							// 转正日期是今天或今天之前，则任职状态为任职中
							if(realPositiveDate.compareTo(currDate)<=0){
								tenureDy.set("tenurestatus",TenureStatusEnum.ASSUME.getNumber());
								tenureDy.set("positivestatus",PositiveStatusEnum.DONE.getNumber());
							}else{
									tenureDy.set("positivestatus",PositiveStatusEnum.INEFFECTIVE.getNumber());
								}

						} else if (HRStringUtils.equals(operation, PositiveOperateEnum.DELAY.getNumber())) {
							//3.延期转正，任职状态不变，转正状态变为已延期，记录延期时长及预计转正日期
							entry.set("plannumber", ((Map) returnData).get("plannumber"));
							entry.set("planunit", ((Map) returnData).get("planunit"));
							entry.set("prepositivedateentry", ((Map) returnData).get("delaypreposdate"));
							// 修改任职中预转正日期
							tenureDy.set("prepositivedate",((Map) returnData).get("delaypreposdate"));
							tenureDy.set("positivestatus", PositiveStatusEnum.DELAY.getNumber());
						} else if (HRStringUtils.equals(operation, PositiveOperateEnum.REFUSE.getNumber())) {
							// Refuse only changes the status; an operation value matching none of
							// the four branches still adds the entry and saves.
							tenureDy.set("positivestatus", PositiveStatusEnum.REFUSE.getNumber());
						}
						//保存修改
						TENURE_SERVICE.update(tenureDy);
						// The notice is shown only after update returns, so a failing save never
						// reports the result as confirmed.
						getView().showSuccessNotification(ResManager.loadKDString("转正结果已确认。",
								"ProbationManageList_5", "tdc-cadm-formplugin"));
						// Refresh reloads the list so the changed statuses and ordering become
						// visible.
						getView().invokeOperation("refresh");
					}
				}
				if("donothing_finishexped".equals(actionId)){
					if (returnData instanceof Map) {
						Boolean success = (Boolean) ((Map) returnData).get("success");
						// Completion passes no reason and identifies the bill through the selected
						// tenure id, not through an id returned by the popup.
						if(success){
							// 完成考察
							EXPED_SERVICE.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null,
									getSelectedRows().getPrimaryKeyValues()[0], 0L, RequestContext.get().getCurrUserId());
							getView().showSuccessNotification(ResManager.loadKDString("考察已完成。",
									"ProbationManageList_6", "tdc-cadm-formplugin"));
							getView().invokeOperation("refresh");
						}
					}

				}
				if("donothing_stopexped".equals(actionId)){
					if (returnData instanceof Map) {
						Boolean success = (Boolean) ((Map) returnData).get("success");
						// 执行成功，终止考察
						if(success){
							// Termination forwards the reason typed in the popup; the other
							// arguments match the completion call above.
							EXPED_SERVICE.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED,
									((Map) returnData).get("terminatereason"),
									getSelectedRows().getPrimaryKeyValues()[0], 0L, RequestContext.get().getCurrUserId());

							getView().showSuccessNotification(ResManager.loadKDString("考察已终止。",
									"ProbationManageList_7", "tdc-cadm-formplugin"));
							getView().invokeOperation("refresh");
						}
					}

				}
			}
			return;
		}
	}

}
