/*
 * Drives the publicity bill list: it shows only bills the current user handles, hides bills still
 * waiting for appointment and bills whose publicity status is in STATUS_LIST, and adds the person
 * number and a will-leave position display. Before reject or withdraw runs, the selected bills are
 * loaded and handed to a form service for validation, and the list is refreshed afterwards. The
 * "donothing_publicity_list" operation checks that every selected bill can be publicized, then
 * opens the modal cadm_pubwindow form. When that form closes with action "publicity",
 * closedCallBack checks permission, applies the returned data through the application service, and
 * reports full success, single failure or partial failure. Each outcome is logged.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointPublicityWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.DismissPositionCommonService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class PublicityBillList extends HRCoreBaseBillList {

  /**
   * Operation key invoked in closedCallBack as the publicity permission check. A null or
   * unsuccessful result stops the publicity branch before any data is changed.
   */
  private static final String HAS_PUB_PERM = "haspubperm";
  private static final FormCommonService FORM_COMMON_SERVICE =
      FormServiceFactory.getService(FormCommonService.class);

  private static final PublicityBillApplicationService PUBLICITY_BILL_APPLICATION_SERVICE =
      ServiceFactory.getService(PublicityBillApplicationService.class);

  private static final AppointBatchRejectFormService REJECT_FORM_SERVICE =
      ServiceFactory.getService(AppointBatchRejectFormService.class);
  private static final AppointBatchWithdrawFormService WITHDRAW_FORM_SERVICE =
      ServiceFactory.getService(AppointBatchWithdrawFormService.class);
  private static final CadmFormService CADM_FORM_SERVICE =
      ServiceFactory.getService(CadmFormService.class);

  /**
   * Publicity statuses that setFilter excludes from the list with a "not in" filter.
   */
  private static final List<String> STATUS_LIST =
      Arrays.asList(PublicityStatusEnum.NOT_TRIGGER.getPubStatus(),
          PublicityStatusEnum.DEL.getPubStatus());
  private static final DismissPositionCommonService DISMISS_POSITION_COMMON_SERVICE =
      ServiceFactory.getService(DismissPositionCommonService.class);

  /**
   * Used only to validate withdraw in beforeDoOperation. The refresh after withdraw and the
   * withdraw close callbacks go through WITHDRAW_FORM_SERVICE instead.
   */
  public static final AppointPublicityWithdrawFormService APPOINT_PUBLICITY_WITHDRAW_FORM_SERVICE =
      ServiceFactory.getService(AppointPublicityWithdrawFormService.class);

  private static final NominateCommonFormService NOMINATE_COMMON_FORM_SERVICE =
      ServiceFactory.getService(NominateCommonFormService.class);
  /**
   * Field key of the will-leave position column. packageData matches it and passes it to the
   * dismiss service, together with the job and standard-position name keys.
   */
  private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";

  @Override
  public void packageData(PackageDataEvent eve) {
    // Assumes the packaging event's source is a list column description. Columns other than the
    // will-leave position keep their default packaged values.
    ColumnDesc source = (ColumnDesc) eve.getSource();
    String fieldKey = source.getFieldKey();
    // 显示拟离开岗位
    if (WILL_DISMISS_POSITION.equals(fieldKey)) {
      DISMISS_POSITION_COMMON_SERVICE.packageDismissPositionData(
          eve,
          WILL_DISMISS_POSITION,
          "nominatebill.djob.name",
          "nominatebill.dstandardposition.name");
    }

  }

  /**
   * 数据隔离
   *
   * @param setFilterEvent 过滤事件
   */
  @Override
  public void setFilter(SetFilterEvent setFilterEvent) {
    super.setFilter(setFilterEvent);
    // An "in" filter with the current user id keeps only bills whose handler field includes that
    // user.
    QFilter handlerFilter =
        new QFilter("handler.fbasedataid", "in", RequestContext.get().getCurrUserId());
    setFilterEvent.getQFilters().add(handlerFilter);

    QFilter appointStatusQFilter =
        new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
    setFilterEvent.getQFilters().add(appointStatusQFilter);
    setFilterEvent.getQFilters().add(new QFilter("pubstatus", "not in", STATUS_LIST));
    // 按公示状态升序、创建时间降序排序
    setFilterEvent.setOrderBy("pubstatus asc,createtime desc");

  }

  /**
   * bos通用数据隔离
   *
   * @param args 事件参数
   */
  @Override
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    super.beforeCreateListDataProvider(args);
    // Replaces the default list data provider with one built from this plugin and the "handler"
    // field key.
    args.setListDataProvider(new CadmFormService.CadmListShowHandler(this, "handler"));
  }

  /** 将人员编号也添加到返回的字段 */
  public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    // Adds person.number to the fields the list returns, so the number is loaded even when it is
    // not shown as a column.
    FORM_COMMON_SERVICE.beforeCreateListColumns(args, "person.number");
  }

  @Override
  public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // Assumes every operation reaching this plugin comes from a FormOperate. afterDoOperation
    // relies on the same cast.
    FormOperate formOperate = (FormOperate) args.getSource();
    String operateKey = formOperate.getOperateKey();
    // 退回/撤回前校验
    if ("reject".equals(operateKey)) {
      // The bills are set on the service before the validator is called with the same plugin.
      // Reject works on exactly the selected rows, while withdraw widens the selection to every
      // bill in the selected rows' publicity batches.
      REJECT_FORM_SERVICE.setExportBills(this.getPublicityBills());
      REJECT_FORM_SERVICE.callValidatorBeforeDoOperation(args, "reject", this);
    }
    if ("withdraw".equals(operateKey)) {
      APPOINT_PUBLICITY_WITHDRAW_FORM_SERVICE.setExportBills(this.getPublicityBillsByWithdraw());
      APPOINT_PUBLICITY_WITHDRAW_FORM_SERVICE.callValidatorBeforeDoOperation(
          args, operateKey, this);
    }
  }

  @Override
  public void afterDoOperation(final AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    AbstractOperate operate = (AbstractOperate) args.getSource();
    String operateKey = ((FormOperate) args.getSource()).getOperateKey();

    // 公示 do nothing Op
    if (operateKey.equals("donothing_publicity_list")) {
      // Reloads id, nominatebill and pubstatus for the selected primary keys from storage, so the
      // check uses the stored status rather than the values shown in the list.
      DynamicObject[] pubBills =
          PUBLICITY_BILL_APPLICATION_SERVICE.queryPublicityBillById(
              "id,nominatebill,pubstatus",
              HRArrayUtils.objects2ArrayList(getSelectedRows().getPrimaryKeyValues()));
      // 如果公示状态是除待公示、待重新公示之外的其他状态，则提示，不允许公示
      boolean checkResult =
          Arrays.stream(pubBills)
              .anyMatch(
                  pubBill ->
                      !PublicityStatusEnum.canBePublicity(pubBill.getString("pubstatus")));
      // One bill that cannot be publicized fails the whole operation. The error is shown and
      // logged with the operation, and the publicity window is not opened.
      if (checkResult) {
        String tipNotification =
            ResManager.loadKDString(
                "操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。",
                "PublicityBillList_9",
                "tdc-cadm-formplugin");
        getView().showErrorNotification(tipNotification);
        BosLogService.recordLocalStringOpLogWithOp(
            getView(),
            "cadm_publicity",
            operate,
            new MultiLangEnumBridge(
                "操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。",
                "PublicityBillList_9",
                "tdc-cadm-formplugin"));
        return;
      }
      this.showPubWindowForm();
    }

    // Both reject and withdraw refresh the list through the withdraw form service.
    if (operateKey.equals("reject") || operateKey.equals("withdraw")) {
      // 刷新列表
      WITHDRAW_FORM_SERVICE.refreshAfterDoOperation(args, this);
    }
  }

  private void showPubWindowForm() {
    IFormView view = this.getView();
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("cadm_pubwindow");
    Map<String, Object> customParam = Maps.newHashMap();
    // Only the first selected row's bill is loaded, so at least one row must be selected. Both
    // code-rule numbers are read from it in every case, but its dates, file and instruction
    // prefill the window only when exactly one row is selected.
    DynamicObject pubBill =
        PUBLICITY_BILL_APPLICATION_SERVICE.queryOriginalOneById(
            "id,pubstartdate,pubenddate,pubfile,pubinstruction",
            this.getSelectedRows().getPrimaryKeyValues()[0]);
    // 公示批次号编码
    String pubBatchNum =
        CodeRuleServiceHelper.readNumber(
            "cadm_publicity", pubBill, String.valueOf(RequestContext.get().getOrgId()));
    // 公示附件编码
    String pubFileNum =
        CodeRuleServiceHelper.readNumber(
            "cadm_publicitybasebill",
            pubBill,
            String.valueOf(RequestContext.get().getOrgId()));
    // 传参
    customParam.put("pubbatchnum", pubBatchNum);
    customParam.put("pubfilenum", pubFileNum);
    // 底层单据id列表
    customParam.put("ids", this.getSelectedRows().getPrimaryKeyValues());
    // 数据的状态
    showParameter.setStatus(OperationStatus.ADDNEW);
    // 如果是只选择一条
    if (this.getSelectedRows().size() == 1) {
      // 带出公示附件、公示开始结束日期、公示说明
      customParam.put("pubfile", pubBill.getString("pubfile"));
      customParam.put("pubstartdate", pubBill.getDate("pubstartdate"));
      customParam.put("pubenddate", pubBill.getDate("pubenddate"));
      customParam.put("pubinstruction", pubBill.getString("pubinstruction"));
    }
    customParam.put("ids", this.getSelectedRows().getPrimaryKeyValues());

    showParameter.setCustomParams(customParam);
    // The action id "publicity" is what closedCallBack matches to apply the result.
    showParameter.setCloseCallBack(new CloseCallBack(this, "publicity"));
    // 以模态窗口打开
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    view.showForm(showParameter);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent callBackEvent) {
    super.closedCallBack(callBackEvent);
    // The window's return data is cast to a string-keyed map. The reject and withdraw actions
    // below run only when this map is non-empty.
    Map<String, Object> returnMap = CastUtils.castMap(callBackEvent.getReturnData(), String.class);

    String actionId = callBackEvent.getActionId();
    // 部分撤回
    if ("withdraw_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
      WITHDRAW_FORM_SERVICE.withdrawPartCloseCallBackPublicity(returnMap, this);
    }
    // 全部撤回
    if ("withdraw_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
      WITHDRAW_FORM_SERVICE.withdrawAllCloseCallBack(returnMap, this);
    }
    // 全部退回
    if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
      REJECT_FORM_SERVICE.rejectAllCloseCallBack(returnMap, this);
    }
    // 部分退回
    if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
      REJECT_FORM_SERVICE.rejectPartCloseCallBack(returnMap, this);
    }
    // 公示暂存或者完成公示
    Boolean isOperationClose = (Boolean) returnMap.get("isClose");
    if ("publicity".equals(actionId) && Boolean.TRUE.equals(isOperationClose)) {
      // 公示权限校验
      OperationResult hasPubPerm = this.getView().invokeOperation(HAS_PUB_PERM);
      // 校验不通过则直接返回
      if (hasPubPerm == null || !hasPubPerm.isSuccess()) {
        return;
      }
      String opName = ResManager.loadKDString("公示", "PublicityBillList_13", "tdc-cadm-formplugin");
      MultiLangEnumBridge opNameBridge =
          new MultiLangEnumBridge("公示", "PublicityBillList_13", "tdc-cadm-formplugin");
      // 没有做对应的操作则直接返回
      if (CollectionUtils.isEmpty(returnMap)) {
        if (HRStringUtils.isNotEmpty(opName)) {
          BosLogService.recordLocalStringOpLogWithNoOp(
              this.getView(),
              "cadm_publicity",
              actionId,
              opNameBridge,
              new MultiLangEnumBridge("公示已取消。", "PublicityBillList_21", "tdc-cadm-formplugin"));
        }
        return;
      }

      IFormView view = this.getView();
      String successNotification =
          ResManager.loadKDString("公示成功。", "PublicityBillList_5", "tdc-cadm-formplugin");

      //  需要根据返回数据进行公示变更
      Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();

      // Primary keys are converted through toString to Long. A key that is not numeric throws
      // NumberFormatException before any update.
      List<Long> pkIds =
          Arrays.stream(primaryKeyValues)
              .map(primaryKey -> Long.valueOf(primaryKey.toString()))
              .collect(Collectors.toList());
      // Applies the returned window data to the selected bills and returns the bill numbers that
      // failed. An empty or null set means every bill succeeded.
      Set<String> failedBillNos =
          PUBLICITY_BILL_APPLICATION_SERVICE.doPublicAfterConfirmOp(returnMap, pkIds);
      // 没有失败的数据表示全部公示成功，则直接提示公示成功
      if (CollectionUtils.isEmpty(failedBillNos)) {
        view.showSuccessNotification(successNotification);
        BosLogService.recordLocalStringOpLogWithNoOp(
            this.getView(),
            "cadm_publicity",
            actionId,
            opNameBridge,
            new MultiLangEnumBridge("公示成功。", "PublicityBillList_5", "tdc-cadm-formplugin"));
        // After success, the list is refreshed and the form action is sent so the client shows the
        // new statuses at once.
        view.invokeOperation("refresh");
        view.sendFormAction(view);
        return;
      }
      // 如果公示状态不是待公示，则不允许公示
      String tipNotification =
          ResManager.loadKDString(
              "操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。",
              "PublicityBillList_9",
              "tdc-cadm-formplugin");
      // 如果是选择了一条数据，则直接提示公示失败即可
      if (this.getSelectedRows().size() == 1) {
        // With one selected row, the only failure is that row, so the general message is shown
        // without a bill number.
        view.showErrorNotification(tipNotification);
        BosLogService.recordLocalStringOpLogWithNoOp(
            this.getView(),
            "cadm_publicity",
            actionId,
            opNameBridge,
            new MultiLangEnumBridge(
                "操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。",
                "PublicityBillList_9",
                "tdc-cadm-formplugin"));
        view.invokeOperation("refresh");
        view.sendFormAction(view);
        return;
      }
      // 选择了多条数据，则需要显示具体失败的数据
      List<String> errorMsgList = Lists.newArrayList();
      // Worked example: with 5 rows selected and failed numbers {B1, B2}, total is 5, failedNum is
      // 2 and successNum is 3. The title reads 5 bills, 3 succeeded, 2 failed, followed by "B1:"
      // and "B2:" lines, each ending in the status message. This assumes the failed numbers are
      // distinct and come from the selection.
      int total = this.getSelectedRows().size();
      int failedNum = failedBillNos.size();
      int successNum = total - failedNum;
      String title =
          MessageFormat.format(
              ResManager.loadKDString(
                  "共{0}条单据，公示操作成功{1}条，失败{2}条。",
                  "PublicityBillList_1", "tdc-cadm-formplugin"),
              total,
              successNum,
              failedNum);
      failedBillNos.forEach(billNo -> errorMsgList.add(billNo + ":" + tipNotification));
      // 展示结果列表
      CADM_FORM_SERVICE.showBosDefaultOperationResult(title, errorMsgList, view);
      // The three counts are passed as strings, filling the {0}, {1} and {2} placeholders of the
      // logged message.
      BosLogService.recordLocalStringOpLogWithNoOp(
          this.getView(),
          "cadm_publicity",
          actionId,
          new MultiLangEnumBridge("公示", "PublicityBillList_13", "tdc-cadm-formplugin"),
          new MultiLangEnumBridge(
              "共{0}条单据，公示操作成功{1}条，失败{2}条。",
              "PublicityBillList_1",
              "tdc-cadm-formplugin"),
          null,
          null,
          new String[] {"" + total, "" + successNum, "" + failedNum});
    }
  }

  /** 撤回时获取对应批次下的公示单 */
  private DynamicObject[] getPublicityBillsByWithdraw() {
    // Withdraw is applied per publicity batch. The selected keys are first used only to read their
    // batch numbers.
    List<Object> pkIds =
        this.getSelectedRows().stream()
            .map(ListSelectedRow::getPrimaryKeyValue)
            .collect(Collectors.toList());

    DynamicObject[] batchNumDynamic =
        PUBLICITY_BILL_APPLICATION_SERVICE.queryPublicityBillById("pubbatchnum", pkIds);
    // If none of the selected bills are found, an empty array is returned and no detail query
    // runs.
    if (null == batchNumDynamic || batchNumDynamic.length == 0) {
      return new DynamicObject[0];
    }
    // 将批次号和id映射起来
    Map<Object, String> pkMapBatchNum =
        Arrays.stream(batchNumDynamic)
            .collect(
                Collectors.toMap(
                    dynamicObject -> dynamicObject.get("id"),
                    dynamicObject -> dynamicObject.getString("pubbatchnum"),
                    (v1, v2) -> v1));
    // The id-to-batch map keeps the first value if an id repeats. The distinct batch list decides
    // which whole batches are loaded below.
    List<String> batchNumList =
        Arrays.stream(batchNumDynamic)
            .map(dynamicObject -> dynamicObject.getString("pubbatchnum"))
            .distinct()
            .collect(Collectors.toList());

    // 批次号为空的数据直接根据id查询
    List<Object> notBatchNumList = Lists.newArrayList();
    // Only when some batch number is null, "" or " " are the selected keys scanned. Each key with
    // a blank or unmapped batch number is then queried by id on its own.
    if (batchNumList.contains(null)
        || batchNumList.contains("")
        || batchNumList.contains(" ")) {
      pkIds.forEach(
          pk -> {
            String batchNum = pkMapBatchNum.get(pk);
            if (HRStringUtils.isBlank(batchNum)) {
              notBatchNumList.add(pk);
            }
          });
    }

    // Each blank value occurs at most once after distinct, so a single remove clears it before the
    // batch query.
    batchNumList.remove(null);
    batchNumList.remove("");
    batchNumList.remove(" ");

    String selectProperties =
        "id,person.name,person.number,billno,nominatebill.aposition.name,nominatebill.ajob.name,"
            + "nominatebill.astandardposition.name,nominatebill.appointstatus,nominatebill.dposition.name,nominatebill.djob.name,"
            + "nominatebill.dstandardposition.name,pubstatus,pubbatchnum";
    // Example: selecting bill A in batch P1 and bill C without a batch returns every bill of batch
    // P1 plus C. Both queries read the same fields, so the withdraw service receives uniform rows.
    DynamicObject[] haveBatchData =
        PUBLICITY_BILL_APPLICATION_SERVICE.getAllByPubBatchNumList(
            selectProperties, batchNumList);
    DynamicObject[] dynamicObjects =
        PUBLICITY_BILL_APPLICATION_SERVICE.queryPublicityBillById(
            selectProperties, notBatchNumList);
    List<DynamicObject> result = Lists.newArrayList(haveBatchData);
    result.addAll(Arrays.asList(dynamicObjects));
    return result.toArray(new DynamicObject[0]);
  }

  /** 获取退回时的数据 */
  private DynamicObject[] getPublicityBills() {
    List<Object> pkIds =
        this.getSelectedRows().stream()
            .map(ListSelectedRow::getPrimaryKeyValue)
            .collect(Collectors.toList());
    // Unlike withdraw, reject loads only the selected bills, with the person, appointment,
    // position, job and status fields that the reject service uses.
    return PUBLICITY_BILL_APPLICATION_SERVICE.queryPublicityBillById(
        "id,person.name,person.number,billno,nominatebill.aposition.name,nominatebill.appointstatus,"
            + "nominatebill.dposition.name,pubstatus,nominatebill.positiontype,nominatebill.ajob.name,"
            + "nominatebill.astandardposition.name,nominatebill.djob.name,nominatebill.dstandardposition.name",
        pkIds);
  }
}
