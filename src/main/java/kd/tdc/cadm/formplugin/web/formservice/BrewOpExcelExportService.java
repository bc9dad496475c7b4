/*
 * Builds the column headers and row data for an Excel export that reports, per brew bill, whether
 * an operation can be applied to it. createExcelHeadData always yields five descriptive columns
 * and adds a result pair only for the "revocation" or "listdelete" operation keys.
 * createExcelExportData fills one map per bill using the same column keys, so a cell lands under
 * its header only when the keys match exactly. A bill counts as passing when the operation result
 * holds no error or validation message for its id.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * @description:酝酿单操作excel导出服务
 */
public class BrewOpExcelExportService {


    /**
     * 构造excel导出的表头数据
     *
     * @param opKey 操作类型
     */
    public List<HRExportHeadObject> createExcelHeadData(String opKey) {
        // The capacity of 16 is only a sizing hint; the list holds five or seven headers.
        List<HRExportHeadObject> headDatalist = new ArrayList(16);
        headDatalist.add(new HRExportHeadObject("billno",
                ResManager.loadKDString("单据编号", "BrewOpExcelExportService_0", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("position",
                ResManager.loadKDString("酝酿岗位", "BrewOpExcelExportService_1", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("job",
                ResManager.loadKDString("酝酿职位", "BrewOpExcelExportService_9", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("standardPosition",
                ResManager.loadKDString("酝酿标准岗位", "BrewOpExcelExportService_10", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("status",
                ResManager.loadKDString("酝酿状态", "BrewOpExcelExportService_2", "tdc-cadm-formplugin")));
        // A null opKey throws NullPointerException here. The two keys are distinct, so at most one
        // result pair is added, and any other key leaves only the five base columns.
        if (opKey.equals("revocation")) {
            headDatalist.add(new HRExportHeadObject("ismatch",
                    ResManager.loadKDString("是否可撤销", "BrewOpExcelExportService_3", "tdc-cadm-formplugin")));
            headDatalist.add(new HRExportHeadObject("failreason",
                    ResManager.loadKDString("不可撤销的原因", "BrewOpExcelExportService_4", "tdc-cadm-formplugin")));
        }
        if (opKey.equals("listdelete")) {
            headDatalist.add(new HRExportHeadObject("ismatch",
                    ResManager.loadKDString("是否可删除", "BrewOpExcelExportService_7", "tdc-cadm-formplugin")));
            headDatalist.add(new HRExportHeadObject("failreason",
                    ResManager.loadKDString("不可删除的原因", "BrewOpExcelExportService_8", "tdc-cadm-formplugin")));
        }
        return headDatalist;
    }


    /**
     * 构造excel导出的单据数据
     */
    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] brewBills) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Builds a map from bill id to message text. The primary key goes through toString and
        // Long.valueOf, so a non-numeric key throws NumberFormatException. When one bill has
        // several messages, the merge function joins them; messages "A" and "B" for id 100 become
        // "A" + line separator + "B".
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream()
                .collect(
                        Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString())
                                , IOperateInfo::getMessage
                                , (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList(10);
        // Rows follow the order of brewBills, one row per bill, whether or not the bill has
        // errors.
        for (DynamicObject brewBill : brewBills) {
            Map<String, Object> excelRowData = new HashMap(16);
            String billNo = brewBill.getString("billno");
            excelRowData.put("billno", billNo);
            String billStatus = brewBill.getString("brewstatus");
            // The stored status code is turned into its display name before export.
            excelRowData.put("status", BrewStatusEnum.getName(billStatus));
            String positionType = brewBill.getString("positiontype");
            // At most one of the three position columns is filled, chosen by positiontype. A type
            // matching none of the three branches leaves all three cells absent.
            if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                String brewPosition = brewBill.getDynamicObject("brewposition").getString("name");
                excelRowData.put("position", brewPosition);
            } else if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
                String brewJob = brewBill.getDynamicObject("brewjob").getString("name");
                excelRowData.put("job", brewJob);
            } else if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
                String brewStandardPosition = brewBill.getDynamicObject("brewstandardposition").getString("name");
                excelRowData.put("standardPosition", brewStandardPosition);
            }
            long billId = brewBill.getLong("id");
            // A bill with no entry in the map gets null here, which the next check treats as
            // success.
            String errorMessage = errorInfo.get(billId);
            // An empty or missing message gives "是" and any message gives "否". Both result cells
            // are written for every opKey, even when the header has no matching column.
            excelRowData.put("ismatch", HRStringUtils.isEmpty(errorMessage) ?
                    ResManager.loadKDString("是", "BrewOpExcelExportService_5", "tdc-cadm-formplugin") :
                    ResManager.loadKDString("否", "BrewOpExcelExportService_6", "tdc-cadm-formplugin"));
            excelRowData.put("failreason", errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
