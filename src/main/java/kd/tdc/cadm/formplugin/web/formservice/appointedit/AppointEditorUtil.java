/*
 * Builds appointment or dismissal approval form files for a batch of bills and returns one
 * download URL. For each bill, getCacheUrl fills one Person object by calling a fixed series of
 * private lookups. These lookups cover identity, position, region, resume, the nominated or
 * dismissed post, rewards, assessments and family. Each lookup reads ExternalDataService, one of
 * the two bill services or the performance entity, and writes straight into the shared Person.
 * exportXml then turns that Person into XML by reflecting over its get methods and saves it as a
 * .lrmx file in the temporary file cache. Several bills are zipped into a single archive.
 */
package kd.tdc.cadm.formplugin.web.formservice.appointedit;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.DismissBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.common.enums.PositionTypeEnum;
import kd.tdc.cadm.formplugin.web.formservice.appointedit.entity.FamilyMember;
import kd.tdc.cadm.formplugin.web.formservice.appointedit.entity.Person;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 任免审批表生成工具
 *
 */
public class AppointEditorUtil extends HRCoreBaseList {

    private static final Log LOG = LogFactory.getLog(AppointEditorUtil.class);
    /**
     * Resolved once when the class loads and shared by every call; getAppoint uses this service
     * and getDismiss uses the one below.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);
    private static final DismissBillApplicationService dismissBillApplicationService = ServiceFactory.getService(DismissBillApplicationService.class);
    /**
     * 绩效业务实体
     */
    private static final HRBaseServiceHelper PERFORMANCE_HELPER = new HRBaseServiceHelper("tdcs_performance");
    /**
     * getCacheUrl compares its type argument against these two values; any other value skips both
     * the nominated and dismissed post lookups.
     */
    private static final String TYPE_APPOINT = "appoint";
    private static final String TYPE_DISMISS = "dismiss";


    /**
     * 获取缓存Url
     *
     * @param type
     * @param bills
     * @return String
     */
    public static String getCacheUrl(String type, DynamicObject[] bills) {
        // Holds one cached file URL per bill, in the same order as the bills array.
        List<String> urls = new ArrayList<>(10);

        // Counts how many times each base file name has already been used in this call, so that
        // repeated names get a numeric suffix.
        Map<String, Integer> fileNameMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            long personId = bill.getLong("person_id");
            String personNumber = bill.getString("person.number");
            long employeeId = bill.getLong("employee_id");
            long billId = bill.getLong("id");
            // 基本信息
            Person person = new Person();
            // Every step below writes into this same Person, and the order matters: the file name
            // built further down reads the name that getPersonInfo sets here, and getResume also
            // sets the current-post field as a side effect.
            getPersonInfo(person, personId);
            // 岗位信息
            getPositionInfo(person, personId,employeeId);
            // 人员区域信息
            getPersonRegion(person, personId);
            // 将简历信息构建成一个字符串
            getResume(person, personId);

            // Stays empty when type matches neither constant; in that case no post or reason
            // fields are filled.
            String entityNum = "";
            // 查询拟任职务信息
            if (TYPE_APPOINT.equals(type)) {
                getAppoint(person, billId);
                entityNum = "cadm_nominatebill";
            }
            // 查询拟免职务信息
            if (TYPE_DISMISS.equals(type)) {
                getDismiss(person, billId);
                entityNum = "cadm_dismissbill";
            }
            // 奖惩记录字符串拼接
            getRewardRecord(person, personId);
            // 考核记录字符串拼接
            getAssessment(person, employeeId);
            // 家庭成员
            getFamilyMember(person, personId);

            // Example of the suffix logic: the first "A_001" stores 0 and keeps its name, the
            // second finds 0, stores 1 and becomes "A_001(1)", and the third finds 1, stores 2 and
            // becomes "A_001(2)".
            String fileName = person.getXingMing() + "_" + personNumber;
            Integer num = fileNameMap.get(fileName);
            if (num != null) {
                fileNameMap.put(fileName, num + 1);
                fileName = fileName + String.format("(%d)", num + 1);
            } else {
                fileNameMap.put(fileName, 0);
            }
            urls.add(exportXml(person, fileName, entityNum));
        }

