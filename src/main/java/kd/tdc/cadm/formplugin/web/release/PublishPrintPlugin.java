/*
 * Fills the custom print data source named publish with one row holding a title, a body text and a
 * date for an appointment release or issue bill. loadCustomData filters on the data source name.
 * publishData then loads the bills through the shared print service, split by apply kind into a
 * dismissal list and an appointment list, and turns both into person entries. It builds the title
 * with getTitle and the body with appendContent. In both, the mix of the two lists steers the
 * wording: dismissals only, appointments only, or both. The extension parameters of the print must
 * carry the entity name and the matching release or issue time.
 */
package kd.tdc.cadm.formplugin.web.release;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.common.bo.CommissionPersonBo;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/**
 * Print plugin whose only override reacts to custom data loading; it keeps no per-print state, so
 * each call rebuilds everything from the event and the extension parameters.
 */
public class PublishPrintPlugin extends AbstractPrintPlugin {

    /**
     * One service instance shared by all plugin instances; it supplies the bills, the person
     * entries, the organisation name for the title and the date text.
     */
    private static final PrintFormService PRINT_FORM_SERVICE = ServiceFactory.getService(PrintFormService.class);

    private static String PUBLISH = "publish";


    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);

        CustomDataSource dataSource = evt.getDataSource();
        // Other data sources of the same print template are left as the base class filled them.
        if (!PUBLISH.equals(dataSource.getDsName())) {
            return;
        }
        //发文和发布打印都在这里
        publishData(evt);
    }


    private void publishData(CustomDataLoadEvent evt) {
        // The single row built below is appended to this list taken from the event.
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        Map<String, Object> extParam = getExtParam();
        //不同的实体
        Object targetEntityName = extParam.get("entity");
        Map<String, List<DynamicObject>> map;
        Date releaseTime;
        // Any entity value other than cadm_appointrelease, including a missing one, is handled as
        // an issue bill and reads issuetime instead of releasetime.
        if ("cadm_appointrelease".equals(targetEntityName)) {
            //发布
            map = PRINT_FORM_SERVICE.getReleaseBills(extParam, "cadm_appointrelease");
            // The cast requires the parameter to hold a Date or null; any other type throws
            // ClassCastException.
            releaseTime = (Date) extParam.get("releasetime");
        } else {
            //发文
            map = PRINT_FORM_SERVICE.getReleaseBills(extParam, "cadm_appointissue");
            releaseTime = (Date) extParam.get("issuetime");
        }

        //免职单
        List<DynamicObject> preventList = map.get(ApplyKindEnum.DISMISS.getNumber());
        //任免通知单
        List<DynamicObject> commissionList = map.get(ApplyKindEnum.APPOINT.getNumber());

        // With neither list filled, no row is added and the data source stays empty.
        if (CollectionUtils.isEmpty(commissionList) && CollectionUtils.isEmpty(preventList)) {
            return;
        }

        // Appointment entries come first in boList and dismissal entries after, and appendContent
        // keeps that order within each person.
        List<CommissionPersonBo> boList = PRINT_FORM_SERVICE.parseToBo(commissionList);

        boList.addAll(PRINT_FORM_SERVICE.parseToBo(preventList));


        String content = appendContent(boList, commissionList, preventList);

        DataRowSet dataRowSet = new DataRowSet();
        // The title comes back as an empty string when the organisation name is empty, and the row
        // is still added.
        String title = getTitle(commissionList, preventList);

        dataRowSet.put("title", new TextField(title));
        dataRowSet.put("content", new TextField(content));

        dataRowSet.put("date", new TextField(PRINT_FORM_SERVICE.getCommonDate(releaseTime)));
        // Exactly one row is added per call.
        customDataRows.add(dataRowSet);
    }

    /**
     * 关于XX的人事免职通知
     * 关于XX的人事任命通知。
     */
    public String getTitle(List<DynamicObject> commissionList, List<DynamicObject> preventList) {
        // The organisation name fills {0}; without it the method returns an empty title rather
        // than a partial one.
        String company = PRINT_FORM_SERVICE.getOrgRootName();
        if (HRStringUtils.isEmpty(company)) {
            return "";
        }
        String title;
        // Dismissals only gives the dismissal title and appointments only gives the appointment
        // title; every other case, including both lists filled or both empty, gives the combined
        // appoint-and-dismiss title.
        if (!CollectionUtils.isEmpty(preventList) && CollectionUtils.isEmpty(commissionList)) {
            //免职
            title = ResManager.loadKDString("关于{0}的人事免职通知", "PublishPrintPlugin_2", "tdc-cadm-formplugin", company);
        } else if (CollectionUtils.isEmpty(preventList) && !CollectionUtils.isEmpty(commissionList)){
            //任命
            title = ResManager.loadKDString("关于{0}的人事任命通知", "PublishPrintPlugin_1", "tdc-cadm-formplugin", company);
        }else {
            //其他情况 任免通知
            title = ResManager.loadKDString("关于{0}的人事任免通知", "PublishPrintPlugin_0", "tdc-cadm-formplugin", company);
        }
        return String.format(title, company);
    }


    /**
     * Builds the notice body with one sentence per person entry, grouped by person, each sentence
     * followed by a comma and two line breaks, with the last comma turned into a full stop.
     */
    private String appendContent(List<CommissionPersonBo> boList, List<DynamicObject> commissionList, List<DynamicObject> preventList) {

        // groupingBy collects into a HashMap, so persons come out in hash order rather than bill
        // order, while each person's list keeps the boList order.
        Map<Long, List<CommissionPersonBo>> boMap = boList.stream().collect(Collectors.groupingBy(CommissionPersonBo::getPersonId));

        Set<Long> personIdSet = boList.stream().map(CommissionPersonBo::getPersonId).collect(Collectors.toSet());
        // Name and gender come from one batch lookup for all person ids, not from the entries
        // themselves.
        Map<Long, CommissionPersonBo> personBaseInfo = ExternalDataService.getPersonBaseInfo(personIdSet);


        StringBuilder contentBuilder = new StringBuilder();
        boMap.forEach((personId, list) -> {
            // Every grouped id is looked up in the batch result; all sentences for this person use
            // this record's name and gender.
            CommissionPersonBo commissionPersonBo = personBaseInfo.get(personId);
            String personGender = commissionPersonBo.getPersonGender();
            String personName = commissionPersonBo.getPersonName();
            list.forEach(bo -> {

                String text;
                // An entry with both positions and no probation plan, on a bill with appointments, reads
                // appoint-and-dismiss without a probation term. Otherwise:
                // The bill mix decides the wording first. In the mixed case, each entry's own
                // position names decide: both set gives appoint-and-dismiss, only the appointment
                // gives appoint, and otherwise dismiss.
                if (bo.getPlanNum() == null && !CollectionUtils.isEmpty(commissionList)
                        && HRStringUtils.isNotEmpty(bo.getCommissionPositionName()) && HRStringUtils.isNotEmpty(bo.getPreventPositionName())) {
                    //没有试用期的任免：任命X,男,为X组织X岗位,同时免去其X组织X岗位职务
                    text = ResManager.loadKDString("任命{0}，{1}，为{2}{3}，同时免去其{4}{5}职务", "PublishPrintPlugin_6", "tdc-cadm-formplugin",
                            personName, personGender, bo.getCommissionDeptName(), bo.getCommissionPositionName(), bo.getPreventDeptName(), bo.getPreventPositionName());
                } else if (CollectionUtils.isEmpty(commissionList) && !CollectionUtils.isEmpty(preventList)) {
                    //只有部分免职单
                    //免去X,男,X组织X岗位
                    text = ResManager.loadKDString("免去{0},{1},{2}{3}", "PublishPrintPlugin_5", "tdc-cadm-formplugin",
                            personName, personGender, bo.getPreventDeptName(), bo.getPreventPositionName());
                } else if (!CollectionUtils.isEmpty(commissionList) && CollectionUtils.isEmpty(preventList)) {
                    //只有部分任免单
                    //任命X，男，为X组织X岗位
                    String preventPositionName = bo.getPreventPositionName();
                    // On an appointment-only bill, a set dismissal position reaches here only when
                    // the first branch failed. For example, an entry with planNum 6 and both
                    // positions set prints the probation sentence, and an entry with no dismissal
                    // position prints the plain appointment sentence.
                    if (HRStringUtils.isEmpty(preventPositionName)) {
                        //任命XX,男,XXX
                        text = ResManager.loadKDString("任命{0}，{1}，为{2}{3}", "PublishPrintPlugin_4", "tdc-cadm-formplugin",personName,personGender,bo.getCommissionDeptName(),bo.getCommissionPositionName());
                    } else {
                        //任命X,男,为X组织X岗位,试用期OX月,同时免去其OX组织X岗位职务
                        text = ResManager.loadKDString("任命{0}，{1}，为{2}{3}，试用期{4}{5}，同时免去其{6}{7}职务", "PublishPrintPlugin_3",
                                "tdc-cadm-formplugin", personName, personGender,
                                bo.getCommissionDeptName(), bo.getCommissionPositionName(), bo.getPlanNum(),
                                bo.getPlanUnit(), bo.getPreventDeptName(), bo.getPreventPositionName());
                    }
                } else if (HRStringUtils.isNotEmpty(bo.getPreventPositionName()) && HRStringUtils.isNotEmpty(bo.getCommissionPositionName())) {
                    //任命X,男,为X组织X岗位,试用期OX月,同时免去其OX组织X岗位职务
                    text = ResManager.loadKDString("任命{0}，{1}，为{2}{3}，试用期{4}{5}，同时免去其{6}{7}职务", "PublishPrintPlugin_3",
                            "tdc-cadm-formplugin", personName, personGender,
                            bo.getCommissionDeptName(), bo.getCommissionPositionName(), bo.getPlanNum(),
                            bo.getPlanUnit(), bo.getPreventDeptName(), bo.getPreventPositionName());
                } else if (HRStringUtils.isBlank(bo.getPreventPositionName()) && HRStringUtils.isNotEmpty(bo.getCommissionPositionName())) {
                    //任命xxx，男，为XXX组织XXX岗位
                    text = ResManager.loadKDString("任命{0}，{1}，为{2}{3}", "PublishPrintPlugin_4", "tdc-cadm-formplugin", personName, personGender, bo.getCommissionDeptName(), bo.getCommissionPositionName());
                } else {
                    //免去X,男,X组织X岗位
                    text = ResManager.loadKDString("免去{0},{1},{2}{3}", "PublishPrintPlugin_5", "tdc-cadm-formplugin",
                            personName, personGender, bo.getPreventDeptName(),bo.getPreventPositionName());
                }


                // The system line separator is appended twice, leaving a blank line between
                // sentences.
                contentBuilder.append(text).append(",").append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
            });
        });


        // The appended comma is the last one in the text, because only line separators follow it.
        // For example, "A," sep sep "B," sep sep becomes "A," sep sep "B。" sep sep.
        int lastCommaIndex = contentBuilder.lastIndexOf(",");
        return contentBuilder.replace(lastCommaIndex, lastCommaIndex + 1, "。").toString();
    }
}
