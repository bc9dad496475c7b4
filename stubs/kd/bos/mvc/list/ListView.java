// Stand-in for the host platform's list view: a form whose metadata names a bill form. Once open it sets up
// the filter fields (firing filterContainerInit) and the columns (beforeCreateListColumns), then refreshes:
// setFilter, beforeCreateListDataProvider, the rows read from the store with the filters and order, and
// packageData for each cell. The selected rows are live; operations run on the bill form's metadata with the
// selected rows, "new" opens a new bill (firing beforeShowBill) and "refresh" reads the rows again.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<FilterColumn> fastFilters = new ArrayList<>();
    private final List<FilterColumn> commonFilters = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public ListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    private void fireList(Consumer<HRCoreBaseList> event) {
        fire(p -> {
            if (p instanceof HRCoreBaseList) {
                event.accept((HRCoreBaseList) p);
            }
        });
    }

    @Override
    protected void afterOpen() {
        meta.fastFilters.forEach(field -> fastFilters.add(new FilterColumn(field, null)));
        meta.commonFilters.forEach((field, value) -> commonFilters.add(new FilterColumn(field, value)));
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this, fastFilters, commonFilters);
        fireList(p -> p.filterContainerInit(filterArgs));
        meta.columns.forEach(field -> columns.add(new ColumnDesc(field)));
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(columnArgs));
        refresh();
    }

    /** Reads the rows again, as the list's plug-ins filter, provide and format them. */
    public void refresh() {
        SetFilterEvent filterEvent = new SetFilterEvent(this, null);
        List<FilterColumn> filterColumns = new ArrayList<>(fastFilters);
        filterColumns.addAll(commonFilters);
        for (FilterColumn column : filterColumns) {
            if (column.getDefaultValue() != null) {
                filterEvent.getQFilters().add(new QFilter(column.getFieldName(), "=", column.getDefaultValue()));
            }
        }
        fireList(p -> p.setFilter(filterEvent));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        provider.setQuery(operationMeta().entity(), filters, filterEvent.getOrderBy());
        rows.clear();
        for (DynamicObject row : provider.getData(0, Integer.MAX_VALUE)) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("id", row.getPkValue());
            for (IListColumn column : columns) {
                PackageDataEvent event = new PackageDataEvent(column, row, row.get(column.getListFieldKey()));
                fireList(p -> p.packageData(event));
                shown.put(column.getListFieldKey(), event.getFormatValue());
            }
            rows.add(shown);
        }
    }

    /** The rows shown, each as column field key -> shown value, with the row's "id". */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    /** The user selects these rows (by pk). */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public String getBillFormId() {
        return meta.billForm;
    }

    /** The user opens a bill of the list (pk), or a new one (null), in a new tab. */
    public void showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(meta.billForm);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        fireList(p -> p.beforeShowBill(event));
        showForm(parameter);
    }

    /** The user opens the picker of a filter field: the rows of the entity it points at that it offers. */
    public List<DynamicObject> openFilterPicker(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(event));
        return pickerRows(fieldName, event.getCustomQFilters());
    }

    /** The user filters a list column of a reference field: the rows of its entity that it offers. */
    public List<DynamicObject> openColumnFilter(String fieldName) {
        SetFilterEvent event = new SetFilterEvent(this, fieldName);
        fireList(p -> p.filterColumnSetFilter(event));
        return pickerRows(fieldName, event.getCustomQFilters());
    }

    private List<DynamicObject> pickerRows(String fieldName, List<QFilter> filters) {
        String entity = operationMeta().refs.get(fieldName.substring(0, fieldName.indexOf('.')).toLowerCase());
        return Store.query(entity, filters.toArray(new QFilter[0]));
    }

    @Override
    protected FormMeta operationMeta() {
        return FormMeta.of(meta.billForm);
    }

    @Override
    protected Object[] operationPks() {
        return selectedRows.getPrimaryKeyValues();
    }

    /** Rows that an operation deleted leave the selection and the list. */
    @Override
    protected void afterBusinessOperation(String operateKey, OperationResult result) {
        if ("delete".equals(operationMeta().op(operateKey).getOrDefault("type", operateKey)) && !result.getSuccessPkIds().isEmpty()) {
            result.getSuccessPkIds().forEach(pk -> selectedRows.remove(new ListSelectedRow(pk)));
            refresh();
        }
    }

    /**
     * An operation on rows (one with an operation plug-in, of type delete, or that the list's own metadata marks
     * with rows "selected") needs a selection first.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        Map<String, String> op = operationMeta().op(operateKey);
        if (selectedRows.isEmpty() && (op.containsKey("plugin") || "delete".equals(op.getOrDefault("type", operateKey))
                || "selected".equals(meta.op(operateKey).get("rows")))) {
            showTipNotification("请选择要执行的数据。");
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        return super.invokeOperation(operateKey, option);
    }

    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        String type = operationMeta().op(operateKey).getOrDefault("type", operateKey);
        if ("new".equals(type)) {
            showBill(null);
            return new OperationResult();
        }
        if ("refresh".equals(type)) {
            refresh();
            return new OperationResult();
        }
        return super.runOperation(operateKey, option);
    }
}
