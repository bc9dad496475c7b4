// Stand-in for the host platform's form view. open() builds a form from its metadata (FormMeta): its plug-ins,
// its model over one DynamicObject (loaded by the BillShowParameter's pk, or new), and fires the opening events
// in order. The view keeps its show parameter, parent, page cache and control states, and records what it was
// asked to show (messages, child forms); these stay readable, so a run or a test sees the result. What a user
// does (click, run an operation, answer, close) is done through its methods.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FormView implements IFormView {
    protected final FormMeta meta;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();
    private final Map<String, List<ClickListener>> clickListeners = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private String confirmCallBackId;
    protected AbstractFormDataModel model;
    private Object returnData;
    private boolean closed;

    protected FormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
    }

    /**
     * Opens a form as the host does when a user opens it; null when a plug-in cancels the opening. A bill
     * parameter with a pk and the status ADDNEW opens a new bill copied from that one.
     */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        FormMeta meta = FormMeta.of(parameter.getFormId());
        FormView view = meta.billForm == null ? new FormView(meta, parameter, parent) : new ListView(meta, parameter, parent);
        return view.start() ? view : null;
    }

    protected boolean start() {
        for (String name : meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            if (parent != null) {
                parent.showErrorNotification(preOpen.getCancelMessage());
            }
            return false;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? null : Store.load(meta.entity(), pk);
        if (parameter.getStatus() == null) {
            parameter.setStatus(data == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        boolean copy = data != null && parameter.getStatus() == OperationStatus.ADDNEW;
        if (copy) {
            data.set("id", null);
        }
        setData(data);
        fire(p -> p.registerListener(new EventObject(this)));
        if (data == null || copy) {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        afterOpen();
        return true;
    }

    /** What a kind of form does once it is open; a plain form does nothing more. */
    protected void afterOpen() {
    }

    private void setData(DynamicObject data) {
        DynamicObject bound = data == null ? new DynamicObject(new DynamicObjectType(meta.entity())) : data;
        model = new AbstractFormDataModel(bound, meta, key -> fire(p -> p.propertyChanged(
                new PropertyChangedArgs(this, () -> key)))) {
        };
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.entity();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public void batchRemove(List<String> keys) {
                keys.forEach(cache::remove);
            }

            public Map<String, String> getAll() {
                return new LinkedHashMap<>(cache);
            }
        };
    }

    @Override
    public Object getService(Class<?> clazz) {
        return clazz == IPageCache.class ? getPageCache() : null;
    }

    /** The control of that key: of the class the metadata names, or handed in by a plug-in; null for none. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String type = meta.controls.get(key);
            if (type != null) {
                try {
                    control = (Control) Class.forName(type).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create control " + type, e);
                }
            } else {
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                fire(p -> p.onGetControl(args));
                control = args.getControl();
            }
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    public void setControlState(String key, String name, Object value) {
        controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(name, value);
    }

    /** What the control of that key was told to show (visible, enable, collapse, text, ...), or null. */
    public Object getControlState(String key, String name) {
        return controlStates.getOrDefault(key, new HashMap<>()).get(name);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Arrays.stream(keys).forEach(key -> setControlState(key, "visible", visible));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Arrays.stream(keys).forEach(key -> setControlState(key, "enable", enable));
    }

    public void addClickListener(String key, ClickListener listener) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    /** The user clicks the control of that key: its click listeners hear it, with the control as source. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            control = new Control();
            control.setKey(key);
            control.setView(this);
        }
        EventObject event = new EventObject(control);
        new ArrayList<>(clickListeners.getOrDefault(key, new ArrayList<>())).forEach(l -> l.click(event));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        FormView child = open(parameter, this);
        if (child != null) {
            shownForms.add(child);
        }
    }

    /** The child forms this view opened, oldest first. */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation between the plug-ins' beforeDoOperation and afterDoOperation; null when cancelled. A failed
     * operation shows its message and the bills it refused on this view.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = runOperation(operateKey, option);
        if (!result.isSuccess()) {
            showOperationResult(result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * The host itself knows only its standard operations: save, new, refresh and deleteentry (an operation key of
     * the metadata may name one as its type; deleteentry removes the rows selected in the operation's "entry");
     * an operation with an operation plug-in, or of type delete, goes to the
     * operation service with this form's bills; donothing and unknown keys change nothing. An operation that
     * the metadata gives a permission item fails unless the current user holds it. A bill form's submit, or save
     * with an operation plug-in, saves the form's data before the operation service runs on it.
     */
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        FormMeta opMeta = operationMeta();
        Map<String, String> op = opMeta.op(operateKey);
        String permItem = op.get("perm");
        if (permItem != null && !PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), opMeta.app, opMeta.entity(), permItem)) {
            return fail(new OperationResult(), "没有该操作的权限。");
        }
        String type = op.getOrDefault("type", operateKey);
        if (op.containsKey("plugin") || "delete".equals(type)) {
            if (("submit".equals(type) || "save".equals(type)) && meta.billForm == null) {
                Store.save(model.getDataEntity());
            }
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, opMeta.id, operationPks(), option);
            afterBusinessOperation(operateKey, result);
            return result;
        }
        DynamicObject data = model.getDataEntity();
        switch (type) {
            case "save":
                Store.save(data);
                break;
            case "new":
                setData(null);
                fire(p -> p.afterCreateNewData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
                break;
            case "deleteentry":
                int[] rows = (int[]) getControlState(op.get("entry"), "selectRows");
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.getEntryEntity(op.get("entry")).remove(rows[i]);
                }
                break;
            case "refresh":
                DynamicObject stored = data.getPkValue() == null ? null : Store.load(meta.entity(), data.getPkValue());
                if (stored == null) {
                    return fail(new OperationResult(), "数据不存在。");
                }
                setData(stored);
                fire(p -> p.beforeBindData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
                break;
            default:
                break;
        }
        return new OperationResult();
    }

    /** The form whose operations this view runs. */
    protected FormMeta operationMeta() {
        return meta;
    }

    /** The bills an operation of this view runs on: the bill shown. */
    protected Object[] operationPks() {
        return new Object[] {model.getDataEntity().getPkValue()};
    }

    /** After the operation service changed the bill shown, the model shows it as stored. */
    protected void afterBusinessOperation(String operateKey, OperationResult result) {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject stored = pk == null ? null : Store.load(meta.entity(), pk);
        if (stored != null) {
            setData(stored);
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the plug-in of its close callback hears it, with the data returned to it. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    /** The messages and notifications shown, oldest first, each as "kind: text". */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.getMessage() != null) {
            messages.add((result.isSuccess() ? "success: " : "error: ") + result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add("error: " + info.getMessage());
        }
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /** The addresses of the files offered for download, oldest first. */
    public List<String> getDownloads() {
        return downloads;
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + msg);
        confirmCallBackId = listener.getCallBackId();
    }

    /** The user answers the last confirmation: the plug-ins' confirmCallBack hears it under its callback id. */
    public void answerConfirm(MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirmCallBackId, result);
        confirmCallBackId = null;
        fire(p -> p.confirmCallBack(event));
    }

    /** The user selects rows of an entry grid. */
    public void selectEntryRows(String entryKey, int... rows) {
        setControlState(entryKey, "selectRows", rows);
    }

    /** The view shows the model as it is; nothing is kept apart from it. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /** The host pushes the other view's changes to its client; here every view is already up to date. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** The control of that key shows as the metadata describes; kept as its "metadata" state. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        setControlState(key, "metadata", metadata);
    }
}
