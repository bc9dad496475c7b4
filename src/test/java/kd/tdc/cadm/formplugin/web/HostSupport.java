package kd.tdc.cadm.formplugin.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;

/** Opens forms through the host stand-in as a user or a parent form would. */
public final class HostSupport {
    private HostSupport() {
    }

    /** A parent's plug-in that records what its child forms hand back when they close. */
    public static class Recorder extends AbstractFormPlugin {
        public final List<ClosedCallBackEvent> closed = new ArrayList<>();

        @Override
        public void closedCallBack(ClosedCallBackEvent evt) {
            closed.add(evt);
        }
    }

    public static FormView open(FormShowParameter parameter, String formId, Map<String, Object> params) {
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return FormView.open(parameter);
    }

    /** The parent shows the child form with a close callback to the recorder; returns the child's view. */
    public static FormView showChild(FormView parent, Recorder recorder, String formId, Map<String, Object> params) {
        recorder.setView(parent);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        parameter.setCloseCallBack(new CloseCallBack(recorder, formId));
        parent.showForm(parameter);
        List<FormView> shown = parent.getShownForms();
        return shown.get(shown.size() - 1);
    }

    public static DynamicObject object(String entity, Object... keyValues) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /** The current user (host.userId, 1 by default) is granted the permission item on the entity. */
    public static void grant(String entity, String permItem) {
        Store.save(object("perm_userperm", "user", 1L, "app", "cadm", "entity", entity, "permitem", permItem));
    }
}
