/*
 * Fills the anchor control of the resume filling-instructions form with eight section entries,
 * built in the current language when the plugin is created and handed over just before data
 * binding.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * 填写说明
 *
 */
public class CadreResumeInstructionPlugin extends HRDynamicFormBasePlugin {

    /**
     * A LinkedHashMap keeps the anchors in insertion order. Each instance has its own map, in the
     * language of its user.
     */
    private final Map<String, String> ANCHOR_MAP = Maps.newLinkedHashMap();

    /**
     * Shared service that turns the key-to-title map into items of the named anchor control on a
     * view.
     */
    private static final CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = ServiceFactory.getService(CadreResumeCommonService.class);

    /**
     * Each new instance puts the eight keys with their texts in the current language.
     */
    public CadreResumeInstructionPlugin() {

        // Each key is paired with its localized section title; the insertion order here is the
        // order the map hands to the anchor service.
        ANCHOR_MAP.put("baseinfo", ResManager.loadKDString("基本信息", "CadreResumeInstructionPlugin_0", "tdc-cadm-formplugin"));
        ANCHOR_MAP.put("personinfo", ResManager.loadKDString("个人基本情况", "CadreResumeInstructionPlugin_1", "tdc-cadm-formplugin"));
        ANCHOR_MAP.put("learninfo", ResManager.loadKDString("学习简历", "CadreResumeInstructionPlugin_2", "tdc-cadm-formplugin"));
        ANCHOR_MAP.put("workinfo", ResManager.loadKDString("工作经历", "CadreResumeInstructionPlugin_3", "tdc-cadm-formplugin"));
        ANCHOR_MAP.put("enterparty", ResManager.loadKDString("当选会议、党派代表/委员情况", "CadreResumeInstructionPlugin_4", "tdc-cadm-formplugin"));
        ANCHOR_MAP.put("familyinfo", ResManager.loadKDString("家庭成员", "CadreResumeInstructionPlugin_5", "tdc-cadm-formplugin"));
        ANCHOR_MAP.put("socialinfo", ResManager.loadKDString("重要社会关系情况", "CadreResumeInstructionPlugin_6", "tdc-cadm-formplugin"));
        ANCHOR_MAP.put("otherinfo", ResManager.loadKDString("其他需要说明的情况", "CadreResumeInstructionPlugin_7", "tdc-cadm-formplugin"));

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs after the base binding preparation, so the anchor control receives the items before
        // the form's data is bound.
        CADRE_RESUME_COMMON_SERVICE.setAnchorItems(ANCHOR_MAP, this.getView(), "anchorcontrolap");
    }
}
