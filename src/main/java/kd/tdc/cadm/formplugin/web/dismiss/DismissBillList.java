/*
 * List plugin for dismissal bills. Every list query is limited to apply kind DISMISS, filter
 * defaults are preset when the list is opened from departure messages, and appointment-type
 * choices are limited to one fixed group. Quick dismissal passes applytype "1" through the page
 * cache: it is set before the operation runs, forwarded to the bill opened by "new" and then
 * removed. Terminate, unsubmit and delete run through batch form services, first in
 * beforeDoOperation and then in the confirm and closed callbacks. Export downloads a file built
 * from the selected rows.
 */
package kd.tdc.cadm.formplugin.web.dismiss;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.DismissBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchDeleteFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchUnSubmitFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.cadm.formplugin.web.formservice.appointedit.AppointEditorUtil;

public class DismissBillList extends HRCoreBaseList {

  /**
   * Static services, each shared by every list instance.
   */
  private static final DismissBillApplicationService dismissBillApplicationService =
      ServiceFactory.getService(
          DismissBillApplicationService.class);
  private static final AppointBatchDeleteFormService deleteFormService =
      ServiceFactory.getService(
          AppointBatchDeleteFormService.class);
  private static final AppointBatchTerminateFormService terminateFormService =
      ServiceFactory.getService(
          AppointBatchTerminateFormService.class);
  private static final AppointBatchUnSubmitFormService unSubmitFormService =
      ServiceFactory.getService(
          AppointBatchUnSubmitFormService.class);
  private static final NominateCommonFormService nominateCommonFormService =
      FormServiceFactory.getService(
          NominateCommonFormService.class);

  /**
   * Used both as a filter default key and as the last column to be fixed at the left.
   */
  private static final String LIST_FIELD_PERSONNUMBER = "person.number";
  private static final String EXPORT_APPOINT = "exportappoint";

  @Override
  public void filterContainerInit(FilterContainerInitArgs args) {
    super.filterContainerInit(args);
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    Object dataSource = customParams.get("dataSource");

    // 快捷过滤条
    List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
    // Both message sources prefill person number and name; a missing parameter leaves that
    // column's default untouched.
    if ("departMsg".equals(dataSource) || "withdrawDepartMsg".equals(dataSource)) {
      Object personNumber = customParams.get("personNumber");
      Object personName = customParams.get("personName");
      fastFilterColumns.forEach(item -> {
        String fieldName = item.getFieldName();
        if (LIST_FIELD_PERSONNUMBER.equals(fieldName) && personNumber != null) {
          item.setDefaultValue(String.valueOf(personNumber));
        }
        if ("person.name".equals(fieldName) && personName != null) {
          item.setDefaultValue(String.valueOf(personName));
        }
      });
    }

    // 通用过滤条
    List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
    // From departMsg, status defaults to the in-appointment value and the org default is cleared.
    if ("departMsg".equals(dataSource)) {
      commonFilterColumns.forEach(item -> {
        String fieldName = item.getFieldName();
        if ("appointstatus".equals(fieldName)) {
          item.setDefaultValue(AppointStatusEnum.ING_APPOINT.getVal());
        }
        if ("org.name".equals(fieldName)) {
          item.setDefaultValue(null);
        }
      });
    }

    // From withdrawDepartMsg, the status and org defaults are both cleared, so every status is
    // listed.
    if ("withdrawDepartMsg".equals(dataSource)) {
      commonFilterColumns.forEach(item -> {
        String fieldName = item.getFieldName();
        if ("appointstatus".equals(fieldName)) {
          item.setDefaultValue(null);
        }
        if ("org.name".equals(fieldName)) {
          item.setDefaultValue(null);
        }
      });
    }
  }

