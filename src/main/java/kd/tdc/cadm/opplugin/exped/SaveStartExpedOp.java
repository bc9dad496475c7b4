/*
 * Starts exped bills that are waiting to start. The validator admits only that status. In the
 * transaction, each bill receives the plan named by the expedplan option and the interviewees from
 * the options, and both the bill and its stored tenure move to in-examine. The service then maps
 * each plan entry to handler user ids, and coop builds one to-be-handled cooperation bill per
 * entry and handler; these are saved together for each exam bill. The starttime set on each
 * cooperation bill is what ExpedCoopSubmitOp later measures days taken from.
 */
package kd.tdc.cadm.opplugin.exped;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.opplugin.examine.SaveStartExamOp;

/**
 * 发起转正考察：待启动的考察单保存所选考察方案（操作参数 expedplan，方案的 sourcevid）与各考察项目组的被访谈人
 * （操作参数 interviewee），考察单与其任期为考察中；方案的每个考察项目组的每个协作人得到一张待处理的协作单
 */
public class SaveStartExpedOp extends AbstractOperationServicePlugIn {

    /**
     * One service instance is shared by all invocations and is fetched once when the class loads.
     */
    private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Any bill in another status gets an error and does not reach the transaction
                    // step.
                    if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(bill.getString("expedstatus"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("操作失败。仅可操作考察状态为“待启动”的数据。", "SaveStartExpedOp_0", "tdc-cadm-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // The plan id comes from the operation option, so every bill in one call gets the same
            // plan. The option must hold a numeric id, because Long.valueOf is applied to it
            // directly.
            DynamicObject plan = expedService.queryExamPlanByExamPlanId(Long.valueOf(getOption().getVariableValue("expedplan", null)));
            bill.set("expedplan", plan);
            // The returned map is looked up below by item group name to find each group's
            // interviewee master ids.
            Map<String, List<Long>> intervieweeMap = SaveStartExamOp.setInterviewees(bill, getOption());
            bill.set("expedstatus", ExpedStatusEnum.IN_EXAMINE.getNumber());
            HRBaseServiceHelper tenureHelper = new HRBaseServiceHelper("cadm_tenure");
            // The tenure is reloaded with only its status field and saved on its own, apart from
            // the bill's save.
            DynamicObject tenure = tenureHelper.queryOne("expedstatus", bill.get("tenure_id"));
            tenure.set("expedstatus", ExpedStatusEnum.IN_EXAMINE.getNumber());
            tenureHelper.save(new DynamicObject[]{tenure});
            // The bill's tenure reference is given the bill's creator before it is passed to the
            // handler lookup.
            DynamicObject tenureOfCreator = bill.getDynamicObject("tenure");
            tenureOfCreator.set("creator", bill.get("creator"));
            Map<String, List<Long>> handlerMap = expedService.getExpedCoopHandlerMap(plan, tenureOfCreator);
            List<DynamicObject> coops = new ArrayList<>();
            for (DynamicObject group : plan.getDynamicObjectCollection("examplanentry")) {
                // Handler ids are keyed by the plan entry id as a string, so every group needs a
                // key in the map; a missing key yields null and the loop fails.
                for (Long handlerId : handlerMap.get(group.getString("id"))) {
                    coops.add(coop(bill, group, handlerId, intervieweeMap.get(group.getString("itemgroup.name"))));
                }
            }
            // All cooperation bills of one exam bill are saved in a single call.
            new HRBaseServiceHelper("cadm_expedcooperate").save(coops.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 一个考察项目组一个协作人的待处理协作单：考察项目及其说明、该组的被访谈人（人员 masterid）
     */
    private static DynamicObject coop(DynamicObject bill, DynamicObject group, Long handlerId, List<Long> intervieweeIds) {
        DynamicObject coop = new HRBaseServiceHelper("cadm_expedcooperate").generateEmptyDynamicObject();
        // The tenure, person and plan references are copied straight from the exam bill.
        for (String field : new String[]{"tenure", "person", "expedplan"}) {
            coop.set(field, bill.get(field));
        }
        coop.set("expedbill", bill);
        coop.set("itemgroup", group.get("itemgroup"));
        coop.set("coopstatus", ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber());
        // The submit operation measures days taken from starttime. createtime comes from a
        // separate new Date, so the two values can differ by a few milliseconds.
        coop.set("starttime", new Date());
        coop.set("createtime", new Date());
        // The handler goes into a multi-select entry as one row whose fbasedataid is the bos_user
        // record loaded with only its id.
        coop.getDynamicObjectCollection("coophandler").addNew().set("fbasedataid", new HRBaseServiceHelper("bos_user").queryOne("id", handlerId));
        // Interviewees are matched by master id, and every hrpi_person row whose masterid is in
        // the list gets its own interviewee row.
        for (DynamicObject person : new HRBaseServiceHelper("hrpi_person").query("id", new QFilter[]{new QFilter("masterid", "in", intervieweeIds)})) {
            coop.getDynamicObjectCollection("interviewee").addNew().set("fbasedataid", person);
        }
        // Each exam item of the group gets one entry row. Its remark is taken from the first
        // remark row whose exam item id equals this item's id, and stays unset when none matches;
        // getLong returns primitives, so == compares the ids by value.
        for (DynamicObject item : group.getDynamicObjectCollection("planexamitem")) {
            DynamicObject row = coop.getDynamicObjectCollection("entryentity").addNew();
            row.set("examitem", item.get("fbasedataid"));
            group.getDynamicObjectCollection("itemremarkentry").stream().filter(remark -> remark.getLong("examitem.id") == item.getLong("fbasedataid.id"))
                    .findFirst().ifPresent(remark -> row.set("itemremark", remark.getString("itemremark")));
        }
        return coop;
    }
}
