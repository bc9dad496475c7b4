package kd.tdc.cadm.formplugin.web.formservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.bos.url.UrlService;

/**
 * @description:打印服务：打印扩展参数、按打印模板打印为 PDF 的地址（平台打印服务 print.do，或列表打印的 PDF），及其预览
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
     * 列表打印：用打印模板把扩展参数中的单据打印为一个 PDF，返回其地址
     */
    public String buildListPdfURL(String pageId, String formId, Map<String, Object> extParam, String templateId) {
        return PrintServiceHelper.createPdfUrl(formId, templateId, extParam);
    }

    /**
     * 在打印预览页（bos_printpreview）中打开文件
     */
    public void previewFile(IFormView view, String url) {
        previewFile(view, url, ShowType.Modal);
    }

    /**
     * 以给定的打开方式预览文件
     */
    public void previewFile(IFormView view, String url, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_printpreview");
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParam("src", url);
        view.showForm(parameter);
    }
}
