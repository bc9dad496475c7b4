/*
 * Drives the list of review-help to-dos for the person asked to help with a review. setFilter
 * shows only rows where the current user is the cooperator and hides bills whose nomination still
 * waits for appointment. It sorts them by help status, then by newest help creation time. Column
 * setup goes to the shared form service. packageData reformats two columns: the dismiss-position
 * column through the dismiss-position service, and the cooperator number through the form service.
 */
package kd.tdc.cadm.formplugin.web.review;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.DismissPositionCommonService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 评议协助待办列表插件
 */
public class ReviewHelpListPlugin extends HRCoreBaseBillList {

    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);
    private static final DismissPositionCommonService dismissPositionCommonService = ServiceFactory.getService(DismissPositionCommonService.class);
    private final static CadmFormService CADM_FORM_SERVICE = ServiceFactory.getService(CadmFormService.class);
    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 限制协助人只能查看自己名下的待办
        setFilterEvent.getQFilters().add(new QFilter("cooperater", "=", Long.valueOf(RequestContext.get().getCurrUserId())));
        // These filters are added to the ones super.setFilter has already put in the list.
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        setFilterEvent.getQFilters().add(appointStatusQFilter);

        // 优先按照协助状态正序排序，再按照创建时间倒序排序
        setFilterEvent.setOrderBy("coopstatus asc,coopcreatetime desc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The column setup is passed to the shared form service together with the "person.number"
        // field key.
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        ColumnDesc source = (ColumnDesc) e.getSource();
        String fieldKey = source.getFieldKey();
        // For this column the service gets the position, job and standard position field keys of
        // the nomination; other columns keep the values from super.packageData.
        if (WILL_DISMISS_POSITION.equals(fieldKey)) {
            dismissPositionCommonService.packageDismissPositionData(e, "nominatebill.dposition.name", "nominatebill.djob.name", "nominatebill.dstandardposition.name");
        }
        // The cooperator number column is formatted by the form service using the "cooperater"
        // field.
        if ("cooperater.number".equals(fieldKey)) {
            CADM_FORM_SERVICE.billListShowHandler(e, "cooperater");
        }
    }
}
