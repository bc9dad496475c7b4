/*
 * Fills five custom print data sources of the cadre resume template from records of one resume.
 * loadCustomData runs the base handler, ignores any data source not in SELF_DS_LIST, reads the
 * resume id from the "ids" extension parameter and hands the event's row list to initData. For
 * learn and work, initData adds one row per entry line, with the period text built by dealTime.
 * For marriage status, write date and approve date it adds at most one row, and none when the
 * query result or the needed field is null.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.CadreResumeApplicationService;

/**
 * 干部履历表打印插件
 */
public class CadreResumePrintPlugin extends AbstractPrintPlugin {

    private static final String LEARN_ENTRY = "learn";

    private static final String WORK_ENTRY = "work";

    private static final String MARRY_STATUS = "marrystatus";

    private static final String WRITE_DATE = "writedate";

    private static final String APPROVE_DATE = "approvedate";

    /**
     * Only data sources named here are filled. Any other name leaves the rows exactly as the base
     * handler produced them.
     */
    private static final List<String> SELF_DS_LIST = Lists.newArrayList(LEARN_ENTRY,WORK_ENTRY,MARRY_STATUS,WRITE_DATE,APPROVE_DATE);

    /**
     * One service instance held statically and shared by every print call. It is used for all four
     * queries in initData.
     */
    private static final CadreResumeApplicationService CADRE_RESUME_APPLICATION_SERVICE
            = ServiceFactory.getService(CadreResumeApplicationService.class);

