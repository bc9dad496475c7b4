/*
 * Keeps an audit scheme's multi-select basedata field "audititems" and its entry "audititementry"
 * in step, in both directions. Choosing items in the F7 selector rebuilds the entry and keeps the
 * "require" values already typed for items that stay. Binding data and deleting entry rows write
 * the entry's item ids back into the multi-select. A successful add-entry operation opens the
 * selector instead of leaving a blank row. A copied new record marks its rows as changed, and
 * closing hands audititems to a shared form service.
 */
package kd.tdc.cadm.formplugin.web.database;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

public class AuditSchemeEdit extends HRDataBaseEdit implements AfterF7SelectListener {

  /**
   * A single static service instance shared by every form instance; it is used only in
   * beforeClosed.
   */
  private static final CadmFormService cadmFormService = ServiceFactory.getService(
      CadmFormService.class);

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Without this registration afterF7Select would never be called for the multi-select field.
    MulBasedataEdit auditItems = this.getControl("audititems");
    auditItems.addAfterF7SelectListener(this);
  }

  /**
   * 复制套改
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    String action = (String) customParams.get("his_action");
    // Applies only when the page was opened with this his_action; each copied entry row is flagged
    // biz-changed, dirty and push-changed so it counts as modified data rather than loaded data.
    if (HRStringUtils.equals(action, "open_insert_new_data_page")) {
      // 设置修改状态为true
      DynamicObjectCollection entryRows =
          this.getModel().getEntryEntity("audititementry");
      for (DynamicObject entryRow : entryRows) {
        entryRow.getDataEntityState().setBizChanged(true);
        entryRow.getDataEntityState().setDirty(true);
        entryRow.getDataEntityState().setPushChanged(true);
      }
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // The mirror write is a side effect of loading, so the changed flag is cleared afterwards to
    // keep it from counting as a user edit.
    this.updateAuditItems();
    this.getModel().setDataChanged(false);
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    String operateKey = args.getOperateKey();
    OperationResult operationResult = args.getOperationResult();

    // 新增分录成功后打开核查事项选择
    if ("donothing_addentry".equals(operateKey)
        && operationResult != null
        && operationResult.isSuccess()) {
      // Clicking the multi-select opens its selector, so the new rows come from afterF7Select
      // rather than being typed in by hand.
      MulBasedataEdit auditItems = this.getControl("audititems");
      auditItems.click();
    }

    // 删除核查事项
    if ("deleteentry".equals(operateKey)) {
      // Rebuilds the multi-select from the rows that remain, so deleted items drop out of it.
      this.updateAuditItems();
    }
  }

  private void updateAuditItems() {
    // Item ids are taken in entry order; for example, rows holding items 5 and 9 give [5, 9]. An
    // empty entry sets null instead of an empty array.
    DynamicObjectCollection auditItemEntry = this.getModel().getDataEntity(true)
        .getDynamicObjectCollection("audititementry");
    List<Long> list =
        auditItemEntry.stream()
            .map(item -> item.getDynamicObject("audititem").getLong("id"))
            .collect(Collectors.toList());
    if (list.size() > 0) {
      this.getModel()
          .setValue("audititems", list.toArray(new Object[list.size()]));
    } else {
      this.getModel().setValue("audititems", null);
    }
  }

  /**
   * 监听AfterF7Select事件
   */
  @Override
  public void afterF7Select(AfterF7SelectEvent evt) {
    Control source = (Control) evt.getSource();
    String key = source.getKey();
    // Only selections on the audititems field rebuild the entry; other F7 fields are ignored.
    if ("audititems".equals(key)) {
      this.updateEntry();
    }
  }

  private void updateEntry() {
    // 获取选择的规定值
    Map<Long, String> requireMap = this.getEntryRequireValue();

    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    // The rows are rebuilt in one batch between beginInit and endInit, and updateView then redraws
    // the grid. Example: the old entry holds item 5 with require "X" and the selection is now 5
    // and 7; this yields rows (5, "X") and (7, the require stored on item 7).
    model.deleteEntryData("audititementry");
    model.beginInit();
    TableValueSetter setter = new TableValueSetter();
    setter.addField("audititem");
    setter.addField("require");
    String require;
    DynamicObjectCollection auditItems =
        this.getModel().getDataEntity().getDynamicObjectCollection("audititems");
    for (DynamicObject auditItem : auditItems) {
      // Each element of the multi-select collection holds the chosen basedata under "fbasedataid".
      DynamicObject dynamicObject = auditItem.getDynamicObject("fbasedataid");
      long id = dynamicObject.getLong("id");
      if (requireMap.containsKey(id)) {
        require = requireMap.get(id);
      } else {
        require = dynamicObject.getString("require");
      }
      // Values follow the order of the addField calls: item id first, then require.
      setter.addRow(id, require);
    }
    model.batchCreateNewEntryRow("audititementry", setter);
    model.endInit();
    this.getView().updateView("audititementry");
  }

  /**
   * 获取分录表现存的选择的规定值
   */
  private Map<Long, String> getEntryRequireValue() {
    // Keyed by item id; if two rows hold the same item, the later row's require wins.
    Map map = new HashMap(16);
    DynamicObjectCollection auditItemEntry =
        this.getModel().getEntryEntity("audititementry");
    for (DynamicObject auditItem : auditItemEntry) {
      long id = auditItem.getLong("audititem.id");
      String require = auditItem.getString("require");
      map.put(id, require);
    }
    return map;
  }

  /**
   * 处理未保存就关闭页面时候的提示
   */
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    // Runs after the base close handling and passes audititems as the only property for the shared
    // service to handle.
    cadmFormService.setPropertyNotDataChanged(this.getModel(),
        new String[]{"audititems"});
  }
}