  @Override
  public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    super.filterContainerBeforeF7Select(args);
    if ("appointtype.id".equals(args.getFieldName())) {
      // Limits the appointment-type selector in the filter container to the group with this fixed
      // id; filterColumnSetFilter applies the same id to the filter column.
      args.addCustomQFilter(new QFilter("group.id", "=", 1472620455524432896L));
    }
  }

  // 任免事项过滤
  @Override
  public void filterColumnSetFilter(SetFilterEvent args) {
    super.filterColumnSetFilter(args);
    String fieldName = args.getFieldName();
    if (fieldName.equals("appointtype.name")) {
      args.addCustomQFilter(new QFilter("group.id", "=", 1472620455524432896L));
    }
  }

  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    // Added to every query, so bills of any other apply kind never appear here.
    e.addCustomQFilter(new QFilter("applykind", "=", ApplyKindEnum.DISMISS.getNumber()));
  }


  @Override
  public void beforeShowBill(BeforeShowBillFormEvent e) {
    super.beforeShowBill(e);
    // 快速离职参数
    String isQuickDismiss = this.getPageCache().get("applytype");
    if (!HRStringUtils.isEmpty(isQuickDismiss)) {
      e.getParameter().setCustomParam("applytype", isQuickDismiss);
      // 删除 pageCache 缓存数据
      this.getPageCache().remove("applytype");
    }
  }


  @Override
  public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    super.beforeCreateListColumns(args);
    // 工号固定在前方
    List<IListColumn> columns = args.getListColumns();
    // Columns are fixed from the left up to and including person.number. For example, billno,
    // person.number, name fixes the first two; if there is no person.number column, all columns
    // are fixed.
    for (IListColumn column : columns) {
      column.setFixed(true);
      if (column.getListFieldKey().equals(LIST_FIELD_PERSONNUMBER)) {
        break;
      }
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate source = (FormOperate) args.getSource();
    String operateKey = source.getOperateKey();

    // 快速离职
    if (operateKey.equals("quickdismiss")) {
      // 离职类型
      this.getPageCache().put("applytype", "1");
    }

    // 终止过滤
    terminateFormService.callValidatorBeforeDoOperation(args,
        "terminate", this);
    // 撤销过滤
    unSubmitFormService.callValidatorBeforeDoOperation(args,
        "unsubmit", this);
    // 删除过滤
    deleteFormService.callValidatorBeforeDoOperation(args,
        "listdelete", this);
  }


  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
    // After a successful quickdismiss or newdismiss, "new" is invoked so that a bill form opens.
    if ((operateKey.equals("quickdismiss") || operateKey.equals(
        "newdismiss")) &&
        operationResult != null && operationResult.isSuccess()) {
      this.getView().invokeOperation("new");
    } else if (operateKey.equals("quickdismiss")) {
      // A failed quick dismissal leaves no flag for the next new bill.
      this.getPageCache().remove("applytype");
    }
    // 终止
    if (operateKey.equals("terminate")
        || operateKey.equals("unsubmit")) {
      // Both terminate and unsubmit refresh through the terminate service.
      terminateFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
    }

    if (EXPORT_APPOINT.equals(operateKey)
        && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
      // 申请单
      DynamicObject[] dismissBills = this.getDismissBills();
      if (dismissBills.length > 0) {
        String url = AppointEditorUtil.getCacheUrl("dismiss", dismissBills);
        this.getView().download(url);
      }
    }
  }

  private DynamicObject[] getDismissBills() {
    // Each primary key is turned into a Long through its text form, and only the listed properties
    // are loaded.
    List<Long> pkIds = this.getSelectedRows().stream()
        .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
        .collect(Collectors.toList());
    return dismissBillApplicationService.getDismissBillById(
        "person,employee,billno,appointreason,aposition,dposition,appointstatus,nominatestatus,atenure",
        pkIds);
  }


  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    String callBackId = messageBoxClosedEvent.getCallBackId();
    // 撤销
    if (callBackId.equals("unsubmit") &&
        MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
      unSubmitFormService.doOperationConfirmCallBack(this);
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    Object returnData = closedCallBackEvent.getReturnData();
    // A closed child form that returns no data triggers none of the handlers.
    if (returnData == null) {
      return;
    }
    String actionId = closedCallBackEvent.getActionId();

    // 终止确认框回调
    if (actionId.equals("cadm_termination")) {
      terminateFormService.doTerminateAllCloseCallBack(returnData, this);
    }
    if (actionId.equals("terminate")) {
      terminateFormService.doTerminatePartCloseCallBack(returnData, this);
    }
    // 撤销
    if (actionId.equals("unsubmit")) {
      unSubmitFormService.doOperationClosedCallBack(returnData, "unsubmit", this);
    }
    // 删除
    if (actionId.equals("listdelete")) {
      deleteFormService.doOperationClosedCallBack(returnData, "listdelete", this);
    }
  }

  @Override
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    super.beforeCreateListDataProvider(args);
    // packageData reads the dismissposition column from this same page cache, keyed by each row's
    // primary key.
    nominateCommonFormService.setNominateAndDismissList(args, getView().getPageCache());
  }

  @Override
  public void packageData(PackageDataEvent e) {
    super.packageData(e);
    ColumnDesc source = (ColumnDesc) e.getSource();
    String fieldKey = source.getFieldKey();
    // 免职职位
    if ("dismissposition".equals(fieldKey)) {
      IPageCache pageCache = getView().getPageCache();
      // The row's primary key, as text, is the cache key; if no entry exists, the cell is shown
      // with a null format value.
      String pkObj = e.getRowData().getPkValue().toString();
      String dismissPosition = pageCache.get(pkObj);
      e.setFormatValue(dismissPosition);
    }
  }

}