    /**
     * 加载自定义数据
     * @param evt 自定义数据load事件
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        String dsName = dataSource.getDsName();
        if (!SELF_DS_LIST.contains(dsName)){
            return;
        }
        Map<String,Object> extParam = this.getExtParam();
        // The value is passed on unchanged as pkId, so its type is whatever the print caller
        // stored under "ids".
        Object id = extParam.get("ids");
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        // Rows are appended to the event's own list, which is how the print engine receives them.
        initData(dsName, id,customDataRows);
    }

    /**
     * 初始化数据
     * @param dsName 自定义数据源名称
     * @param pkId 单据id
     * @param customDataRows 自定义数据行
     */
    private void initData(String dsName,Object pkId,List<DataRowSet> customDataRows) {
        // Learn and work share one path. Only the entry name, the selected columns and the row
        // keys differ between them.
        if (LEARN_ENTRY.equals(dsName) || WORK_ENTRY.equals(dsName)){
            String entryEntityName;
            String selectProperties;
            if (LEARN_ENTRY.equals(dsName)){
                entryEntityName = "learnentryentity";
                selectProperties = "learnentryentity.admissiondate,learnentryentity.gradutiondate,"+
                        "learnentryentity.collegedeptmajor,learnentryentity.graduation,learnentryentity.learnreterence";
            }else {
                entryEntityName = "workentryentity";
                selectProperties = "workentryentity.startdate,workentryentity.enddate,"+
                        "workentryentity.unitname,workentryentity.workreterence";
            }
            // Only the listed entry columns are selected. The returned object's entry collection
            // is then walked, and an empty collection adds no rows.
            DynamicObject dynamicObject = CADRE_RESUME_APPLICATION_SERVICE.queryEntryEntityById(selectProperties,pkId);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryEntityName);
            // The localized "至今" text is loaded once, outside the loop, and handed to dealTime for
            // every row.
            String toNow = ResManager.loadKDString("至今","CadreResumePrintPlugin_0","tdc-cadm-formplugin");
            dynamicObjectCollection.forEach(dynamic->{
                DataRowSet dataRowSet = new DataRowSet();
                if (LEARN_ENTRY.equals(dsName)){
                    Date admissionDate = dynamic.getDate("admissiondate");
                    Date graduateDate = dynamic.getDate("gradutiondate");
                    dealTime(dataRowSet,admissionDate,graduateDate,toNow);
                    dataRowSet.put("college",new TextField(dynamic.getString("collegedeptmajor")));
                    dataRowSet.put("gradution",new TextField(dynamic.getString("graduation")));
                    // Both learn and work rows put their reference text under the same "reference"
                    // key.
                    dataRowSet.put("reference",new TextField(dynamic.getString("learnreterence")));
                }else {
                    Date startDate = dynamic.getDate("startdate");
                    Date endDate = dynamic.getDate("enddate");
                    dealTime(dataRowSet,startDate,endDate,toNow);
                    dataRowSet.put("unitname",new TextField(dynamic.getString("unitname")));
                    dataRowSet.put("reference",new TextField(dynamic.getString("workreterence")));
                }
                customDataRows.add(dataRowSet);
            });
        }else if (MARRY_STATUS.equals(dsName)){
            // There is no row unless both the record and its marriagestatus reference exist.
            DynamicObject dynamicObject = CADRE_RESUME_APPLICATION_SERVICE.queryMarryStatus(pkId);
            if (null == dynamicObject){
                return;
            }
            DynamicObject marriageStatus = dynamicObject.getDynamicObject("marriagestatus");
            if (null == marriageStatus){
                return;
            }
            String name = marriageStatus.getString("name");
            // A repeat marriage appends the localized suffix to the status name, e.g. a name "A"
            // becomes "A（再婚）".
            boolean repeatMarry = dynamicObject.getBoolean("repeatmarry");
            if (repeatMarry){
                String repeatDes = ResManager.loadKDString("（再婚）","CadreResumePrintPlugin_1","tdc-cadm-formplugin");
                name += repeatDes;
            }
            // A blank name prints as an empty text field.
            if (HRStringUtils.isBlank(name)){
                name = "";
            }
            DataRowSet dataRowSet = new DataRowSet();
            dataRowSet.put("marrystatusdesc",new TextField(name));
            customDataRows.add(dataRowSet);
        }else if (WRITE_DATE.equals(dsName)){
            // Write date and approve date use the same query but read different fields: editdate
            // here and examinedate below.
            DynamicObject dynamicObject = CADRE_RESUME_APPLICATION_SERVICE.getWriteAndApproveInfo(pkId);
            if (null == dynamicObject){
                return;
            }
            Date editDate = dynamicObject.getDate("editdate");
            if (null == editDate){
                return;
            }
            DataRowSet dataRowSet = new DataRowSet();
            // The template receives the date split into three texts: a four-digit year, a
            // two-digit month and a two-digit day.
            dataRowSet.put("writeyearstr",new TextField(HRDateTimeUtils.format(editDate,"yyyy")));
            dataRowSet.put("writemonthstr",new TextField(HRDateTimeUtils.format(editDate,"MM")));
            dataRowSet.put("writedatestr",new TextField(HRDateTimeUtils.format(editDate,"dd")));
            customDataRows.add(dataRowSet);
        }else if (APPROVE_DATE.equals(dsName)){
            DynamicObject dynamicObject = CADRE_RESUME_APPLICATION_SERVICE.getWriteAndApproveInfo(pkId);
            if (null == dynamicObject){
                return;
            }
            Date examineDate = dynamicObject.getDate("examinedate");
            if (null == examineDate){
                return;
            }
            DataRowSet dataRowSet = new DataRowSet();
            dataRowSet.put("approveyearstr",new TextField(HRDateTimeUtils.format(examineDate,"yyyy")));
            dataRowSet.put("approvemonthstr",new TextField(HRDateTimeUtils.format(examineDate,"MM")));
            dataRowSet.put("approvedatestr",new TextField(HRDateTimeUtils.format(examineDate,"dd")));
            customDataRows.add(dataRowSet);
        }
    }

    /**
     * 设置时间值
     * @param dataRowSet 数据行
     * @param start 开始日期
     * @param end 结束日期
     * @param toNow '至今'描述
     */
    private void dealTime(DataRowSet dataRowSet,Date start,Date end,String toNow){
        String startTime = "";
        String endTime = "";
        // The pattern comes from a resource, so it can be localized. By default it prints the year
        // and month with Chinese unit characters.
        String format =
                ResManager.loadKDString("yyyy年MM月","CadreResumePrintPlugin_2",
                        "tdc-cadm-formplugin");
        // A missing start or end keeps its empty default. Missing start and end together give just
        // "-", and an end with no start gives "-end".
        if (null != start){
            startTime = HRDateTimeUtils.format(start,format);
        }
        if (null != end){
            endTime = HRDateTimeUtils.format(end,format);
            // Any end whose formatted text contains "2999" is shown as the "至今" text instead of a
            // date.
            if (endTime.contains("2999")){
                endTime = toNow;
            }
        }
        // The single "startEnd" column holds both dates joined by a hyphen.
        dataRowSet.put("startEnd",new TextField(startTime+"-"+endTime));
    }
}