        // A single bill returns its .lrmx URL directly; every other count, including zero bills,
        // goes to the zip branch below.
        if (urls.size() == 1) {
            return urls.get(0);
        }
        // Zips all the cached files under a localized archive name, using the same 180 timeout
        // value that exportXml passes for each file.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return cache.compress(ResManager.loadKDString("任免审批表文件.zip", "AppointEditorUtil_0",
                "tdc-cadm-formplugin"), urls.toArray(new String[0]), 180);
    }

    /**
     * 导出XML
     *
     * @param obj      对象
     * @param fileName 文件名
     * @return String
     */
    public static String exportXml(Object obj, String fileName, String entityNum) {
        // Any failure while building, transforming or caching is logged by message and rethrown as
        // a RuntimeException, which aborts the whole batch in getCacheUrl.
        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            // The root tag is the simple name of the runtime class, so a Person object produces a
            // root element of that name.
            Element rootElement = document.createElement(obj.getClass().getSimpleName());
            // The createElement method is looked up once by reflection and handed to
            // generateElement, which invokes it for every node it creates.
            Method createElementMethod = Document.class.getMethod("createElement", String.class);
            generateElement(document, createElementMethod, rootElement, obj.getClass(), obj);
            document.appendChild(rootElement);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // The secure-processing feature and the external DTD and stylesheet attributes are set
            // on the factory before newTransformer, so the transformer created from it carries
            // these settings.
            transformerFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            Transformer tf = transformerFactory.newTransformer();
            // Turns on indented output, so the XML bytes contain line breaks between elements.
            tf.setOutputProperty("indent", "yes");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamResult streamResult = new StreamResult(bos);
            tf.transform(new DOMSource(document), streamResult);
            byte[] bytes = bos.toByteArray();

            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The cache stores the bytes under the bill's file name with the .lrmx extension and
            // returns a full URL to them.
            return cache.saveAsFullUrl(fileName + ".lrmx", bytes, 180);
        } catch (Exception e) {
            LOG.error("exportXml error:{}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成节点
     *
     * @param document
     * @param method
     * @param rootElement
     * @param clazz
     * @param curInstance
     */
    private static void generateElement(Document document, Method method, Element rootElement,
                                        Class<?> clazz, Object curInstance) {
        try {
            // getDeclaredMethods returns only the methods declared on this class, not inherited
            // ones, and in no particular order, so the order of the child elements follows what
            // reflection returns.
            Method[] methods = clazz.getDeclaredMethods();
            for (Method declaredMethod : methods) {
                String methodName = declaredMethod.getName();
                // Every method declared here whose name starts with "get" is invoked with no
                // arguments, so each such method must take none; otherwise invoke throws and the
                // export fails.
                if (methodName.startsWith("get")) {
                    // Because the name starts with "get", replaceFirst removes just that prefix,
                    // so a method named getXingMing produces an element named XingMing.
                    String attribute = methodName.replaceFirst("get", "");
                    Element element = (Element) method.invoke(document, attribute);

                    Object value = declaredMethod.invoke(curInstance);
                    // A null value still produces an element, left empty, so the tag stays in the
                    // file.
                    if (value == null) {
                        rootElement.appendChild(element);
                        continue;
                    }
                    // Each list entry becomes an "Item" child, filled recursively using the list's
                    // generic type argument; with a raw List return type the element stays empty.
                    if (value instanceof List) {
                        List list = (List) value;
                        Type genericType = declaredMethod.getGenericReturnType();
                        if (genericType instanceof ParameterizedType) {
                            ParameterizedType pt = (ParameterizedType) genericType;
                            //得到泛型里的class类型对象，即具体的类型(类型的全路径)
                            Class<?> actualTypeArgumentClazz = (Class<?>) pt.getActualTypeArguments()[0];
                            for (Object itemObj : list) {
                                Element item = (Element) method.invoke(document, "Item");
                                generateElement(document, method, item, actualTypeArgumentClazz, itemObj);
                                element.appendChild(item);
                            }
                        }
                    } else {
                        // Any value that is not a list is written as text through toString.
                        element.setTextContent(value.toString());
                    }
                    rootElement.appendChild(element);
                }
            }
        } catch (Exception e) {
            LOG.error("generateElement error:{}", e.getMessage());
            throw new RuntimeException(e);
        }
    }


    /**
     * (基本信息)
     *
     * @param person
     * @param personId
     */
    private static void getPersonInfo(Person person, Long personId) {
        // Every field below is filled only when the person map exists, but the identity number
        // lookup after this block runs either way.
        Map<String, Object> personInfoMap = ExternalDataService.getPersonInfo(personId);

        if (personInfoMap != null) {
            String name = getValue(personInfoMap, "name");
            // checkLength only logs when the name is longer than 18 characters; the full value is
            // still stored.
            checkLength(name, ResManager.loadKDString("姓名",
                    "AppointEditorUtil_1", "tdc-cadm-formplugin"), 18);
            person.setXingMing(name);

            // 性别
            String gender = getValue(personInfoMap, "gender");
            String man = ResManager.loadKDString("男", "AppointEditorUtil_2", "tdc-cadm-formplugin");
            String woman = ResManager.loadKDString("女","AppointEditorUtil_3",  "tdc-cadm-formplugin");
            // The gender is kept only when it equals one of the two localized values exactly; any
            // other text, including a blank, is stored as an empty string.
            HashSet<String> genderSet = Sets.newHashSet(man, woman);
            if (genderSet.contains(gender)) {
                person.setXingBie(gender);
            } else {
                person.setXingBie("");
            }

            // 出生年月
            Date birthday = (Date) personInfoMap.get("birthday");
            // Dates are reduced to year and month, for example 1985-03-14 becomes "198503"; a
            // missing date gives an empty string.
            String birthdayStr = birthday == null ? "" : HRDateTimeUtils.format(birthday, "yyyyMM");
            person.setChuShengNianYue(birthdayStr);


            // 照片
            String headSculpture = getValue(personInfoMap, "headsculpture");
            // The photo is downloaded and Base64-encoded only when a path exists; otherwise the
            // photo field is never set.
            if (StringUtils.isNotBlank(headSculpture)) {
                String base64Str = getImgBase64Str(headSculpture);
                person.setZhaoPian(base64Str);
            }

            // 民族
            String folk = getValue(personInfoMap, "folk");
            person.setMinZu(folk);

            // 参加工作时间
            Date beginServiceDate = (Date) personInfoMap.get("beginservicedate");
            String beginWorkDate = beginServiceDate == null ? "" : HRDateTimeUtils.format(beginServiceDate, "yyyyMM");
            person.setCanJiaGongZuoShiJian(beginWorkDate);

            // 健康状况
            String healthStatus = getValue(personInfoMap, "healthstatus");
            person.setJianKangZhuangKuang(healthStatus);

            // 填表时间
            String nowDateStr = HRDateTimeUtils.format(new Date(), "yyyyMMdd");
            person.setTianBiaoShiJian(nowDateStr);

            // 程保单位
            String company = getValue(personInfoMap, "company");
            person.setChengBaoDanWei(company);
            // 填报人
            person.setTianBiaoRen(RequestContext.get().getUserName());
        }
        // 身份证号
        List<Map<String, Object>> perCreList = ExternalDataService.getPerCre(personId);
        if (CollectionUtils.isEmpty(perCreList)) {
            return;
        }
        for (Map<String, Object> map : perCreList) {
            Object credentialsTypeId = map.get("credentialstype_id");
            if(credentialsTypeId == null){
                continue;
            }
            // The type id is read through toString, so both numeric and string values parse; a
            // non-numeric value throws NumberFormatException.
            long credId = Long.parseLong(credentialsTypeId.toString());
            // Only the first credential whose type id equals 1010 is used; the break ignores any
            // later matches.
            if (credId == 1010) {
                String number = getValue(map, "number");
                person.setShenFenZheng(number);
                break;
            }
        }
    }


    /**
     * (岗位信息)
     *
     * @param person
     * @param personId
     */
    private static void getPositionInfo(Person person, Long personId,Long employeeId) {
        // 职称信息
        List<Map<String, Object>> perProTitleList = ExternalDataService.getPerProTitle(personId);
        // With no professional titles, no title is set; the job-class lookup below still runs.
        if (CollectionUtils.isEmpty(perProTitleList)) {
            // Replacing an empty result with an empty list lets the loop below run zero times
            // instead of returning early.
            perProTitleList = Collections.emptyList();
        }

        for (Map<String, Object> map : perProTitleList) {
            Object isHigh = map.get("ishigh");
            // ishigh must hold a Boolean, or the cast throws; when several rows are marked, each
            // one overwrites the last, so the last marked row wins.
            if (isHigh != null && (Boolean) isHigh) {
                //专业技术职务
                String professional = getValue(map, "professional");
                person.setZhuanYeJiShuZhiWu(professional);
            }
        }

        //从事专业情况
        DynamicObject positionInfo = ExternalDataService.getPositionInfo(employeeId);
        if (!HRObjectUtils.isEmpty(positionInfo)) {
            String jobClassName = getValue(positionInfo, "jobclass.name");
            person.setShuXiZhuanYeYouHeZhuanChang(jobClassName);
        }
    }

    /**
     * (人员区域信息)
     *
     * @param person
     * @param personId
     */
    private static void getPersonRegion(Person person, Long personId) {
        List<Map<String, Object>> partyInfoList = ExternalDataService.getPerRegionList(personId);

        if (CollectionUtils.isEmpty(partyInfoList)) {
            return;
        }
        // Only the first region record is used, and any further records are ignored.
        Map<String, Object> result = partyInfoList.get(0);
        //籍贯
        String nativePlace = getValue(result, "nativeplace");
        person.setJiGuan(nativePlace);
        //出生地
        String birthplace = getValue(result, "birthplace");
        person.setChuShengDi(birthplace);

        //入党时间
        String party = getValue(result, "party");
        Date joinPartyDate = (Date) result.get("joinpartydate");
        String joinDateStr = "";
        // A missing party_id counts as 0; any other value is parsed through toString.
        long partyId = result.get("party_id") == null ? 0 : Long.parseLong(result.get("party_id").toString());

        // When party_id is 1010, the join date is shown as yyyyMM, so 2005-07-01 gives "200507".
        // Otherwise the party text is shown when it is not blank, and in every other case the
        // field is empty.
        if (partyId == 1010L) {
            joinDateStr = joinPartyDate == null ? "" : HRDateTimeUtils.format(joinPartyDate, "yyyyMM");
        } else if (StringUtils.isNotBlank(party)) {
            joinDateStr = party;
        }
        person.setRuDangShiJian(joinDateStr);
    }

    /**
     * (拟任职务)
     *
     * @param person
     * @param appointId
     */
    private static void getAppoint(Person person, long appointId) {
        // Everything below, including the reason, is skipped when the nominate bill is not found.
        DynamicObject appointDO = nominateApplicationService.queryNominateBillById(appointId);
        if (!HRObjectUtils.isEmpty(appointDO)) {
            //拟任公司和职位
            String positionType = appointDO.getString("positiontype");
            String aCompanyName = appointDO.getString("acompany.name");
            // A non-blank company gets a trailing space so that it joins the post as "Company
            // Post"; a blank company contributes nothing.
            aCompanyName = StringUtils.isBlank(aCompanyName) ? "" : aCompanyName + " ";

            String aPositionName = "";
            // The position type decides which name field is read; a type that matches none of the
            // three constants leaves the post empty.
            if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
                aPositionName = appointDO.getString("astandardposition.name");
            }
            if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                aPositionName = appointDO.getString("aposition.name");
            }
            if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
                aPositionName = appointDO.getString("ajob.name");
            }
            aPositionName = StringUtils.isBlank(aPositionName) ? "" : aPositionName;

            // Only the post name is checked against the 324 limit, and exceeding it only logs; the
            // company prefix is added afterwards.
            checkLength(aPositionName, ResManager.loadKDString("拟任职务",
                    "AppointEditorUtil_5", "tdc-cadm-formplugin"), 324);
            person.setNiRenZhiWu(aCompanyName + aPositionName);

            // 拟免职务
            DynamicObject dismissTenure = appointDO.getDynamicObject("dismisstenure");
            // The nominate bill can also carry a tenure to be dismissed; here the dismissed post
            // is set only when a post name is found, so a company with no post leaves the field
            // unset.
            if (dismissTenure != null) {
                String aPositionType = dismissTenure.getString("apositiontype");
                String dCompany = dismissTenure.getString("company.name");
                dCompany = StringUtils.isBlank(dCompany) ? "" : dCompany + " ";
                String dismissPosition = "";
                if (PositionTypeEnum.POSITION.getNumber().equals(aPositionType)) {
                    dismissPosition = dismissTenure.getString("position.name");
                } else if (PositionTypeEnum.JOB.getNumber().equals(aPositionType)) {
                    dismissPosition = dismissTenure.getString("job.name");
                } else if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(aPositionType)) {
                    dismissPosition = dismissTenure.getString("standardpost.name");
                }
                if (StringUtils.isNotBlank(dismissPosition)) {
                    String dismissStr = dCompany + dismissPosition;
                    checkLength(dismissStr, ResManager.loadKDString("拟免职务",
                            "AppointEditorUtil_6", "tdc-cadm-formplugin"), 324);
                    person.setNiMianZhiWu(dismissStr);
                }
            }

            // 任免理由
            String appointReason = getValue(appointDO, "appointreason");
            person.setRenMianLiYou(appointReason);
        }
    }

    /**
     * (拟免职务)
     *
     * @param person
     * @param billId
     */
    private static void getDismiss(Person person, long billId) {
        // Only the three listed fields are loaded for the dismissal bill.
        DynamicObject dismissBill = dismissBillApplicationService.getDismissBillById("appointreason,dcompany,dismisstenure", billId);
        if (HRObjectUtils.isEmpty(dismissBill)) {
            return;
        }
        DynamicObject dismissDynamic = dismissBill.getDynamicObject("dismisstenure");
        // Unlike getAppoint, this path sets the dismissed post even when the post name is blank,
        // in which case only the company text is stored, or an empty string.
        if (dismissDynamic != null) {
            String positionType = dismissDynamic.getString("apositiontype");
            String dismissPosition = "";
            if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                dismissPosition = dismissDynamic.getString("position.name");
            } else if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
                dismissPosition = dismissDynamic.getString("job.name");
            } else if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
                dismissPosition = dismissDynamic.getString("standardpost.name");
            }
            dismissPosition = StringUtils.isBlank(dismissPosition) ? "" : dismissPosition;
            String dCompany = dismissDynamic.getString("company.name");
            dCompany = StringUtils.isBlank(dCompany) ? "" : dCompany + " ";
            String dismissJob = dCompany + dismissPosition;

            checkLength(dismissJob, ResManager.loadKDString("拟免职务",
                    "AppointEditorUtil_6", "tdc-cadm-formplugin"), 324);
            person.setNiMianZhiWu(dismissJob);
        }

        // 任免理由
        String appointReason = getValue(dismissBill, "appointreason");
        person.setRenMianLiYou(appointReason);
    }

    /**
     * (简历)
     *
     * @param person
     * @param personId
     */
    private static void getResume(Person person, Long personId) {
        // A TreeMap keyed by the start date as a yyyyMMdd integer sorts employment and education
        // lines together in date order. Two entries with the same start day share a key, so the
        // education line, which is written second, replaces the employment line.
        Map<Integer, String> resumeMap = Maps.newTreeMap();

        //任职信息
        getEmpPosOrg(person, personId, resumeMap);
        //教育信息
        getEduInfo(person, personId, resumeMap);
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<Integer, String> entry : resumeMap.entrySet()) {
            buf.append(entry.getValue());
            // Lines are joined with the server JVM's line separator, so the separator in the file
            // depends on the host.
            buf.append(System.getProperty("line.separator"));
        }
        String resumeStr = buf.toString();
        person.setJianLi(resumeStr);
    }

    /**
     * 获取任职信息
     *
     * @param person
     * @param personId
     * @param resumeMap
     */
    private static void getEmpPosOrg(Person person, Long personId, Map<Integer, String> resumeMap) {
        List<Map<String, String>> list = getEmpPosOrgRelInfo(personId);

        LOG.info("getEmpPosOrg result:{}", list);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Sorting by start date makes the last primary record in date order the one that finally
        // sets the current post; the resume order itself comes from the TreeMap.
        List<Map<String, String>> sortedList = list.stream().sorted(Comparator.comparing(a -> a.get("startdate"))).collect(Collectors.toList());
        for (Map<String, String> map : sortedList) {

            String startDate = map.get("startdate");
            if (StringUtils.isBlank(startDate)) {
                LOG.error("The start time of the appointment is empty, please check.personId:{}", personId);
                continue;
            }
            // startdate must be a yyyy-MM-dd string, for example "2015-09-01" gives "2015.09"; if
            // parsing fails, getFormatTime returns "" and the row is skipped at the key check
            // below.
            String startDateTime = getFormatTime(startDate, "yyyy-MM-dd", "yyyy.MM");

            String endDate = map.get("enddate");
            // 结束日期为空，简历就显示为空格
            String endDateTime = StringUtils.isBlank(endDate) ? "       " : getFormatTime(endDate, "yyyy-MM-dd", "yyyy.MM");

            // 是否主任职记录
            String isPrimary = map.get("isprimary");
            String company = map.get("company");

            String positionName = "";
            // Only primary records ("1") resolve a post name; for other records positionName stays
            // empty, so their resume line shows only the company.
            if ("1".equals(isPrimary)) {
                String positionType = map.get("apositiontype");
                if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
                    positionName = map.get("stdposition");
                }
                if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                    positionName = map.get("position");
                }
                if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
                    positionName = map.get("job");
                }

                // 现任职务
                if (StringUtils.isNotBlank(company)) {
                    person.setXianRenZhiWu(company + " " + positionName);
                } else {
                    person.setXianRenZhiWu(positionName);
                }
            }
            String startDateKey = getFormatTime(startDate, "yyyy-MM-dd", "yyyyMMdd");
            // Company and post are joined with no separator, giving a line such as
            // "2015.09--2018.06  CompanyPost".
            String resumeStr = startDateTime + "--" + endDateTime + "  " + company + positionName;
            if (StringUtils.isBlank(startDateKey)) {
                continue;
            }
            // A yyyyMMdd value fits in an int, since 99991231 is far below Integer.MAX_VALUE, so
            // parseInt cannot overflow here.
            resumeMap.put(Integer.parseInt(startDateKey), resumeStr);
        }
    }


    /**
     * 获取教育信息
     *
     * @param person
     * @param personId
     * @param resumeMap
     */
    private static void getEduInfo(Person person, Long personId, Map<Integer, String> resumeMap) {
        List<Map<String, Object>> result = ExternalDataService.getEducationalInfo(personId);
        LOG.info("getEduInfo result:{}", result);
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        for (Map<String, Object> resultMap : result) {
            // 毕业院校
            String graduateSchool = getValue(resultMap, "graduateschool");
            // 学习经历的学校
            String schoolRecord = getValue(resultMap, "schoolrecord");
            // 所学系
            String collegeDepartment = getValue(resultMap, "collegedepartment");
            // 所学专业
            String major = getValue(resultMap, "major");
            // 第二专业
            String secondMajor = getValue(resultMap, "secondmajor");
            // 学历
            String education = getValue(resultMap, "education");
            //学位
            String degree = getValue(resultMap, "degree");
            // 教育性质ID
            long eduNatureId = resultMap.get("edunature_id") == null ? 0 : ((Long) resultMap.get("edunature_id")).longValue();
            long graduateSchoolId = resultMap.get("graduateschool_id") == null ? 0 : Long.parseLong(resultMap.get("graduateschool_id").toString());
            String isHighestDegree = getValue(resultMap, "ishighestdegree");
            // 全日制教育
            if (eduNatureId == 1010 && "1".equals(isHighestDegree)) {
                person.setQuanRiZhiJiaoYu_XueLi(education);
                person.setQuanRiZhiJiaoYu_XueWei(degree);
                // The school text normally comes from graduateschool; for the one
                // graduateschool_id compared here it comes from schoolrecord instead. Department,
                // major and second major are appended with no separator.
                if (graduateSchoolId != 1386848073895945216L) {
                    person.setQuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi(graduateSchool + collegeDepartment
                            + major + secondMajor);
                } else {
                    person.setQuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi(schoolRecord + collegeDepartment
                            + major + secondMajor);
                }
            }
            // 在职教育
            if (eduNatureId == 1020 && "1".equals(isHighestDegree)) {
                person.setZaiZhiJiaoYu_XueLi(education);
                person.setZaiZhiJiaoYu_XueWei(degree);
                if (graduateSchoolId != 1386848073895945216L) {
                    person.setZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi(graduateSchool + collegeDepartment
                            + major + secondMajor);
                } else {
                    person.setZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi(schoolRecord + collegeDepartment
                            + major + secondMajor);
                }
            }

            // 开始时间
            Date admissionDate = (Date) resultMap.get("admissiondate");
            // A row without an admission date is left out of the resume, although it may already
            // have filled the degree fields above.
            if (admissionDate == null) {
                LOG.error("Admission time is empty, please check it out. personId:{}", personId);
                continue;
            }
            String startDate = HRDateTimeUtils.format(admissionDate, "yyyy.MM");

            // 结束
            Date graduationDate = (Date) resultMap.get("gradutiondate");
            String endDate = graduationDate == null ? "       " : HRDateTimeUtils.format(graduationDate, "yyyy.MM");

            String startDateKey = HRDateTimeUtils.format(admissionDate, "yyyyMMdd");

            // 入学时间--毕业时间  毕业院校+所学专业
            String resumeVal = startDate + "--" + endDate + "  " + graduateSchool + major;
            if (StringUtils.isBlank(startDateKey)) {
                continue;
            }
            resumeMap.put(Integer.parseInt(startDateKey), resumeVal);
        }
    }

    /**
     * 奖惩记录
     *
     * @param person
     * @param personId
     */
    private static void getRewardRecord(Person person, Long personId) {
        List<Map<String, Object>> perRecordList = ExternalDataService.getPerRecord(personId);
        // Records are ordered by reward date from oldest to newest, and records with no date are
        // placed last.
        List<Map<String, Object>> sortedMapList = perRecordList.stream()
                .sorted(Comparator.comparing(item -> (Date) item.get("rewarddate"), Comparator.nullsLast(Date::compareTo)))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sortedMapList)) {
            // With no records, the field holds the localized "none" text instead of staying empty.
            person.setJiangChengQingKuang(ResManager.loadKDString("无",
                    "AppointEditorUtil_10", "tdc-cadm-formplugin"));
            return;
        }

        StringBuilder buf = new StringBuilder();
        for (Map<String, Object> map : sortedMapList) {
            // 奖惩时间
            Date rewardDate = (Date) map.get("rewarddate");
            // The date is formatted as "yyyy-MM-dd " and then reparsed by getFormatTime into
            // yyyyMM, so a parsed 2020-06-15 becomes "202006".
            String rewardDateStr = rewardDate == null ? "" : HRDateTimeUtils.format(rewardDate, "yyyy-MM-dd ");
            // 奖惩类型
            String type = getValue(map, "type");
            // 内容
            String content = getValue(map, "content");
            String startDateTime = getFormatTime(rewardDateStr, "yyyy-MM-dd", "yyyyMM");
            String rewardStr;
            // When no month results, the date is left out and the line is just the type and
            // content joined with no separator.
            if (StringUtils.isBlank(startDateTime)) {
                rewardStr = type + content;
            } else {
                rewardStr = startDateTime + type + content;
            }
            buf.append(rewardStr);
            buf.append(System.getProperty("line.separator"));
        }
        String rewardsPunishments = buf.toString();
        LOG.info("rewardsPunishments: {}", rewardsPunishments);
        person.setJiangChengQingKuang(rewardsPunishments);
    }

    /**
     * 考核记录
     *
     * @param person
     * @param employeeId
     */
    private static void getAssessment(Person person, Long employeeId) {
        DynamicObject[] performanceArr = PERFORMANCE_HELPER.query("id,employee,check_startdate,score,level,rangetype",
                new QFilter[]{new QFilter("employee", "=", employeeId)});

        // Only rangetype "40" rows count. They are sorted newest first, rows without a start date
        // last, and the two latest are kept, then printed oldest first by walking the list
        // backwards. For example, 2021, 2022 and 2023 yield the 2022 line and then the 2023 line.
        List<DynamicObject> limitList = Arrays.stream(performanceArr).
                filter(item -> "40".equals(item.getString("rangetype"))).
                sorted(Comparator.comparing((DynamicObject item) -> item.getDate("check_startdate"), Comparator.nullsLast(Comparator.reverseOrder())))
                .limit(2).collect(Collectors.toList());
        // The loop walks the kept rows from the end of the list to the start, so the older of the
        // two years is printed first.
        StringBuilder buf = new StringBuilder();
        for (int i = limitList.size() - 1; i >= 0; i--) {
            DynamicObject performance = limitList.get(i);

            // 开始时间
            Date checkStartDate = performance.getDate("check_startdate");
            // Only the year of the check start date appears in the sentence; a missing date leaves
            // that part blank.
            String startDateTimeStr = checkStartDate == null ? "" : HRDateTimeUtils.format(checkStartDate, "yyyy");
            // 分数
            String score = performance.getString("score");
            if (StringUtils.isNotBlank(score)) {
                // The score string must be numeric, or the BigDecimal constructor throws.
                // stripTrailingZeros followed by toPlainString turns "85.50" into "85.5" and
                // "90.00" into "90", where the plain form avoids "9E+1".
                BigDecimal value = new BigDecimal(score);
                // 去除科学计数
                BigDecimal noZeros = value.stripTrailingZeros();
                score = noZeros.toPlainString();
            }
            // 等级
            String level = performance.getString("level");
            //XX年度的绩效考核分数为XX分，等级为XX
            buf.append(ResManager.loadKDString("{0}年度的绩效考核分数为{1}分，等级为{2}。",
                    "AppointEditorUtil_11", "tdc-cadm-formplugin", startDateTimeStr, score, level));
            buf.append(System.getProperty("line.separator"));
        }
        // With no rows of range type "40", the result is an empty string.
        person.setNianDuKaoHeJieGuo(buf.toString());
    }

    /**
     * 家庭成员
     *
     * @param person
     * @param personId
     */
    private static void getFamilyMember(Person person, Long personId) {
        // Each family map becomes a FamilyMember, and generateElement later writes each one as an
        // "Item" element under the family element.
        List<Map<String, Object>> familyMemberList = ExternalDataService.getFamilyMember(personId);

        // When the list is empty the family field is never set, so generateElement writes that
        // element empty, or skips it, depending on Person's getter.
        if (CollectionUtils.isEmpty(familyMemberList)) {
            return;
        }
        List<FamilyMember> appointFamilyList = new ArrayList<>(10);

        for (Map<String, Object> resultMap : familyMemberList) {
            FamilyMember familyMember = new FamilyMember();
            // 称谓
            String familyMemberShip = getValue(resultMap, "familymembship");
            familyMember.setChengWei(familyMemberShip);
            // 姓名
            String name = getValue(resultMap, "name");
            familyMember.setXingMing(name);
            // 工作单位及职务
            String workUnit = getValue(resultMap, "workunit");
            familyMember.setGongZuoDanWeiJiZhiWu(workUnit);
            appointFamilyList.add(familyMember);
        }
        person.setJiaTingChengYuan(appointFamilyList);
    }


    /**
     * 获取EMPPOSORGREL任职记录
     *
     * @param personId
     * @return
     */
    private static List<Map<String, String>> getEmpPosOrgRelInfo(long personId) {
        // Each raw record is copied into a map of strings through getValue, so missing keys become
        // "" and every other value becomes its toString text.
        List<Map<String, Object>> empPosList = ExternalDataService.listEmpPosOrgRel(personId);
        if (CollectionUtils.isEmpty(empPosList)) {
            // Returns null, not an empty list, when there are no records; getEmpPosOrg handles
            // this with its isEmpty check.
            return null;
        }
        List<Map<String, String>> list = new ArrayList<>(empPosList.size());
        for (Map<String, Object> empMap : empPosList) {
            Map<String, String> map = new HashMap<>(16);
            map.put("startdate", getValue(empMap, "startdate"));
            map.put("enddate", getValue(empMap, "enddate"));
            map.put("isprimary", getValue(empMap, "isprimary"));
            map.put("company", getValue(empMap, "company"));
            map.put("apositiontype", getValue(empMap, "apositiontype"));
            map.put("stdposition", getValue(empMap, "stdposition"));
            map.put("position", getValue(empMap, "position"));
            map.put("job", getValue(empMap, "job"));
            list.add(map);
        }
        return list;
    }


    /**
     * 转换时间格式
     *
     * @param timeStr
     * @param originPattern
     * @param curPattern
     * @return
     */
    private static String getFormatTime(String timeStr, String originPattern, String curPattern) {
        // Blank input returns "" without parsing, and a parse failure is logged and also returns
        // "", so callers never see an exception from here.
        if (StringUtils.isBlank(timeStr)) {
            return "";
        }
        String format;
        try {
            Date date = HRDateTimeUtils.parseDate(timeStr, originPattern);
            format = HRDateTimeUtils.format(date, curPattern);
        } catch (Exception ex) {
            format = "";
            LOG.error("getFormatTime error:", ex);
        }
        return format;
    }

    /**
     * 获取值
     *
     * @param obj
     * @param valName
     * @return
     */
    private static String getValue(Object obj, String valName) {
        // Reads a value from either a Map or a DynamicObject and returns its toString text. A null
        // holder, a missing or null value, or any other holder type gives "".
        if (obj == null) {
            return "";
        }
        if (obj instanceof Map) {
            Map map = (Map) obj;
            return map.get(valName) == null ? "" : map.get(valName).toString();
        } else if (obj instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) obj;
            return dynamicObject.get(valName) == null ? "" : dynamicObject.get(valName).toString();
        }
        return "";
    }

    /**
     * 校验字符串长度
     *
     * @param str
     */
    private static void checkLength(String str, String cnName, int maxLength) {
        // A null string counts as within the limit, and a string over the limit is only logged;
        // callers store the value unchanged.
        if (str != null && str.length() > maxLength) {
            LOG.error("The field {0} shall not exceed {1} words.", cnName, maxLength);
        }
    }

    public static String getImgBase64Str(String headSculpture) {
        String imgUrl;
        // Values that start with "http" are used as full URLs; any other value is treated as a
        // path and prefixed with the imageServer.url system property.
        if (headSculpture.startsWith("http")) {
            imgUrl = headSculpture;
        } else {
            imgUrl = System.getProperty("imageServer.url") + headSculpture;
        }
        InputStream inputStream = null;
        byte[] data = null;
        try {
            // 创建URL
            URL url = new URL(imgUrl);
            // 创建链接
            URLConnection connection = url.openConnection();
            inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            int ch;
            // The image is copied one byte at a time into an in-memory buffer until the stream
            // ends.
            while ((ch = inputStream.read()) != -1) {
                outputStream.write(ch);
            }
            data = outputStream.toByteArray();
            inputStream.close();
        } catch (IOException e) {
            // A failed download is only logged and leaves data null; the encode step below then
            // throws, and its catch makes the method return an empty string.
            LOG.error("getImgBase64Str error:{}", e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.error("inputStream.close() error:{}", e.getMessage());
                }
            }
        }

        String rlt = "";
        try {
            // Base64 output is plain ASCII, so decoding the bytes as UTF-8 gives the encoded text
            // unchanged.
            rlt = new String(Base64.getEncoder().encode(data), "UTF-8");
        } catch (Exception e) {
            LOG.error("getImgBase64Str UnsupportedEncodingException:{}", e.getMessage());
        }
        return rlt;
    }
}
