/*
 * Sets the display value of a dismissed-position cell while list data is packaged, reading up to
 * three name paths from the row (position, job, standard position) and using a non-empty name as
 * the formatted value.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.hr.hbp.common.util.HRStringUtils;

/**
     * @description:免去处理公共逻辑
     */
    public class DismissPositionCommonService {
        /**
         * @description:传入实体的标识，获取他的免去岗位信息  例： nominatebill.dposition.name
         */
        public void packageDismissPositionData(PackageDataEvent e, String dPositionFullName, String dJobFullName, String dStandardPositionFullName) {
            DynamicObject rowData = e.getRowData();
            // Each null or empty path falls back to the matching nominatebill field path, so
            // callers can pass only the paths that differ.
            if (HRStringUtils.isEmpty(dPositionFullName)) {
                dPositionFullName = "nominatebill.dposition.name";
            }
            if (HRStringUtils.isEmpty(dJobFullName)) {
                dJobFullName = "nominatebill.djob.name";
            }
            if (HRStringUtils.isEmpty(dStandardPositionFullName)) {
                dStandardPositionFullName = "nominatebill.dstandardposition.name";
            }
            String dPositionName = rowData.getString(dPositionFullName);
            String dJobName = rowData.getString(dJobFullName);
            String dStandardPositionName = rowData.getString(dStandardPositionFullName);
            // These checks run in order and each one overwrites the last. When several names are
            // set, the standard position wins over the job, and the job wins over the position.
            // When all three are empty, the cell's format value is left as it was.
            if (HRStringUtils.isNotEmpty(dPositionName)) {
                e.setFormatValue(dPositionName);
            }
            if (HRStringUtils.isNotEmpty(dJobName)) {
                e.setFormatValue(dJobName);
            }
            if (HRStringUtils.isNotEmpty(dStandardPositionName)) {
                e.setFormatValue(dStandardPositionName);
            }
        }
    }
