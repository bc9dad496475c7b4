/*
 * Popup that shows newer data for the one parent field that was clicked and can send that value
 * back. On creation it caches the clicked field key and asks the common service to load newer data
 * for the person taken from the parent's "person" field. It hides "usenewdata" when the user lacks
 * the update permission. After a successful "usenewdata" operation it reads the tips_ values from
 * the page cache, which this class does not write. It picks a date, a base data id or plain text,
 * returns a one-entry map keyed by the field to the parent, and closes.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * 简历显示框 插件
 */
public class CadreResumeTipsPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOG = LogFactory.getLog(CadreResumeTipsPlugin.class);
    private static final CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = ServiceFactory.getService(CadreResumeCommonService.class);
    /**
     * Page cache key that carries the clicked field key from afterCreateNewData to
     * afterDoOperation, which run in separate requests.
     */
    private static final String TARGET_KEY = "targetkey";
    private static final String USE_NEW_DATA = "usenewdata";
    private static final String UPDATE_LIMIT = "4715a0df000000ac";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取被点击字段
        String targetKey = formShowParameter.getOpenStyle().getTargetKey();
        // 将该字段放入view缓存中备用
        getView().getPageCache().put(TARGET_KEY, targetKey);
        // 获取人员ID
        long personId = ((DynamicObject) this.getView().getParentView().getModel().getValue("person")).getLong("id");

        // Needs the parent model's "person" field set, since its id is read above without a null
        // check.
        CADRE_RESUME_COMMON_SERVICE.getNewData(targetKey, this.getView(), personId);
        long currUserId = RequestContext.get().getCurrUserId();
        boolean hasPer = PermissionServiceHelper.checkPermission(currUserId, "cadm", "cadm_resume", UPDATE_LIMIT);
        if (!hasPer) {
            this.getView().setVisible(Boolean.FALSE, "usenewdata");
            return;
        }
        CADRE_RESUME_COMMON_SERVICE.parentViewStatusVisible(this.getView(), "usenewdata");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 先检验有无权限
        boolean hasPer = CADRE_RESUME_COMMON_SERVICE.windowUpdatePer(getView());
        if (!hasPer) {
            // Only cancels; nothing follows, so no return is needed.
            args.setCancel(true);
        }
    }

    // 点击更新至新表将数据传回父界面
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Acts only on a successful "usenewdata" operation; any other operation leaves the popup
        // open.
        if (USE_NEW_DATA.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 获取缓存
            IPageCache pageCache = this.getView().getPageCache();
            String fieldKey = pageCache.get(TARGET_KEY);
            String dateStr = pageCache.get("tips_date");
            String baseDataId = pageCache.get("tips_basedataid");
            String newData = pageCache.get("tips_newdata");
            Map<String, Object> custom = Maps.newHashMap();

            // Checks in priority order: a non-empty date wins, then a non-zero base data id, then
            // the text; for example, a base data id of "0" falls through to the text branch.
            try {
                // 是日期放日期
                if (HRStringUtils.isNotEmpty(dateStr)) {
                    custom.put(fieldKey, HRDateTimeUtils.parseDate(dateStr, ResManager.loadKDString("yyyy年MM月dd日", "CadreResumeTipsPlugin_0", "tdc-cadm-formplugin")));
                    // 是基础资料放基础资料id
                } else if (HRStringUtils.isNotEmpty(baseDataId) && Long.parseLong(baseDataId) != 0L) {
                    custom.put(fieldKey, Long.parseLong(baseDataId));
                    // 其他放其他
                } else {
                    if ("-".equals(newData)) {
                        // A lone "-" becomes an empty string, so that value is never written into
                        // the parent field.
                        newData = "";
                    }
                    custom.put(fieldKey, newData);
                }
            } catch (ParseException e) {
                // When the date fails to parse, custom stays empty, yet it is still returned to
                // the parent and the popup still closes.
                LOG.error("parse date error by {}", dateStr, e);
            }
            getView().returnDataToParent(custom);
            getView().close();
        }
    }
}
