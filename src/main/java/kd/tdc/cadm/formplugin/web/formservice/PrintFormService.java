/*
 * Builds the print parameters for bills, turns them into a PDF address through the platform print
 * service, and shows that address in the print preview form. For release and issue notices, it
 * loads the nominate bills referenced by the printed bills and groups them by apply kind.
 * parseToBo then converts each one into a CommissionPersonBo with the appointed and dismissed
 * company and post names and a trial period in months. Two small helpers give the localized
 * signing date and the name of the root organization.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.cadm.common.bo.CommissionPersonBo;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * @description:打印服务：打印扩展参数、按打印模板打印为 PDF 的地址（平台打印服务），及其预览；
 * 发布、签发通知的打印数据
 */
public class PrintFormService {

    /**
     * 打印参数：表单 entity、单据 ids，以及单据的发布时间 releasetime、签发时间 issuetime
     */
    public Map<String, Object> createPdfExtParam(DynamicObject dataEntity, List<Object> pkIds, String formId) {
        Map<String, Object> extParam = new HashMap<>(8);
        extParam.put("entity", formId);
        extParam.put("ids", pkIds);
        // A null entity still gives a map that holds only entity and ids.
        if (dataEntity != null) {
            extParam.put("releasetime", dataEntity.getDate("releasetime"));
            extParam.put("issuetime", dataEntity.getDate("issuetime"));
        }
        return extParam;
    }

    public String buildPdfURL(String pageId, String formId, Map<String, Object> extParam, String templateId) {
        return buildListPdfURL(pageId, formId, extParam, templateId);
    }

    /**
     * 列表打印：用打印模板把扩展参数中的单据打印为一个 PDF，返回其地址
     */
    public String buildListPdfURL(String pageId, String formId, Map<String, Object> extParam, String templateId) {
        // The platform print service renders the bills in extParam's ids with the given template
        // and returns the address of the PDF.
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
        // The preview form receives the address as the custom parameter src.
        parameter.setCustomParam("src", url);
        view.showForm(parameter);
    }

    /**
     * 发布、签发单打印：扩展参数中单据（ids）所属的任免业务单，按申请类别（任免、免职）分组
     */
    public Map<String, List<DynamicObject>> getReleaseBills(Map<String, Object> extParam, String entityNumber) {
        // Only the nominatebill reference is loaded, for bills whose id is in extParam's ids.
        DynamicObject[] bills = new HRBaseServiceHelper(entityNumber).query("nominatebill",
                new QFilter[]{new QFilter("id", "in", extParam.get("ids"))});
        // Bills without a nominate bill are dropped before grouping by the applykind text.
        return Arrays.stream(bills).map(bill -> bill.getDynamicObject("nominatebill")).filter(Objects::nonNull)
                .collect(Collectors.groupingBy(nominateBill -> nominateBill.getString("applykind")));
    }

    /**
     * 任免业务单转为通知中的任免：任命的公司与岗位、免去的公司与岗位、试用期（任职日期至预转正日期的月数）
     */
    public List<CommissionPersonBo> parseToBo(List<DynamicObject> nominateBills) {
        List<CommissionPersonBo> boList = new ArrayList<>(10);
        // A null list gives an empty list.
        if (nominateBills == null) {
            return boList;
        }
        NominateCommonFormService nominateCommonFormService = new NominateCommonFormService();
        for (DynamicObject bill : nominateBills) {
            CommissionPersonBo bo = new CommissionPersonBo();
            bo.setPersonId(bill.getLong("person.id"));
            bo.setCommissionDeptName(bill.getString("acompany.name"));
            String positionType = bill.getString("positiontype");
            // The job type reads the job name, the standard-position type reads the standard
            // position name, and any other type reads the position name.
            bo.setCommissionPositionName(bill.getString(PositionTypeEnum.JOB.getNumber().equals(positionType) ? "ajob.name"
                    : PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType) ? "astandardposition.name" : "aposition.name"));
            DynamicObject dismissTenure = bill.getDynamicObject("dismisstenure");
            // The dismissed company and post stay unset when the bill has no dismissed tenure.
            if (dismissTenure != null) {
                bo.setPreventDeptName(dismissTenure.getString("company.name"));
                bo.setPreventPositionName(nominateCommonFormService.getTenurePositionName(dismissTenure));
            }
            Date appointDate = bill.getDate("appointdate");
            Date positiveDate = bill.getDate("prepositivedate");
            // The plan number and unit are set only when both the appointment date and the
            // expected positive date exist.
            if (appointDate != null && positiveDate != null) {
                Calendar from = Calendar.getInstance();
                from.setTime(appointDate);
                Calendar to = Calendar.getInstance();
                to.setTime(positiveDate);
                // Counts calendar months only and ignores days. For example, the 31st of January
                // to the 1st of July of the same year gives 0 * 12 + 6 - 0 = 6.
                int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
                bo.setPlanNum(String.valueOf(months));
                bo.setPlanUnit(ResManager.loadKDString("个月", "PrintFormService_0", "tdc-cadm-formplugin"));
            }
            boList.add(bo);
        }
        return boList;
    }

    /**
     * 通知落款日期，如 2026年12月17日；没有日期时为空
     */
    public String getCommonDate(Date date) {
        return date == null ? "" : HRDateTimeUtils.format(date, "yyyy年M月d日");
    }

    /**
     * 根组织（没有上级的组织）的名称，没有时为空
     */
    public String getOrgRootName() {
        // Loads the name and parent of every organization with no filter and returns the first one
        // without a parent; if there are several roots, the query's order decides which one is
        // returned.
        return Arrays.stream(new HRBaseServiceHelper("bos_org").query("name,parent", new QFilter[0]))
                .filter(org -> org.get("parent") == null).map(org -> org.getString("name")).findFirst().orElse("");
    }
}
