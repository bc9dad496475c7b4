package kd.tdc.cadm.formplugin.web.formservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.print.PrintServiceHelper;

/**
 * @description:打印服务：打印扩展参数、按打印模板生成 PDF 的地址、预览文件
 */
public class PrintFormService {

    /**
     * 列表打印：用打印模板把扩展参数中的单据打印为一个 PDF，返回其地址
     */
    public String buildListPdfURL(String pageId, String formId, Map<String, Object> extParam, String templateId) {
        return PrintServiceHelper.createPdfUrl(formId, templateId, extParam);
    }

    /**
     * 打印扩展参数：单据的实体（entity）与主键（ids），打印插件以 getExtParam 读取
     */
    public Map<String, Object> createPdfExtParam(DynamicObject dataEntity, List<Object> pkIds, String formId) {
        Map<String, Object> extParam = new HashMap<>(4);
        extParam.put("entity", formId);
        extParam.put("ids", pkIds);
        return extParam;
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
