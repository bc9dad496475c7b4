/*
 * Shared helpers for cadre appointment bill forms. They embed read-only sub-pages (bill head,
 * person card, appointment info) into containers of the current view, show failed operation
 * results, format user columns, build layout controls for exam items and filter list rows down to
 * the current handler. The bill head, the status name and the export column caption all depend on
 * the bill's entity name. The private billStatus resolves that name into a type name, a status
 * name, a status type and the field holding the handle time. Every embedded sub-page goes through
 * showInContainer.
 */
package kd.tdc.cadm.bussiness.formservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;

/**
 * @description:干部任免表单公共服务
 */
public class CadmFormService {

    /**
     * 终止原因指定人：列表从离职消息打开，且要终止的人员中有该离职人员时，返回其默认终止原因（customReason），否则返回 null
     */
    public String setTerminationReasonParam(AbstractFormPlugin formPlugin, List<Long> personIdList) {
        // Custom params come from whoever opened the form. Only a list opened with dataSource
        // "departMsg" and a personNumber qualifies.
        Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();
        Object personNumber = customParams.get("personNumber");
        if (!"departMsg".equals(customParams.get("dataSource")) || personNumber == null) {
            return null;
        }
        // Looks up person ids by number, so if one number matches several persons, it counts when
        // any of them is among those being terminated.
        boolean departed = Arrays.stream(new HRBaseServiceHelper("hrpi_person").query("id",
                new QFilter[]{new QFilter("number", "=", personNumber)}))
                .anyMatch(person -> personIdList.contains(person.getLong("id")));
        // If customReason is absent from the params, null comes back here too.
        return departed ? (String) customParams.get("customReason") : null;
    }

    /**
     * 单据头：在容器中显示单据头子页面（单据类型、编号、任免类型、组织、状态、首个处理人及处理时间、是否快速申请）
     */
    public void showBillHead(IFormView view, String containerKey) {
        DynamicObject bill = view.getModel().getDataEntity();
        // Index 0 is the bill type name, 1 the status name, 2 the status type name and 3 the field
        // that holds the handle time.
        String[] billStatus = billStatus(bill);
        DynamicObjectCollection handlers = bill.getDynamicObjectCollection("handler");
        // Only the first handler of the multi-select field is shown. With no handler, the name and
        // number params are null.
        DynamicObject handler = handlers.isEmpty() ? null : handlers.get(0).getDynamicObject("fbasedataid");
        FormShowParameter head = showInContainer(new FormShowParameter(), "cadm_headbillinfo", containerKey);
        head.setCustomParam("billtypename", billStatus[0]);
        head.setCustomParam("billno", bill.getString("billno"));
        head.setCustomParam("appointtype", bill.getString("nominatebill.appointtype.name"));
        head.setCustomParam("orgname", bill.getString("nominatebill.org.name"));
        head.setCustomParam("statusname", billStatus[1]);
        head.setCustomParam("statustype", billStatus[2]);
        head.setCustomParam("handlername", handler == null ? null : handler.getString("name"));
        head.setCustomParam("handlernumber", handler == null ? null : handler.getString("number"));
        // The date field depends on the bill kind, for example pubdealtime for publicity; other
        // entities fall back to modifytime.
        head.setCustomParam("handletime", HRDateTimeUtils.format(bill.getDate(billStatus[3]), "yyyy-MM-dd HH:mm:ss"));
        head.setCustomParam("isfastapply", bill.getBoolean("nominatebill.isfastapply"));
        view.showForm(head);
    }

    /**
     * 人员信息卡片：在弹性域中显示单据人员的信息
     */
    public void showPersonInfoCard(IFormView view, String flexKey) {
        // The cast holds because showInContainer returns the same object it was given.
        BillShowParameter card = (BillShowParameter) showInContainer(new BillShowParameter(), "cadm_personinfo", flexKey);
        // The card opens the person record referenced by the current bill, using it as the primary
        // key.
        card.setPkId(view.getModel().getDataEntity().getLong("person.id"));
        view.showForm(card);
    }

    public void showAppointInfoFlex(IFormView view, String flexKey) {
        // Shows the appointment info without hiding any panel.
        showAppointInfoFlex(view, flexKey, new ArrayList<>());
    }

