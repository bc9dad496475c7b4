/*
 * Holds exam-related form helpers. One narrows a list of exam plan ids to those that pass
 * base-data permission and the status, enable and type filters. One opens a plan's details in a
 * read-only modal bill view. One forwards the selections returned by a popup into the
 * save_startexam operation on the current view.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamPlanTypeEnum;
import kd.tdc.cadm.bussiness.util.CastUtils;

/**
 * @description:考试表单服务类
 */
public class ExamineFormService {



    /**
     * @description:获取可控的考试方案数据
     * @param examPlanIds 考试方案数据id
     * @Return: java.util.List<java.lang.Long>
     */
    public List<Long> getControlledExamPlanData(List<Long> examPlanIds,long orgId,ExamPlanTypeEnum typeEnum) {
        //基础资料权限过滤
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("cadm_examplan", orgId);
        //查询数据
        HRBaseServiceHelper examPlanHelper = new HRBaseServiceHelper("cadm_examplan");
        // The five filters are passed together and all must hold: id in the given list, the
        // base-data permission filter for orgId, status "C", enable "1" and an exam type equal to
        // typeEnum's number.
        QFilter idQFilter = new QFilter("id", "in", examPlanIds);
        QFilter statusQFilter=new QFilter("status", "=", "C");
        QFilter enableQFilter=new QFilter("enable", "=", "1");
        QFilter typeQFilter=new QFilter("examtype", "=", typeEnum.getNumber());
        DynamicObject[] ids = examPlanHelper.queryOriginalArray("id", new QFilter[]{idQFilter, baseDataFilter,statusQFilter,enableQFilter ,typeQFilter});
        // Only ids that pass every filter are returned, so the result may be shorter than
        // examPlanIds or empty.
        return Arrays.stream(ids).map(dynObj -> dynObj.getLong("id")).collect(Collectors.toList());
    }



    /**
     * @Description:查看详情
     */
    public void openMoreDetail(IFormView view, long examId,long arrangeRecordId) {
        BillShowParameter formShowParameter = new BillShowParameter();
        //打开方式：模态
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //1. 表单标识
        formShowParameter.setFormId("cadm_examinebill_layout");
        //2.界面的状态
        formShowParameter.setStatus(OperationStatus.VIEW);
        //3.设置参数 新增自定义参数
        Map<String, Object> customMap = Maps.newHashMap();
        // These custom parameters reach the opened form: checkPerm "0", a localized caption, and
        // the arrange record id it is opened for.
        customMap.put("checkPerm", "0");
        customMap.put("caption", ResManager.loadKDString("方案详情", "ExamCoopBillApplicationService_0",
                "tdc-cadm-formplugin"));
        customMap.put("arrangeRecordId",arrangeRecordId);
        formShowParameter.setCustomParams(customMap);
        //4.传入主键
        formShowParameter.setPkId(examId);
        //5.表单显示
        view.showForm(formShowParameter);
    }


    /**
     * @description: 考试开始操作回调，弹窗选择营考数据
     */
    public void examStartOpAfterCloseCallBack(IFormView view, ClosedCallBackEvent evt) {
        Map<String, Object> returnData = CastUtils.castMap(evt.getReturnData(), String.class);
        // With no "examplan" key, for example when the popup is closed without a choice, no
        // operation is invoked.
        if (!returnData.containsKey("examplan")) {
            //没有传递回营考数据，不继续提交
            return;
        }
        // Both casts assume the popup returned a Long and a map of string to id lists; any other
        // type throws ClassCastException.
        Long examPlanSourceVid = (Long) returnData.get("examplan");
        Map<String, List<Long>> intervieweeMap = (Map<String, List<Long>>) returnData.get("interviewee");
        OperateOption option = OperateOption.create();
        // Operation variables are strings, so the plan id is converted with toString and the
        // interviewee map is serialized to Base64.
        option.setVariableValue("examplan", examPlanSourceVid.toString());
        option.setVariableValue("interviewee", SerializationUtils.serializeToBase64(intervieweeMap));
        view.invokeOperation("save_startexam", option);
    }

}
