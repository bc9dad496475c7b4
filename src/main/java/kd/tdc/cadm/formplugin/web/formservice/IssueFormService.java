/*
 * Produces the appointment-notice PDF for cadm_appointissue records from the notice template
 * selected on the form, then shows it in a modal print preview or sends it as a download. Both
 * actions share createIssueFilePdfUrl. It returns "" and shows a tip when no template is selected,
 * and the callers treat that as doing nothing.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;

/**
 * @description:任免文件下达表单插件服务
 */
public class IssueFormService {

    /**
     * Obtained once when the class loads and shared by all instances.
     */
    private static final PrintFormService PRINT_FORM_SERVICE = ServiceFactory.getService(PrintFormService.class);


    public String createIssueFilePdfUrl(IDataModel model, IFormView formView) {
        String pageId = formView.getPageId();
        DynamicObject dataEntity = model.getDataEntity();
        //获取文件
        DynamicObject fileObject = model.getDataEntity().getDynamicObject("appnoticedoc");
        if (fileObject == null) {
            formView.showTipNotification(ResManager.loadKDString("请选择“任命通知文件”。",
                    "IssueFormService_0", "tdc-cadm-formplugin"));
            return "";
        }
        List<Object> pkIds = getPkIds(model, formView);
        // The selected notice file's id string serves as the template number for the PDF.
        String templateNumber = fileObject.getString("id");
        return PRINT_FORM_SERVICE.buildPdfURL(pageId, "cadm_appointissue",
                PRINT_FORM_SERVICE.createPdfExtParam(dataEntity, pkIds, "cadm_appointissue"), templateNumber);
    }

    public List<Object> getPkIds(IDataModel model, IFormView formView) {
        String formId = formView.getFormShowParameter().getFormId();
        List<Object> pkIds = new ArrayList<>(10);
        // On the issue form itself only the current record is printed. Any other form must supply
        // an "ids" custom parameter, because a missing list makes addAll throw
        // NullPointerException.
        if ("cadm_appointissue".equals(formId)) {
            pkIds.add(model.getValue("id"));
        } else {
            List<Object> ids = (List) formView.getFormShowParameter().getCustomParam("ids");
            pkIds.addAll(ids);
        }
        return pkIds;
    }

    public void previewIssueFile(IDataModel model, IFormView formView) {
        String pdfUrl = createIssueFilePdfUrl(model, formView);
        if (!HRStringUtils.isEmpty(pdfUrl)) {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bos_printpreview");
            para.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, String> reservedSpace = new HashMap(16);
            // The preview form is opened with reservedSpace set to "true" in its open-style
            // parameters.
            reservedSpace.put("reservedSpace", "true");
            para.getOpenStyle().setCustParam(reservedSpace);
            para.setCustomParam("src", pdfUrl);
            formView.showForm(para);
        }
    }

    public void downloadIssueFile(IDataModel model, IFormView formView) {
        String pdfUrl = createIssueFilePdfUrl(model, formView);
        if (!HRStringUtils.isEmpty(pdfUrl)) {
            String downloadUrl = pdfUrl;
            // Every "print.do" in the URL is changed to "download.do" so the same request
            // downloads the file; a URL without it is used unchanged.
            if (pdfUrl.contains("print.do")) {
                downloadUrl = pdfUrl.replace("print.do", "download.do");
            }
            formView.download(downloadUrl);
        }
    }
}