    /**
     * 任免信息：在弹性域中显示单据所属的任免单，并隐藏指定的面板
     */
    public void showAppointInfoFlex(IFormView view, String flexKey, List<String> hideKeys) {
        BillShowParameter info = (BillShowParameter) showInContainer(new BillShowParameter(), "cadm_nominateinfo", flexKey);
        // Opens the nominate bill linked to the current bill, not the current bill itself.
        info.setPkId(view.getModel().getDataEntity().getLong("nominatebill.id"));
        view.showForm(info);
        // Hides the given keys on the host view after the sub-page is shown; an empty list hides
        // nothing.
        view.setVisible(Boolean.FALSE, hideKeys.toArray(new String[0]));
    }

    /**
     * Sets the form id, read-only status and in-container display aimed at containerKey. It
     * returns the same instance so callers can cast back to its subtype.
     */
    private static FormShowParameter showInContainer(FormShowParameter parameter, String formId, String containerKey) {
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(containerKey);
        return parameter;
    }

    /**
     * 操作结果：标题及每张失败单据一行
     */
    public void showBosDefaultOperationResult(String title, List<String> messages, IFormView view) {
        OperationResult result = new OperationResult();
        // Marked as failed so the view presents the messages as errors. Each message becomes one
        // error entry with no primary key attached.
        result.setSuccess(false);
        result.setMessage(title);
        messages.forEach(message -> result.addErrorInfo(null, message));
        view.showOperationResult(result);
    }

    /**
     * 这些属性的赋值不算数据变更，关闭页面时不提示保存
     */
    public void setPropertyNotDataChanged(IDataModel model, String[] propertyKeys) {
        model.setDataChanged(false);
    }

    /**
     * 用户列显示为“姓名 工号”
     */
    public void billListShowHandler(PackageDataEvent e, String fieldKey) {
        // Rows with no user keep their default value. For example, name A and number 001 show as
        // "A 001".
        DynamicObject user = e.getRowData().getDynamicObject(fieldKey);
        if (user != null) {
            e.setFormatValue(user.getString("name") + " " + user.getString("number"));
        }
    }

    /**
     * 驳回、撤回导出数据中单据自身状态列的列名
     */
    public String getActBillStatusDesc(String billFormId) {
        // Any other form id returns null, so callers must cope with a missing caption.
        switch (billFormId) {
            case "cadm_publicity":
                return ResManager.loadKDString("公示状态", "CadmFormService_0", "tdc-cadm-business");
            case "cadm_reviewbill":
                return ResManager.loadKDString("评议状态", "CadmFormService_1", "tdc-cadm-business");
            case "cadm_appointissue":
                return ResManager.loadKDString("签发状态", "CadmFormService_2", "tdc-cadm-business");
            case "cadm_appointrelease":
                return ResManager.loadKDString("发布状态", "CadmFormService_3", "tdc-cadm-business");
            default:
                return null;
        }
    }

    /**
     * 单据自身状态的名称
     */
    public String getStatusName(DynamicObject bill) {
        // Null for an unrecognized entity or an unknown status code.
        return billStatus(bill)[1];
    }

    /**
     * 单据类型名称、状态名称、状态类型、处理时间字段
     */
    private static String[] billStatus(DynamicObject bill) {
        // Switches on the data entity's type name, using the same four form ids as
        // getActBillStatusDesc.
        switch (bill.getDynamicObjectType().getName()) {
            case "cadm_publicity":
                // A stored code with no matching constant yields a null name and type rather than
                // an exception; the same holds in the three cases below.
                PublicityStatusEnum pubStatus = PublicityStatusEnum.getEnumByStatus(bill.getString("pubstatus"));
                return new String[]{ResManager.loadKDString("公示", "CadmFormService_4", "tdc-cadm-business"),
                        pubStatus == null ? null : pubStatus.getName(),
                        pubStatus == null ? null : pubStatus.getStatusType().name(), "pubdealtime"};
            case "cadm_reviewbill":
                ReviewStatusEnum reviewStatus = ReviewStatusEnum.getEnumByStatus(bill.getString("reviewstatus"));
                return new String[]{ResManager.loadKDString("评议记录", "CadmFormService_5", "tdc-cadm-business"),
                        reviewStatus == null ? null : reviewStatus.getName(),
                        reviewStatus == null ? null : reviewStatus.getStatusType().name(), "revdealtime"};
            case "cadm_appointissue":
                IssueStatusEnum issueStatus = IssueStatusEnum.getEnumByNumber(bill.getString("issuestatus"));
                return new String[]{ResManager.loadKDString("签发", "CadmFormService_6", "tdc-cadm-business"),
                        issueStatus == null ? null : issueStatus.getName(),
                        issueStatus == null ? null : issueStatus.getStatusType().name(), "issuetime"};
            case "cadm_appointrelease":
                ReleaseStatusEnum releaseStatus = ReleaseStatusEnum.getEnumByNum(bill.getString("releasestatus"));
                return new String[]{ResManager.loadKDString("发布", "CadmFormService_7", "tdc-cadm-business"),
                        releaseStatus == null ? null : releaseStatus.getName(),
                        releaseStatus == null ? null : releaseStatus.getStatusType().name(), "relsdealtime"};
            default:
                // Unknown entities get no type or status but still a handle time field, so
                // showBillHead can read a date.
                return new String[]{null, null, null, "modifytime"};
        }
    }

