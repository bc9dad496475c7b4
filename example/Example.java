// The example plays the host for the workbench quick-launch card (form cadm_quicklaunch, plug-in
// CustomQuickLaunchPlugin): it puts a user's quick-launch menus and one permission in the store, opens the card
// through the host stand-in, clicks two cards and prints what the view shows and what the store holds.

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;

public class Example {
    public static void main(String[] args) {
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        save("bos_quicklaunch", "user", user, "app", "cadm", "menuid", "menu_nominate");
        save("bos_quicklaunch", "user", user, "app", "cadm", "menuid", "menu_dismiss");
        save("perm_userperm", "user", user, "app", "cadm", "entity", "cadm_nominatebill", "permitem", "4715a0df000000ac");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cadm_quicklaunch");
        FormView workbench = FormView.open(parameter);
        System.out.println("user " + user + " opens " + parameter.getFormId()
                + "; page cache nodeData = " + workbench.getPageCache().get("nodeData"));

        for (String card : new String[] {"iconap0", "iconap1"}) {
            System.out.println("click " + card);
            workbench.click(card);
        }
        for (FormView shown : workbench.getShownForms()) {
            FormShowParameter opened = shown.getFormShowParameter();
            System.out.println("opened " + opened.getClass().getSimpleName() + " " + opened.getFormId() + " in "
                    + opened.getOpenStyle().getShowType() + ", status " + opened.getStatus()
                    + ", close callback " + opened.getCloseCallBack().getActionId());
        }
        workbench.getMessages().forEach(message -> System.out.println("shown " + message));
        for (String entity : new String[] {"bos_quicklaunch", "perm_userperm"}) {
            Store.query(entity).forEach(row -> System.out.println("store " + row));
        }
    }

    private static void save(String entity, Object... keyValues) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        Store.save(row);
    }
}
