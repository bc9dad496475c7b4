/*
 * Creates or refreshes one cadre resume per person who has original tenure records. Tenure rows
 * are grouped by person, and each person gets a cadre category and an in-work or leave status. The
 * persons are split into chunks of 5000, and each chunk is processed on a shared thread pool. A
 * worker loads the chunk's existing resumes, creates new ones for persons without one, stamps
 * update times, and fills fields from HR person data fetched through an HRMP service and hrpi
 * entities. The calling thread waits on every chunk's future, gathers the resumes, and saves them
 * in batches of 2000.
 */
package kd.tdc.cadm.formplugin.web.task.resume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.external.TalentService;
import kd.tdc.cadm.bussiness.application.service.CadreResumeApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.resume.enums.CadreResumeStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.common.bo.CadreResumeBatchBo;
import kd.tdc.cadm.common.bo.CadreResumeBo;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * @description: 干部履历信息初始化
 */
public class CadreResumeInitTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(CadreResumeInitTask.class);
    /**
     * Service lookups are resolved once, when the class loads, and are shared by every task run
     * and every pool thread.
     */
    private static final TenureApplicationService TENURE_APPLICATION_SERVICE = ServiceFactory.getService(TenureApplicationService.class);
    private static final CadreResumeApplicationService CADRE_RESUME_APPLICATION_SERVICE = ServiceFactory.getService(CadreResumeApplicationService.class);
    private static final CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = ServiceFactory.getService(CadreResumeCommonService.class);
    //线程池
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("CadreResumeInitPool", 10, 20);
    private static final TalentService TALENT_SERVICE = ServiceFactory.getService(TalentService.class);
    //结果集一次处理5000
    private static final int MAX_EXECUTE_SIZE = 5000;
    //结果一次保存2000
    private static final int MAX_SAVE_SIZE = 2000;

    /**
     * The request context and the parameter map are ignored; each run rebuilds resumes for every
     * person in the tenure data.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        initCadreResumeInfo();
    }

    /**
     * @description: 初始化干部履历信息
     */
    public void initCadreResumeInfo() {
        // When there are no tenure rows, the method logs and returns before any chunking or
        // saving, so nothing is written.
        DynamicObject[] dynamicObjects = TENURE_APPLICATION_SERVICE.queryAllOriginalTenure();
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            LOG.info("not tenure to execute CadreResumeInitTask");
            return;
        }

        //根据人员分组
        Map<Long, List<DynamicObject>> map = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("person.id")));
        //按照人员职务记录对人员维度处理
        Date now = new Date();
        // Holds one bo per person; each bo carries the ids and derived values that the worker
        // threads read.
        List<CadreResumeBo> personBoList = Lists.newArrayList();
        map.forEach((personId, dynamicObjectList) -> {
            // The first row of the person's group supplies the employee id; the other rows are
            // only used for category and status.
            DynamicObject dynamicObject = dynamicObjectList.get(0);
            long employeeId = dynamicObject.getLong("employee.id");
            // A person or employee id of 0 drops the person entirely, so no resume is created or
            // updated for them.
            if (0 == personId || 0 == employeeId) {
                return;
            }
            // The cadre category is taken from the newest active tenure, or from the newest tenure
            // when every tenure has left.
            long cadreId = getCadreType(dynamicObjectList);
            CadreResumeBo bo = new CadreResumeBo();
            bo.setPersonId(personId);
            bo.setEmployeeId(employeeId);
            bo.setCadreId(cadreId);
            // The status is IN_WORK when any of the person's tenure rows is not LEAVE; see
            // getPostStatus.
            bo.setTenureStatus(getPostStatus(dynamicObjectList));
            // Every bo shares one timestamp, so all resumes touched in this run get the same
            // sysupdatetime and businessupdatetime.
            bo.setNow(now);
            personBoList.add(bo);
        });

        // Each future yields the resumes (new and updated) built for one chunk of persons.
        List<Future<List<DynamicObject>>> futureList = Lists.newArrayList();
        int size = personBoList.size();
        if (size > MAX_EXECUTE_SIZE) {
            // This is ceiling division: 12001 persons give (12001 + 4999) / 5000 = 3 chunks,
            // covering indexes 0-5000, 5000-10000 and 10000-12001.
            int num = (size + MAX_EXECUTE_SIZE - 1) / MAX_EXECUTE_SIZE;
            for (int i = 0; i < num; i++) {
                int fromIndex = i * MAX_EXECUTE_SIZE;
                int toIndex = Math.min((i + 1) * MAX_EXECUTE_SIZE, size);
                // subList is a view of personBoList; the list is not modified after this point, so
                // workers can read their views while other chunks are still being submitted.
                List<CadreResumeBo> cadreResumeBos = personBoList.subList(fromIndex, toIndex);
                futureList.add(batchInit(cadreResumeBos));
            }
        } else {
            // Even a single small chunk is run through the pool, so the waiting and collecting
            // code below is the same for both paths.
            futureList.add(batchInit(personBoList));
        }
        //结果集
        List<DynamicObject> resultList = Lists.newCopyOnWriteArrayList();
        // Futures are drained one after another on the calling thread. A chunk whose task threw is
        // logged and its resumes are skipped, while the other chunks are still saved.
        futureList.forEach(listFuture -> {
            try {
                dealFuture(listFuture, resultList);
            } catch (Exception e) {
                LOG.error("future result get error ", e);
            }
        });
        // After every chunk has finished, all results are gathered before any save, so saving
        // happens only once collection is complete.
        int len = resultList.size();
        if (len > MAX_SAVE_SIZE) {
            // For example, 4500 resumes give (4500 + 1999) / 2000 = 3 saves, of 2000, 2000 and 500
            // objects.
            int num = (len + MAX_SAVE_SIZE - 1) / MAX_SAVE_SIZE;
            for (int i = 0; i < num; i++) {
                int fromIndex = i * MAX_SAVE_SIZE;
                int toIndex = Math.min((i + 1) * MAX_SAVE_SIZE, len);
                CADRE_RESUME_APPLICATION_SERVICE.batchSave(resultList.subList(fromIndex, toIndex).toArray(new DynamicObject[]{}));
            }
        } else {
            // When no resumes were collected, batchSave is still called, with an empty array.
            CADRE_RESUME_APPLICATION_SERVICE.batchSave(resultList.toArray(new DynamicObject[]{}));
        }


    }

    /**
     * Sorting builds a new list, so reassigning the parameter leaves the caller's grouped list
     * untouched.
     */
    private Long getCadreType(List<DynamicObject> dynamicObjectList) {
        //按照createtime 进行降序排列
        dynamicObjectList = dynamicObjectList.stream()
                .sorted(Comparator.comparing(dynamicObject -> dynamicObject.getDate("createTime"), Comparator.reverseOrder())).collect(Collectors.toList());
        //判断是否有在岗
        String postStatus = getPostStatus(dynamicObjectList);

        // A non-LEAVE status means at least one row has a non-LEAVE tenure status, so the filtered
        // list keeps that row and get(0) below has an element.
        if (!CadreResumeStatusEnum.LEAVE.getNumber().equals(postStatus)) {
            //过滤出在岗干部
            dynamicObjectList = dynamicObjectList.stream()
                    .filter(dynamicObject -> !TenureStatusEnum.LEAVE.getNumber().equals(dynamicObject.getString("tenurestatus")))
                    .collect(Collectors.toList());
        }

        // The list is never empty: every group built by groupingBy has at least one row, and the
        // filter keeps at least one row when it runs.
        return dynamicObjectList.get(0).getLong("cadrecat.id");
    }

    /**
     * Polls isDone in a loop, then reads the chunk's list with get; an exception thrown inside the
     * worker is rethrown from get and handled by the caller.
     */
    private void dealFuture(Future<List<DynamicObject>> listFuture, List<DynamicObject> resultList) throws Exception {
        while (!listFuture.isDone()) {
        }
        List<DynamicObject> dynamicObjectList = listFuture.get();
        // A null or empty chunk result adds nothing to the shared result list.
        if (!CollectionUtils.isEmpty(dynamicObjectList)) {
            resultList.addAll(dynamicObjectList);

        }
    }


    /**
     * @description: 批量处理数据，将新增或更新的对象收集返回
     */
    private Future<List<DynamicObject>> batchInit(List<CadreResumeBo> cadreResumeBos) {
        // The chunk is processed on a pool thread. The returned future hands back the resume
        // objects that batchExecuteTask built and filled, which are saved later.
        return THREAD_POOL.submit(() -> batchExecuteTask(cadreResumeBos));
    }

    /**
     * @description: 批量处理数据
     */
    private List<DynamicObject> batchExecuteTask(List<CadreResumeBo> cadreResumeBos) {
        //人员 + Resume Map
        Map<Long, CadreResumeBo> personMappingMap = cadreResumeBos.stream()
                .collect(Collectors.toMap(CadreResumeBo::getPersonId, bo -> bo, (v1, v2) -> v1));

        //人员Ids
        List<Long> personIdList = cadreResumeBos.stream()
                .map(CadreResumeBo::getPersonId)
                .collect(Collectors.toList());
        // 查询干部履历信息
        DynamicObject[] resumeArrays = CADRE_RESUME_APPLICATION_SERVICE.queryByPersonIds(personIdList);
        // Stays null unless existing resumes are found; it then limits the job-level query on the
        // update path.
        Date sysUpdateTime = null;
        List<DynamicObject> resumeList = Lists.newArrayList();
        //需要新增的
        List<DynamicObject> addResumeList = Lists.newArrayList();
        //需要更新回写的
        List<DynamicObject> updateResumeList = Lists.newArrayList();

        // When existing resumes are found, each bo is split into a new resume or an update of its
        // stored one.
        if (resumeArrays != null && resumeArrays.length > 0) {
            Map<Long, List<DynamicObject>> resumePersonMapping = Arrays.stream(resumeArrays)
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("person_id")));
            // Resumes whose person_id is 0 are removed, so they can never match a bo.
            resumePersonMapping.remove(0L);
            cadreResumeBos.forEach(bo -> {
                Long personId = bo.getPersonId();
                if (personId == null || personId == 0) {
                    return;
                }
                // A person may map to several stored resumes; only the first of them is updated.
                List<DynamicObject> dynamicObjectList = resumePersonMapping.get(personId);
                if (CollectionUtils.isEmpty(dynamicObjectList)) {
                    //数据修复直接新增
                    DynamicObject newObj = returnAddDynamic(bo);
                    // returnAddDynamic yields null when the person or employee id is missing, and
                    // such a bo is then skipped.
                    if (null != newObj) {
                        addResumeList.add(newObj);
                    }
                } else {
                    updateResumeList.add(dynamicObjectList.get(0));
                }
            });
            // The first loaded resume's sysupdatetime becomes the lower bound for modifytime in
            // the update job query.
            sysUpdateTime = resumeArrays[0].getDate("sysupdatetime");
        } else {
            // With no stored resumes for the whole chunk, every bo becomes a new resume.
            cadreResumeBos.forEach(bo -> addResumeList.add(returnAddDynamic(bo)));
        }

        // New resumes come first, then updated ones; this list is both filled in place below and
        // returned.
        resumeList.addAll(addResumeList);
        resumeList.addAll(updateResumeList);
        //拼装信息
        //设置最新系统更新时间，接口回写针对这次初始化更新到的数据，不影响其他任务导致的数据更新
        resumeList.forEach(dynamicObject -> {
            //避免把业务人员保存的数据覆盖掉
            boolean userSaved = dynamicObject.getBoolean("usersaved");
            //新增数据，person为字段
            //更新数据，person_id 为字段
            long id = dynamicObject.getLong("id");
            // New objects keep the raw id in "person", while loaded ones expose it as "person_id".
            // The id is 0 only for objects that have not been saved yet.
            long personId;
            if (0L == id) {
                personId = dynamicObject.getLong("person");
            } else {
                personId = dynamicObject.getLong("person_id");
            }

            // A missing person id leaves the resume without timestamps or status, but it is still
            // returned and saved.
            if (0 == personId) {
                return;
            }
            // The lookup always finds a bo, because every resume here was created from, or matched
            // to, a bo of this chunk.
            CadreResumeBo bo = personMappingMap.get(personId);
            // sysupdatetime is always stamped. businessupdatetime changes only when no user has
            // saved the resume, which leaves a user's edit time intact.
            dynamicObject.set("sysupdatetime", bo.getNow());
            if (!userSaved) {
                dynamicObject.set("businessupdatetime", bo.getNow());
            }
            //更新岗位状态
            // Cadre category and post status are overwritten even on user-saved resumes.
            dynamicObject.set("cadrecategory", bo.getCadreId());
            dynamicObject.set("poststatus", bo.getTenureStatus());
        });

        //批量查询干部履历信息
        if (!CollectionUtils.isEmpty(addResumeList)) {
            //人员ID
            List<Long> addPersonIdList = addResumeList
                    .stream()
                    .map(dynamic -> dynamic.getLong("person"))
                    .collect(Collectors.toList());
            // New resumes are matched by person only, so their job and position queries have no
            // time bound.
            QFilter addQFilter = new QFilter("person", "in", addPersonIdList);
            batchTaskDeal(addResumeList, addPersonIdList, addQFilter, null);
        }

        // Updated resumes are filled with the same helper, but with a time-bounded job query.
        if (!CollectionUtils.isEmpty(updateResumeList)) {
            //人员IDs
            List<Long> updatePersonIdList = updateResumeList
                    .stream()
                    .map(dynamic -> dynamic.getLong("person_id"))
                    .collect(Collectors.toList());
            // The job-level query is limited to records with modifytime at or after sysUpdateTime.
            // When that time is null, the filter matches on person only.
            QFilter updateQFilter = new QFilter("person", "in", updatePersonIdList);
            if (null != sysUpdateTime) {
                updateQFilter.and("modifytime", ">=", sysUpdateTime);
            }
            // Position relations for updates use this unbounded filter, so every position is
            // reloaded even when only job data is time-filtered.
            QFilter commonQFilter = new QFilter("person", "in", updatePersonIdList);
            batchTaskDeal(updateResumeList, updatePersonIdList, updateQFilter, commonQFilter);

        }

        // The returned objects were filled in place by batchTaskDeal and are saved by the caller,
        // not here.
        return resumeList;
    }

    /**
     * Fetches HR person data for the given persons and applies it in two stages. Base fields and
     * the right-hand table are set on every resume in the list. The remaining fields are set only
     * on resumes with usersaved false.
     */
    private void batchTaskDeal(List<DynamicObject> resumeList, List<Long> personIdList, QFilter qFilter, QFilter commonQFilter) {
        //查询基础信息
        Map<String, Object> param = Maps.newHashMap();

        // These search type codes choose which info blocks the service returns; the blocks are
        // later read from the result by hrpi entity key.
        param.put("searchType", Lists.newArrayList("001", "002", "004", "007", "009", "013", "015", "018", "024", "025"));

        //person ids
        List<String> stringPersonIdList = personIdList.stream().map(String::valueOf).collect(Collectors.toList());
        param.put("identifyIdType", "PERID");
        param.put("identifyId", stringPersonIdList);
        // Person ids are sent as strings. The result is cast unchecked to a map keyed by entity
        // name and is then read per entity through getTargetResult.
        Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonGenericQueryService", "queryEmployeeInfo", new Object[]{param});
        Map<Long, List<Map<String, Object>>> personBaseMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result, "hrpi_pernontsprop");
        Map<Long, List<Map<String, Object>>> personReginInfoMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result, "hrpi_perregion");
        //查询工作信息
        Map<Long, List<Map<String, Object>>> jobInfoListMap = getPersonJobInfo(qFilter);
        // When commonQFilter is null (new resumes), both queries share qFilter. For updates,
        // positions use the unbounded common filter.
        Map<Long, List<Map<String, Object>>> empPosMap = getEmpPosInfo(null == commonQFilter ? qFilter : commonQFilter);
        //设置基础信息
        setBaseInfo(resumeList, personBaseMap, personReginInfoMap, empPosMap, jobInfoListMap);

        //查询居民身份证号码
        //1010 中国身份证
        QFilter idNumberFilter = new QFilter("person", "in", personIdList);
        idNumberFilter.and(new QFilter("credentialstype", "=", 1010L));
        Map<Long, List<Map<String, Object>>> idNumberMap = getPersonIdNumber(idNumberFilter);
        // Resumes that a user has saved keep their other fields; only the base info above is
        // refreshed on them.
        List<DynamicObject> unUserSavedList = resumeList.stream().filter(dynamicObject -> !dynamicObject.getBoolean("usersaved")).collect(Collectors.toList());
        setUnSaveInfo(unUserSavedList, personBaseMap, empPosMap, personReginInfoMap, idNumberMap, result);
    }

    /**
     * Reads credential type, number and person from hrpi_percre and groups the rows by person.
     */
    private Map<Long, List<Map<String, Object>>> getPersonIdNumber(QFilter idNumberFilter) {
        List<Map<String, Object>> idNumberList = ExternalDataService.getHrpiCommonInfoByFilter("credentialstype,number,person", idNumberFilter, "hrpi_percre");
        return CADRE_RESUME_COMMON_SERVICE.toPersonMap(idNumberList);
    }

    /**
     * Reads the extra info blocks from the same service result and builds one batch bo per resume,
     * then applies it. A resume whose person id cannot be resolved is skipped.
     */
    private void setUnSaveInfo(List<DynamicObject> unUserSavedList, Map<Long, List<Map<String, Object>>> personBaseMap, Map<Long, List<Map<String, Object>>> empPosMap, Map<Long, List<Map<String, Object>>> personReginInfoMap, Map<Long, List<Map<String, Object>>> idNumberMap, Map<String, Map<String, Object>> result) {

        //保存结果集
        Map<Long, List<Map<String, Object>>> personPerInfoMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result, "hrpi_pertsprop");
        // Every block comes from the single service call made in batchTaskDeal; no further remote
        // call happens here.
        Map<Long, List<Map<String, Object>>> preEmpPosListMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result, "hrpi_preworkexp");
        Map<Long, List<Map<String, Object>>> learnListMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result, "hrpi_pereduexp");
        Map<Long, List<Map<String, Object>>> titleListMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result, "hrpi_perprotitle");
        Map<Long, List<Map<String, Object>>> langListMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result, "hrpi_languageskills");
        Map<Long, List<Map<String, Object>>> skillListMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result, "hrpi_rsmproskl");
        Map<Long, List<Map<String, Object>>> familyListMap = CADRE_RESUME_COMMON_SERVICE.getTargetResult(result, "hrpi_familymemb");

        unUserSavedList.forEach(resume -> {
            long id = resume.getLong("id");
            long personId;
            // For new resumes "person" holds the raw id. For loaded ones it is a reference object
            // whose id is read, and a missing reference skips the resume.
            if (0L == id) {
                personId = resume.getLong("person");
            } else {
                DynamicObject person = resume.getDynamicObject("person");
                if (null == person) {
                    return;
                }
                personId = person.getLong("id");
            }
            // getInfo returns the person's first record, or an empty map, so the size checks in
            // updateUnSaveInfo skip absent data.
            Map<String, Object> personInfo = getInfo(personBaseMap, personId);
            Map<String, Object> personPreInfo = getInfo(personPerInfoMap, personId);
            Map<String, Object> reginInfo = getInfo(personReginInfoMap, personId);
            Map<String, Object> idNumberInfo = getInfo(idNumberMap, personId);
            // Gives null when the person has no credential of this type; updateUnSaveInfo then
            // leaves idnumber unchanged.
            String idNumber = (String) idNumberInfo.get("number");
            // These lists may be null when the person has no rows; updateUnSaveInfo checks each
            // one before using it.
            List<Map<String, Object>> titleInfoList = getCurrentPersonMultiInfo(titleListMap, personId);
            List<Map<String, Object>> educationInfoList = getCurrentPersonMultiInfo(learnListMap, personId);
            List<Map<String, Object>> langInfoList = getCurrentPersonMultiInfo(langListMap, personId);
            List<Map<String, Object>> preEmpPosInfoList = getCurrentPersonMultiInfo(preEmpPosListMap, personId);
            List<Map<String, Object>> skillInfoList = getCurrentPersonMultiInfo(skillListMap, personId);
            List<Map<String, Object>> familyInfoList = getCurrentPersonMultiInfo(familyListMap, personId);
            List<Map<String, Object>> currentEmpPosList = empPosMap.get(personId);
            // The common service methods take a map plus a person id, so the person's positions
            // are wrapped in a one-entry map. With no positions the map stays empty and the
            // position fields are skipped.
            Map<Long, List<Map<String, Object>>> currentEmpPosMap = Maps.newHashMap();
            if (!CollectionUtils.isEmpty(currentEmpPosList)) {
                currentEmpPosMap.put(personId, currentEmpPosList);
            }

            CadreResumeBatchBo bo = new CadreResumeBatchBo.CadreResumeBatchBoBuilder()
                    .Resume(resume)
                    .PersonBaseMap(personInfo)
                    .PersonPreMap(personPreInfo)
                    .EmpPosMap(currentEmpPosMap)
                    .ReginInfo(reginInfo)
                    .EducationInfoList(educationInfoList)
                    .PreWorkExpList(preEmpPosInfoList)
                    .TitleInfoList(titleInfoList)
                    .LangList(langInfoList)
                    .SkillList(skillInfoList)
                    .FamilyList(familyInfoList)
                    .IdNumber(idNumber)
                    .build();

            updateUnSaveInfo(bo, personId);
        });
    }

    /**
     * Loads position relation rows (status, org, position, job, primary flag and dates) matching
     * the filter and groups them by person.
     */
    private Map<Long, List<Map<String, Object>>> getEmpPosInfo(QFilter qFilter) {
        //任职信息
        List<Map<String, Object>> empPosList = ExternalDataService.getHrpiCommonInfoByFilter("businessstatus,person,company,adminorg,apositiontype,position,job,stdposition,isprimary,postype,startdate,enddate", qFilter, "hrpi_empposorgrel");

        return CADRE_RESUME_COMMON_SERVICE.toPersonMap(empPosList);
    }

    /**
     * Loads job level and grade rows matching the filter and groups them by person; with the
     * time-bounded filter, persons without recent changes are absent.
     */
    private Map<Long, List<Map<String, Object>>> getPersonJobInfo(QFilter qFilter) {
        //职级职等信息
        List<Map<String, Object>> jobInfoList = ExternalDataService.getHrpiCommonInfoByFilter("joblevel,jobgrade,person", qFilter, "hrpi_empjobrel");
        return CADRE_RESUME_COMMON_SERVICE.toPersonMap(jobInfoList);
    }

    /**
     * Returns null when the person has no rows in the block.
     */
    private List<Map<String, Object>> getCurrentPersonMultiInfo(Map<Long, List<Map<String, Object>>> map, long personId) {
        return map.get(personId);
    }


    /**
     * When a person has several records, only the first is used; when there are none, a new empty
     * map is returned instead of null.
     */
    private Map<String, Object> getInfo(Map<Long, List<Map<String, Object>>> map, long personId) {
        List<Map<String, Object>> personBaseInfoList = map.get(personId);
        Map<String, Object> result = Maps.newHashMap();
        //获取人员基础信息
        if (!CollectionUtils.isEmpty(personBaseInfoList)) {
            result = personBaseInfoList.get(0);
        }
        return result;
    }


    /**
     * Applies the base fields to every resume in the list, user-saved or not. It resolves the
     * person id the same way setUnSaveInfo does and passes in the full position map.
     */
    private void setBaseInfo(List<DynamicObject> resumeList, Map<Long, List<Map<String, Object>>> personBaseMap, Map<Long, List<Map<String, Object>>> personReginInfoMap, Map<Long, List<Map<String, Object>>> empPosMap, Map<Long, List<Map<String, Object>>> jobInfoListMap) {
        resumeList.forEach(resume -> {
            long id = resume.getLong("id");
            long personId;
            if (0L == id) {
                personId = resume.getLong("person");
            } else {
                DynamicObject person = resume.getDynamicObject("person");
                if (null == person) {
                    return;
                }
                personId = person.getLong("id");
            }
            List<Map<String, Object>> personBaseInfoList = personBaseMap.get(personId);
            //人员基础信息
            Map<String, Object> personInfo = Maps.newHashMap();
            if (!CollectionUtils.isEmpty(personBaseInfoList)) {
                personInfo = personBaseInfoList.get(0);
            }
            List<Map<String, Object>> personReginInfoList = personReginInfoMap.get(personId);
            //人员区域信息
            Map<String, Object> perRegion = Maps.newHashMap();
            if (!CollectionUtils.isEmpty(personReginInfoList)) {
                perRegion = personReginInfoList.get(0);
            }

            List<Map<String, Object>> jobInfoList = jobInfoListMap.get(personId);

            Map<String, Object> jobInfoMap = Maps.newHashMap();

            if (!CollectionUtils.isEmpty(jobInfoList)) {
                jobInfoMap = jobInfoList.get(0);
            }
            // Each info map is the person's first record or an empty map, so updateBaseInfo can
            // rely on its size checks.
            updateBaseInfo(resume, personInfo, perRegion, personId, jobInfoMap, empPosMap);

        });
    }

    /**
     * @description: 新增数据
     */
    private DynamicObject returnAddDynamic(CadreResumeBo bo) {
        // Returns null when either id is missing or 0; otherwise returns an unsaved resume, with
        // id 0, that holds the employee and person ids.
        Long personId = bo.getPersonId();
        Long employeeId = bo.getEmployeeId();
        if (personId == null || personId == 0 || employeeId == null || employeeId == 0) {
            return null;
        }
        //人员未初始化 新建 初始化
        DynamicObject dynamicObject = CADRE_RESUME_APPLICATION_SERVICE.newDynamic();
        dynamicObject.set("employee", employeeId);
        dynamicObject.set("person", personId);
        dynamicObject.set("creator", 1);
        dynamicObject.set("modifier", 1);
        return dynamicObject;
    }


    /**
     * @param resume        简历信息
     * @param personInfo    人员基础信息
     * @param perRegion     人员区域信息
     * @param personId      人员Id
     * @param jobInfoMap    人员职务信息
     * @param empMap        任职信息
     * @description: 设置干部履历基础信息
     */
    private void updateBaseInfo(DynamicObject resume, Map<String, Object> personInfo,
                                Map<String, Object> perRegion, Long personId, Map<String, Object> jobInfoMap,
                                Map<Long, List<Map<String, Object>>> empMap) {
        //右边信息始终需要更新
        CADRE_RESUME_COMMON_SERVICE.updateRightTable(resume, empMap, personId);
        // These fields are refreshed even on user-saved resumes, because setBaseInfo runs for
        // every resume.
        if (null != personInfo && personInfo.size() > 0) {
            resume.set("gender", personInfo.get("gender_id"));
            resume.set("servicelen", personInfo.get("servicelen"));
            resume.set("entservicelen", personInfo.get("entservicelen"));
        }

        if (null != perRegion && perRegion.size() > 0) {
            resume.set("politicalstatus", perRegion.get("politicalstatus_id"));
        }
        if (null != jobInfoMap && jobInfoMap.size() > 0) {
            // Ids are parsed from their string form and a missing id becomes 0; for example "123"
            // gives 123L. A non-numeric value would throw NumberFormatException.
            Long jobLevel = null == jobInfoMap.get("joblevel_id") ? 0L : Long.parseLong(jobInfoMap.get("joblevel_id").toString());
            Long jobGrade = null == jobInfoMap.get("jobgrade_id") ? 0L : Long.parseLong(jobInfoMap.get("jobgrade_id").toString());

            resume.set("joblevel", jobLevel);
            resume.set("jobgrade", jobGrade);
        }

        // adminorg changes only when a main position is found; otherwise the stored value is kept.
        Map<String, Object> mainPos = CADRE_RESUME_COMMON_SERVICE.getMainPos(empMap, personId);
        if (!CollectionUtils.isEmpty(mainPos)) {
            resume.set("adminorg", mainPos.get("adminorg_id"));
        }

        //仅新增数据设置主管服务年限
        if (HRDyObjectPropUtil.getId(resume) == 0L) {
            List<Map<String, Object>> empPosMapList = empMap.get(personId);
            if (CollectionUtils.isEmpty(empPosMapList)) {
                resume.set("manpostservicelen", new BigDecimal(0));
                return;
            }
            //处理管理岗位信息
            List<Map<String, Object>> managerEmpPosList = ExternalDataService.filterManagerEmpPos(empPosMapList);
            resume.set("manpostservicelen", CADRE_RESUME_COMMON_SERVICE.setMainPostServiceLen(managerEmpPosList));
        }
    }

    /**
     * @param bo       完整信息
     * @description: 更新业务人员没有录入的信息
     */
    private void updateUnSaveInfo(CadreResumeBatchBo bo, long personId) {
        // Each block is written only when it holds data, so missing HR data never clears a field
        // that is already filled.
        DynamicObject resume = bo.getResume();
        Map<String, Object> personInfo = bo.getPersonBaseMap();
        Map<String, Object> personPreInfo = bo.getPersonPreMap();
        Map<String, Object> perRegion = bo.getReginInfo();

        if (null != personInfo && personInfo.size() > 0) {
            resume.set("headsculpture", personInfo.get("headsculpture"));
            resume.set("folk", personInfo.get("folk_id"));
            resume.set("formername", personInfo.get("formername"));
            // The birthday is parsed with the yyyy-MM-dd pattern; a parse failure is logged and
            // the stored birthday is kept.
            if (null != personInfo.get("birthday")) {
                try {
                    resume.set("birthday", HRDateTimeUtils.parseDate(personInfo.get("birthday").toString(), "yyyy-MM-dd"));
                } catch (ParseException e) {
                    LOG.error("parse date fail by str date {}", personInfo.get("birthday"), e);
                }
            }
        }

        if (null != perRegion && perRegion.size() > 0) {
            resume.set("nativeplace", perRegion.get("nativeplace"));
            resume.set("birthplace", perRegion.get("birthplace"));
        }
        if (null != personPreInfo && personPreInfo.size() > 0) {
            resume.set("marriagestatus", personPreInfo.get("marriagestatus_id"));
            resume.set("healthstatus", personPreInfo.get("healthstatus_id"));
        }

        Map<Long, List<Map<String, Object>>> empMap = bo.getEmpPosMap();
        // Work unit, combined unit text and position are set only when the person has current
        // position relations.
        if (null != empMap && empMap.size() > 0) {
            resume.set("workunitposition", CADRE_RESUME_COMMON_SERVICE.appendWorkUnitAndPosition(empMap, personId));
            resume.set("workunit", CADRE_RESUME_COMMON_SERVICE.getMainCompany(empMap, personId));
            resume.set("position", CADRE_RESUME_COMMON_SERVICE.getMainPosition(empMap, personId));
        }
        String idNumber = bo.getIdNumber();
        // A blank or missing credential number leaves the existing idnumber untouched.
        if (!HRStringUtils.isBlank(idNumber)) {
            //身份证
            resume.set("idnumber", idNumber);
        }
        List<Map<String, Object>> educationalInfoList = bo.getEducationInfoList();
        if (!CollectionUtils.isEmpty(educationalInfoList)) {
            //学习经历表
            CADRE_RESUME_COMMON_SERVICE.updateEducationEntryInfo(educationalInfoList, resume);
            // The education entries are rebuilt first, and then four degree and college summary
            // fields are derived from the same list.
            resume.set("ftdegree", CADRE_RESUME_COMMON_SERVICE.getEducationInfo(educationalInfoList));
            resume.set("ftcollegedeptmajor", CADRE_RESUME_COMMON_SERVICE.fullTimeGraduateInfo(educationalInfoList));
            resume.set("inservicedegree", CADRE_RESUME_COMMON_SERVICE.commonEducationInfo(educationalInfoList));
            resume.set("iscollegedeptmajor", CADRE_RESUME_COMMON_SERVICE.commonGraduateInfo(educationalInfoList));
        }
        List<Map<String, Object>> perWorkExpList = bo.getPreWorkExpList();
        // The first work time may come from previous work experience, current positions, or both;
        // either list may be empty or null.
        if (!CollectionUtils.isEmpty(perWorkExpList) || (empMap != null && empMap.size() > 0)) {
            //简历里第一份工作
            resume.set("firstworktimeunit", CADRE_RESUME_COMMON_SERVICE.getFirstPos(empMap, perWorkExpList, personId));
        }

        List<Map<String, Object>> workTitleList = bo.getTitleInfoList();
        if (!CollectionUtils.isEmpty(workTitleList)) {
            //取现今的技术职称
            resume.set("dutytitle", CADRE_RESUME_COMMON_SERVICE.getWorkTitle(workTitleList));
        }
        if (null != perRegion && perRegion.size() > 0) {
            // A missing religion name is stored as an empty string instead of null.
            resume.set("religion", perRegion.get("religion_name") == null ? "" : perRegion.get("religion_name").toString());
        }
        List<Map<String, Object>> languageSkillsList = bo.getLangList();
        List<Map<String, Object>> skillList = bo.getSkillList();
        // Either list may be null here, because the branch runs when at least one of them has
        // data.
        if (!CollectionUtils.isEmpty(languageSkillsList) || !CollectionUtils.isEmpty(skillList)) {
            //专长信息
            resume.set("langskill", CADRE_RESUME_COMMON_SERVICE.languageAndSkillInfo(languageSkillsList, skillList));
        }
        // The same condition as for firstworktimeunit decides whether the work entry table is
        // rebuilt.
        if (!CollectionUtils.isEmpty(perWorkExpList) || (empMap != null && empMap.size() > 0)) {
            //工作信息表
            CADRE_RESUME_COMMON_SERVICE.updateWorkEntryInfo(perWorkExpList, empMap, personId, resume);
        }
        List<Map<String, Object>> familyMemberList = bo.getFamilyList();
        // Family entries are written only when the person has family member rows.
        if (!CollectionUtils.isEmpty(familyMemberList)) {
            //亲属信息
            CADRE_RESUME_COMMON_SERVICE.updateFamilyEntryInfo(familyMemberList, resume);
        }

    }

    /**
     * @description: 获取存在在岗还是离岗
     */
    private String getPostStatus(List<DynamicObject> dynamicObjectList) {
        // Each row maps to LEAVE or IN_WORK, and any IN_WORK wins. For example, rows [LEAVE, not
        // LEAVE] give IN_WORK, and an empty list gives LEAVE.
        List<String> statusList = Lists.newArrayList();
        dynamicObjectList.forEach(dynamicObject -> {
            String tenureStatus = dynamicObject.getString("tenurestatus");
            String postStatus = TenureStatusEnum.LEAVE.getNumber().equals(tenureStatus) ? CadreResumeStatusEnum.LEAVE.getNumber() : CadreResumeStatusEnum.IN_WORK.getNumber();
            statusList.add(postStatus);
        });
        if (statusList.contains(CadreResumeStatusEnum.IN_WORK.getNumber())) {
            return CadreResumeStatusEnum.IN_WORK.getNumber();
        }
        return CadreResumeStatusEnum.LEAVE.getNumber();
    }
}
