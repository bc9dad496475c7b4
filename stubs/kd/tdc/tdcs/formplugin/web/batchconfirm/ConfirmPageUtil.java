// Replacement for the sibling module's batch-confirmation page helper: builds the show parameter of the
// confirmation page (form tdcs_batchconfirm, plug-in BatchConfirmPlugin) with its labels, and writes the
// Excel file of the rows (Apache POI) to the temp file cache for the page to offer.
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public class ConfirmPageUtil {
    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl, String noFitNumLbl,
            String noFitLbl, String finalLbl, String excelName, List<Map<String, Object>> exportData,
            List<HRExportHeadObject> headData) {
        return page(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportData, headData, null);
    }

    public static FormShowParameter getSigReasonConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
            String noFitNumLbl, String noFitLbl, String excelName, List<Map<String, Object>> exportData,
            List<HRExportHeadObject> headData, String reasonName, String finalLbl) {
        return page(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportData, headData, reasonName);
    }

    private static FormShowParameter page(String allNumLbl, String fitNumLbl, String fitLbl, String noFitNumLbl,
            String noFitLbl, String finalLbl, String excelName, List<Map<String, Object>> exportData,
            List<HRExportHeadObject> headData, String reasonName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tdcs_batchconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("allnumlbl", allNumLbl);
        parameter.setCustomParam("fitnumlbl", fitNumLbl);
        parameter.setCustomParam("fitlbl", fitLbl);
        parameter.setCustomParam("nofitnumlbl", noFitNumLbl);
        parameter.setCustomParam("nofitlbl", noFitLbl);
        parameter.setCustomParam("finallbl", finalLbl);
        parameter.setCustomParam("reasonname", reasonName);
        parameter.setCustomParam("excelurl", writeExcel(excelName, exportData, headData));
        return parameter;
    }

    private static String writeExcel(String excelName, List<Map<String, Object>> exportData, List<HRExportHeadObject> headData) {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(excelName);
            Row head = sheet.createRow(0);
            for (int c = 0; c < headData.size(); c++) {
                head.createCell(c).setCellValue(headData.get(c).getDisplayName());
            }
            for (int r = 0; r < exportData.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < headData.size(); c++) {
                    Object value = exportData.get(r).get(headData.get(c).getKey());
                    row.createCell(c).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
            workbook.write(bytes);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(excelName + ".xlsx", bytes.toByteArray(), 7200);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
