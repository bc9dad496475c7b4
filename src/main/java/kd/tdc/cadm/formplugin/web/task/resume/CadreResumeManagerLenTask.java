/*
 * Scheduled task that recalculates the cumulative main-post service length on personnel file rows.
 * It loads the rows needing an update, queries the people's employment position records in slices
 * of at most 2000 ids, keeps only manager positions, and groups them per person. Each row then
 * gets its service length from that person's records, and rows not saved by a user also get new
 * modifier and time stamps. The rows are saved in batches of the same size.
 */
package kd.tdc.cadm.formplugin.web.task.resume;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.CadreResumeApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

public class CadreResumeManagerLenTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(CadreResumeManagerLenTask.class);
    /**
     * Used both as the id slice size for the position query and as the batch size for saving.
     */
    private static final int MAX_SAVE_SIZE = 2000;
    private static final CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = ServiceFactory.getService(CadreResumeCommonService.class);
    private static final CadreResumeApplicationService CADRE_RESUME_APPLICATION_SERVICE = ServiceFactory.getService(CadreResumeApplicationService.class);

    /**
     * Stops early when the service returns null or an empty array, so no query or save runs.
     */
    @Override
    public void execute(RequestContext ctx, Map<String, Object> map) throws KDException {

        DynamicObject[] dynamicObjects = CADRE_RESUME_APPLICATION_SERVICE.getNeedUpdateManagerLenData();
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            return;
        }
        executeServiceLen(dynamicObjects);
    }

    /**
     * 根据查询出来的人员档案每行记录，除重后去查询对应的有效的任免数据
     * 计算该人主要任职历史的累计任职年限，更新到各自人员档案。
     *
     * @param dynamicObjects 档案数据
     */
    private void executeServiceLen(DynamicObject[] dynamicObjects) {
        // personIdList keeps every row's id, in the same order and count as dynamicObjects.
        List<Long> personIdList = Arrays.stream(dynamicObjects).map(dynamic -> dynamic.getLong("person_id"))
                .collect(Collectors.toList());
        // Maps each person id to that person's filtered manager position records; persons without
        // such records get no key.
        Map<Long, List<Map<String, Object>>> empMap = Maps.newConcurrentMap();
        //查询人员任免数据
        int len = personIdList.size();
        // Example: 4500 ids give num = (4500 + 1999) / 2000 = 3 slices, covering indices 0–2000,
        // 2000–4000 and 4000–4500; the ceiling formula makes the last, shorter slice count.
        if (len > MAX_SAVE_SIZE) {
            //根据 maxSaveSize 切割数据，查询
            int num = (len + MAX_SAVE_SIZE - 1) / MAX_SAVE_SIZE;
            for (int i = 0; i < num; i++) {
                int fromIndex = i * MAX_SAVE_SIZE;
                int toIndex = Math.min((i + 1) * MAX_SAVE_SIZE, len);
                QFilter qFilter = new QFilter("person", "in", personIdList.subList(fromIndex, toIndex));
                List<Map<String, Object>> empPosList =
                        ExternalDataService.getHrpiCommonInfoByFilter("person,company,adminorg,apositiontype,position,job,stdposition,isprimary,postype,startdate,enddate",
                                qFilter, "hrpi_empposorgrel");
                List<Map<String, Object>> managerEmpPosList = ExternalDataService.filterManagerEmpPos(empPosList);
                // Each slice's result is merged in; a person id that appears in several slices has
                // its entry replaced by the later slice's.
                empMap.putAll(CADRE_RESUME_COMMON_SERVICE.toPersonMap(managerEmpPosList));
            }
        } else {
            QFilter qFilter = new QFilter("person", "in", personIdList);
            List<Map<String, Object>> empPosList =
                    ExternalDataService.getHrpiCommonInfoByFilter("person,company,adminorg,apositiontype,position,job,stdposition,isprimary,postype,startdate,enddate",
                            qFilter, "hrpi_empposorgrel");
            empMap.putAll(CADRE_RESUME_COMMON_SERVICE.toPersonMap(ExternalDataService.filterManagerEmpPos(empPosList)));
        }

        Date now = new Date();
        // Every row is updated, also when two rows belong to one person.
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            // Null when the person had no manager position records; that null is passed straight
            // to the length calculation.
            List<Map<String, Object>> maps = empMap.get(dynamicObject.getLong("person_id"));
            dynamicObject.set("manpostservicelen", CADRE_RESUME_COMMON_SERVICE.setMainPostServiceLen(maps));
            // Rows flagged as user-saved still get the new length but keep their modifier and time
            // stamps.
            if (!dynamicObject.getBoolean("usersaved")) {
                //更新modifytime
                long currUserId = RequestContext.get().getCurrUserId();
                dynamicObject.set("modifier",currUserId);
                dynamicObject.set("modifytime", now);
                //设置最近的业务更新日前时间
                dynamicObject.set("businessupdatetime", now);
            }
        });
        // 批量保存，保存方法比较耗时，每批2000条
        int length = dynamicObjects.length;
        // len and length are equal here, because personIdList holds one id for each row, so the
        // save slices line up with the query slices.
        if (length > MAX_SAVE_SIZE) {
            int num = (len + MAX_SAVE_SIZE - 1) / MAX_SAVE_SIZE;
            List<DynamicObject> resultList = Arrays.asList(dynamicObjects);
            for (int i = 0; i < num; i++) {
                int fromIndex = i * MAX_SAVE_SIZE;
                int toIndex = Math.min((i + 1) * MAX_SAVE_SIZE, len);
                CADRE_RESUME_APPLICATION_SERVICE.commonBatchSave(resultList.subList(fromIndex, toIndex)
                        .toArray(new DynamicObject[]{}));
            }
        } else {
            // Arrays of 2000 rows or fewer are saved in one call.
            CADRE_RESUME_APPLICATION_SERVICE.commonBatchSave(dynamicObjects);
        }


    }


}
