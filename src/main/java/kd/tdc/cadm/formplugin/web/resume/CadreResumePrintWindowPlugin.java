/*
 * Print options dialog opened for resume records. Clicking the OK button checks print permission
 * through the common service, then finds the list view above the dialog and stops with a message
 * if that view's data rights are cancelled. Otherwise it builds a PDF URL from the chosen print
 * template and the ids passed in, returns the URL to the parent view and closes.
 */
package kd.tdc.cadm.formplugin.web.resume;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/**
 * 干部履历表打印二级页面插件
 */
public class CadreResumePrintWindowPlugin extends HRDynamicFormBasePlugin {

    private static final CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = ServiceFactory.getService(CadreResumeCommonService.class);

    private static final PrintFormService PRINT_FORM_SERVICE = ServiceFactory.getService(PrintFormService.class);

    /**
     * Key of the OK button, which triggers printing.
     */
    private static final String PRINT = "btnok";

    /**
     * 注册相关监听
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e){
        this.addClickListeners(PRINT);
    }

    /**
     * 按钮点击事件
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control) evt.getSource();
        String fieldName = control.getKey();
        // Clicks from any other control are ignored.
        if (!PRINT.equals(fieldName)){
            return;
        }
        // Without print permission nothing happens and the dialog stays open.
        boolean hasPer = CADRE_RESUME_COMMON_SERVICE.windowPrintPer(getView());
        if (!hasPer){
            return;
        }
        IFormView parentView = this.getView().getParentView();
        //父视图不是列表视图时，取其上一级视图
        if (!(parentView instanceof ListView)){
            parentView = parentView.getParentView();
        }
        FormShowParameter formShowParameter = parentView.getFormShowParameter();
        boolean cancelDataRight = formShowParameter.isCancelDataRight();
        // When rights are cancelled, a confirm message is shown and the dialog stays open with
        // nothing returned.
        if (cancelDataRight){
            this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作。",
                            "CadreResumePrintWindowPlugin_0",  "tdc-cadm-formplugin"),
                    MessageBoxOptions.OK,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener("CadreResumePrintWindowPlugin_0"));
            return;
        }
        // The URL is returned before closing. If no print mode was chosen, the dialog still closes
        // but returns nothing.
        this.showPrintInfo();
        this.getView().close();
    }

    /**
     * 打印信息
     */
    private void showPrintInfo(){
        Object printMode = this.getModel().getValue("printmode");
        if (null == printMode){
            return;
        }
        // The selected print template is identified by the id of the printmode reference.
        String printId = ((DynamicObject) printMode).getString("id");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The record ids come from the "id" custom parameter set by whoever opened the dialog. The
        // cast is unchecked.
        List<Object> pkIdList = (List<Object>) formShowParameter.getCustomParam("id");
        // The URL targets the cadm_resume form. Its extension parameter is built from the id list
        // with a null first argument.
        String url = PRINT_FORM_SERVICE.buildListPdfURL(
                this.getView().getPageId(),
                "cadm_resume",
                PRINT_FORM_SERVICE.createPdfExtParam(null,pkIdList,"cadm_resume"), printId);
        this.getView().returnDataToParent(url);
    }

}
