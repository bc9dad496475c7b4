package kd.tdc.cadm.formplugin.web.formservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.url.UrlService;

/**
 * @description:打印服务：按打印模板把单据打印为 PDF 的地址（平台打印服务 print.do），及其预览
 */
public class PrintFormService {

    /**
     * 打印参数：表单 entity、单据 ids，以及单据的发布时间 releasetime、签发时间 issuetime
     */
    public Map<String, Object> createPdfExtParam(DynamicObject dataEntity, List<Object> pkIds, String formId) {
        Map<String, Object> extParam = new HashMap<>(8);
        extParam.put("entity", formId);
        extParam.put("ids", pkIds);
        if (dataEntity != null) {
            extParam.put("releasetime", dataEntity.getDate("releasetime"));
            extParam.put("issuetime", dataEntity.getDate("issuetime"));
        }
        return extParam;
    }

    public String buildPdfURL(String pageId, String formId, Map<String, Object> extParam, String templateId) {
        List<?> ids = (List<?>) extParam.get("ids");
        return UrlService.getDomainContextUrl() + "/print.do?pageId=" + pageId + "&formId=" + formId
                + "&templateId=" + templateId + "&ids=" + ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 在打印预览页（bos_printpreview）中打开文件
     */
    public void previewFile(IFormView view, String url) {
        FormShowParameter preview = new FormShowParameter();
        preview.setFormId("bos_printpreview");
        preview.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> reservedSpace = new HashMap<>(2);
        reservedSpace.put("reservedSpace", "true");
        preview.getOpenStyle().setCustParam(reservedSpace);
        preview.setCustomParam("src", url);
        view.showForm(preview);
    }
}
