/*
 * Intercepts clicks on workbench quick-launch cards so that the forms listed in customFormIds open
 * only after a per-user permission check. Every other click goes to the inherited
 * QuickLaunchPlugin handling. A card's control key is "iconap" followed by a node index. That
 * index picks an entry from the node-data JSON held in the page cache under "nodeData". The
 * entry's cache_sel_menuId resolves to a "cadm" app menu, which supplies the form id.
 */
package kd.tdc.cadm.formplugin.web.workbench;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.portal.pluginnew.QuickLaunchPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CustomQuickLaunchPlugin extends QuickLaunchPlugin {

    /**
     * Form ids whose cards take the custom permission-checked path; cards for any other form keep
     * the inherited behaviour.
     */
    private static final Set<String> customFormIds = new HashSet<>(Arrays.asList("cadm_brewbill", "cadm_nominatebill", "cadm_dismissbill", "cadm_expedbill"));

    @Override
    public void click(EventObject evt) {
        // Starts empty so that a source which is not a Control fails the "iconap" test and falls
        // through to super.click.
        String keyStr = "";
        Object source = evt.getSource();
        if (source instanceof Control){
            keyStr = ((Control) source).getKey();
        }
        // 工作台卡片的点击事件，控件标识为 iconap + 节点索引
        if (keyStr.startsWith("iconap")){
            Object nodeDataJson = getPageCache().get("nodeData");
            // If no node data is cached, the click is dropped: no form opens and super.click is
            // not called.
            if (nodeDataJson != null) {
                Object nodeData = SerializationUtils.fromJsonString(nodeDataJson.toString(), Map.class);
                // The suffix after the prefix is the lookup key; for example, key "iconap3" gives
                // the string "3", which is matched against the keys of the parsed map.
                String index = keyStr.substring("iconap".length());
                Map nodeInfo = (Map) ((Map)nodeData).get(index);
                AppMenuInfo menu = AppMetadataCache.getAppMenuInfo("cadm", (String) nodeInfo.get("cache_sel_menuId"));
                // 只对自定义页面的卡片点击进行权限校验
                String formId = menu.getFormId();
                if (customFormIds.contains(formId)){
                    // Checks the current user against app "cadm", the card's form id and the fixed
                    // permission item id; only a true result opens the form.
                    boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cadm", formId, "4715a0df000000ac");
                    if (hasPerm){
                        BillShowParameter billShowParameter = new BillShowParameter();
                        billShowParameter.setFormId(formId);
                        // The form opens as a new main tab, with a close callback on this plugin
                        // named customClickCloseCallBack.
                        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        billShowParameter.setCloseCallBack(new CloseCallBack(this, "customClickCloseCallBack"));
                        this.getView().showForm(billShowParameter);
                    }else {
                        // The menu's display name is passed as the format argument of the
                        // localized no-permission message.
                        LocaleString name = menu.getName();
                        this.getView().showMessage(ResManager.loadKDString("你没有修改权限，请联系管理员。", "WorkBench_0", "bos-portal-plugin", new Object[]{name}));
                    }
                }else{
                    super.click(evt);
                }
            }
        } else {
            super.click(evt);
        }
    }
}
