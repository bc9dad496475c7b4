/*
 * Before data binding, reads the "isOpen" custom parameter and, only when it is a Boolean, uses it
 * as the collapse state of the appoint/dismiss flex, the attachment panel and the position
 * fieldset. If the parameter is absent or of another type, the layout is left as designed.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * @description 任免申请-布局插件
 */
public class NominateLayOutPlugin extends HRCoreBaseBillEdit {

    private static final String APPOINT_DISMISS_FLEX = "appointdismissflex";

    private static final String ATTACHMENT_FLEX = "attachmentpanel";

    private static final String FIELDSET_PANEL_AP = "flexpositionbrew";

    /**
     * 在数据绑定之前触发，因为此时表单对象会被构建，在开发中可获取表单传入的参数并做处理，只执行一次。
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取自定义参数isOpen
        Object isOpen = formShowParameter.getCustomParam("isOpen");
        // 如果自定义参数isOpen为Boolean类型的话
        if (isOpen instanceof Boolean) {
            // Unboxing cannot fail here because the instanceof check has already excluded null.
            boolean booleanIsOpen = (Boolean) isOpen;

            // 获取控件
            Container appointDismissFlex = this.getControl(APPOINT_DISMISS_FLEX);
            AttachmentPanel attachmentFlex = this.getControl(ATTACHMENT_FLEX);
            Container fieldsetPanelAp = this.getControl(FIELDSET_PANEL_AP);

            // 设置控件收起或展开
            appointDismissFlex.setCollapse(booleanIsOpen);
            // All three containers get the same value, so they always collapse or expand together.
            attachmentFlex.setCollapse(booleanIsOpen);
            fieldsetPanelAp.setCollapse(booleanIsOpen);
        }
    }
}