    /**
     * 列表数据只含当前用户为处理人（多选字段 handlerField）的单据
     */
    public static class CadmListShowHandler extends ListDataProvider {
        /**
         * Key of a multi-select base data field on each row; its entries carry the handler user
         * ids.
         */
        private final String handlerField;

        public CadmListShowHandler(AbstractFormPlugin plugin, String handlerField) {
            this.handlerField = handlerField;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Filtering happens after paging, so a page can hold fewer than limit rows even when
            // more matching rows exist.
            DynamicObjectCollection rows = super.getData(start, limit);
            long userId = RequestContext.get().getCurrUserId();
            // Compares each entry's fbasedataid_id with the current user. Rows whose handler list
            // is empty are removed as well.
            rows.removeIf(row -> row.getDynamicObjectCollection(handlerField).stream()
                    .noneMatch(handler -> handler.getLong("fbasedataid_id") == userId));
            return rows;
        }
    }

    /**
     * 协作单分录（考察项目、项目说明、评分）转为考察项目，未评分为 0
     */
    public List<ExamItemBo> convertCoopBillToExamItemBos(DynamicObject coopBill) {
        // Builds one exam item per entry row, in row order; an empty entry gives an empty list.
        return coopBill.getDynamicObjectCollection("entryentity").stream()
                .map(row -> new ExamItemBo(row.getString("examitem.id"), row.getString("examitem.name"),
                        row.getString("itemremark"), row.getBigDecimal("score")))
                .collect(Collectors.toList());
    }

    public FlexPanelAp createFlexPanelAp(String key) {
        // Creates a flex panel with only the given key set.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        return flexPanelAp;
    }

    /**
     * 考察项目标题：序号与项目名称
     */
    public LabelAp createLabelAp(int index, ExamItemBo examItemBo) {
        // The key embeds the item id so each item gets its own control. For example, index 2 and
        // name Attitude give the text "2. Attitude".
        return labelAp("labelap-" + examItemBo.getExamItemId(), index + ". " + examItemBo.getExamItemName());
    }

    /**
     * 考察项目说明
     */
    public LabelAp createRemarkLabelAp(ExamItemBo examItemBo) {
        // Its key differs from the title label's only by prefix, so both labels can exist for one
        // item.
        return labelAp("remarklabelap-" + examItemBo.getExamItemId(), examItemBo.getItemRemark());
    }

    /**
     * 考察项目评分控件，标识为 rateap-项目id，在所列状态下锁定
     */
    public RateAp createRateAp(String examItemId, String lockStatuses) {
        RateAp rateAp = new RateAp();
        rateAp.setKey("rateap-" + examItemId);
        // The lock string is passed to the control unchanged.
        rateAp.setLock(lockStatuses);
        return rateAp;
    }

    private static LabelAp labelAp(String key, String text) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(text));
        return labelAp;
    }

    /**
     * 任期的任免信息：在容器中显示生成该任期的任免单
     */
    public void tenureShowAppointInfo(IFormView view, String containerKey, DynamicObject nominateBill) {
        // Unlike showAppointInfoFlex, the nominate bill is passed in rather than read from the
        // current model, and no panel is hidden.
        BillShowParameter info = (BillShowParameter) showInContainer(new BillShowParameter(), "cadm_nominateinfo", containerKey);
        info.setPkId(nominateBill.getLong("id"));
        view.showForm(info);
    }
}
