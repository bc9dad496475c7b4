/*
 * Builds the head row and the data rows of the confirm-page Excel for batch appointment
 * operations. The head keys billno, name, number, position, appointstatus, ismatch and failreason
 * are the keys each data row map is filled with, so the two methods must change together. There is
 * one row per bill, in the given order. Whether a bill passes or fails is taken from the operation
 * result's error and validation messages, keyed by bill id.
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
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * 任免业务单批量操作（终止任免、撤回、删除）二次确认的 Excel 表头与数据
 */
public class AppointOpExcelExportService {

    /**
     * 构造excel导出的表头数据：任免单列出拟任岗位，免职单列出拟免岗位
     */
    public List<HRExportHeadObject> createExcelHeadData(String opKey, String billFormId) {
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        headDataList.add(new HRExportHeadObject("billno",
                ResManager.loadKDString("单据编号", "AppointOpExcelExportService_0", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("name",
                ResManager.loadKDString("姓名", "AppointOpExcelExportService_1", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("number",
                ResManager.loadKDString("工号", "AppointOpExcelExportService_2", "tdc-cadm-formplugin")));
        // Only the cadm_dismissbill form gets the proposed-removal label; any other form id,
        // including null, gets the proposed-appointment label.
        headDataList.add(new HRExportHeadObject("position", "cadm_dismissbill".equals(billFormId)
                ? ResManager.loadKDString("拟免岗位", "AppointOpExcelExportService_3", "tdc-cadm-formplugin")
                : ResManager.loadKDString("拟任岗位", "AppointOpExcelExportService_4", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("appointstatus",
                ResManager.loadKDString("任免状态", "AppointOpExcelExportService_5", "tdc-cadm-formplugin")));
        // The operation name fills both the ismatch and the failreason headers, so terminate, for
        // example, gives labels built from the terminate name.
        String opName = getOpName(opKey);
        headDataList.add(new HRExportHeadObject("ismatch",
                ResManager.loadKDString("是否可{0}", "AppointOpExcelExportService_6", "tdc-cadm-formplugin", opName)));
        headDataList.add(new HRExportHeadObject("failreason",
                ResManager.loadKDString("不可{0}的原因", "AppointOpExcelExportService_7", "tdc-cadm-formplugin", opName)));
        return headDataList;
    }

    /**
     * 构造excel导出的单据数据，每张单据一行，同一单据的多条失败信息换行拼接
     */
    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] appointBills) {
        // Several messages for one bill id are joined with the system line separator; for example,
        // two messages for bill 101 become one two-line cell.
        Map<Long, String> errorInfo = operationResult.getAllErrorOrValidateInfo().stream()
                .collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                        IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        for (DynamicObject appointBill : appointBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            excelRowData.put("billno", appointBill.getString("billno"));
            excelRowData.put("name", appointBill.getString("person.name"));
            excelRowData.put("number", appointBill.getString("person.number"));
            excelRowData.put("position", getPositionName(appointBill));
            // An unrecognised status value leaves the cell null instead of failing.
            AppointStatusEnum appointStatus = AppointStatusEnum.getEnumByVal(appointBill.getString("appointstatus"));
            excelRowData.put("appointstatus", appointStatus == null ? null : appointStatus.getName());
            // A bill with no message gets a null errorMessage, so it is marked as matching and its
            // failreason stays null.
            String errorMessage = errorInfo.get(appointBill.getLong("id"));
            excelRowData.put("ismatch", HRStringUtils.isEmpty(errorMessage)
                    ? ResManager.loadKDString("是", "AppointOpExcelExportService_8", "tdc-cadm-formplugin")
                    : ResManager.loadKDString("否", "AppointOpExcelExportService_9", "tdc-cadm-formplugin"));
            excelRowData.put("failreason", errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }

    /**
     * 拟任岗位按岗位类型取岗位、职位或标准岗位；没有拟任岗位（免职单）时取拟免的任职经历岗位
     */
    private String getPositionName(DynamicObject appointBill) {
        String positionType = appointBill.getString("positiontype");
        String positionName = appointBill.getString("aposition.name");
        // Position type "2" reads ajob.name and "3" reads astandardposition.name; any other value,
        // including "1" or null, keeps aposition.name.
        if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
            positionName = appointBill.getString("ajob.name");
        } else if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
            positionName = appointBill.getString("astandardposition.name");
        }
        // If the chosen name is empty, the name is taken from the dismisstenure record instead.
        return HRStringUtils.isEmpty(positionName)
                ? new NominateCommonFormService().getTenurePositionName(appointBill.getDynamicObject("dismisstenure"))
                : positionName;
    }

    private String getOpName(String opKey) {
        // The literals are compared first, so a null opKey raises no exception. Any key other than
        // terminate or unsubmit, including withdraw, is labelled as delete.
        if ("terminate".equals(opKey)) {
            return ResManager.loadKDString("终止任免", "AppointOpExcelExportService_10", "tdc-cadm-formplugin");
        }
        if ("unsubmit".equals(opKey)) {
            return ResManager.loadKDString("撤回", "AppointOpExcelExportService_11", "tdc-cadm-formplugin");
        }
        return ResManager.loadKDString("删除", "AppointOpExcelExportService_12", "tdc-cadm-formplugin");
    }
}
