/*
 * Fills a read-only bill header from the custom parameters the form was opened with, just before
 * data binding. Each text value is hidden when blank, or else shown and written into the model
 * field of the same key. The status goes through statusBtnControl, which shows at most one of
 * three status labels. The handler and handle time fall back to "-" when absent. Nothing is kept
 * between calls: every value is read fresh from the show parameters each time data is bound.
 */
package kd.tdc.cadm.formplugin.web.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * @Description 表头单据信息
 */
public class HeadBillInfoEdit extends HRDataBaseEdit {
  /**
   * Used only to record a handle time that cannot be parsed.
   */
  private static final Log logger = LogFactory.getLog(HeadBillInfoEdit.class);

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // Every value is cast straight to String, so the opener must pass strings for these keys; a
    // missing key gives null, which the blank checks below treat as absent.
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    String billTypeName = (String)customParams.get("billtypename");
    String billNo = (String)customParams.get("billno");
    String appointType = (String)customParams.get("appointtype");
    String orgName = (String)customParams.get("orgname");
    String statusName = (String)customParams.get("statusname");
    String statusType = (String)customParams.get("statustype");
    String handlerName = (String)customParams.get("handlername");
    String handlerNumber = (String)customParams.get("handlernumber");
    String handleTime = (String)customParams.get("handletime");

    Boolean isFastApply = (Boolean)customParams.get("isfastapply");
    // The "fastapply" control takes the flag exactly as it was passed, with no default.
    getView().setVisible(isFastApply, "fastapply");

    // 单据类型
    if (HRStringUtils.isBlank(billTypeName)) {
      // isBlank also treats whitespace-only text as absent, so a value of " " hides the field
      // instead of showing blanks.
      getView().setVisible(Boolean.FALSE, "billtypename");
    } else {
      getView().setVisible(Boolean.TRUE, "billtypename");
      getModel().setValue("billtypename", billTypeName);
    }

    // 单据号
    if (HRStringUtils.isBlank(billNo)) {
      getView().setVisible(Boolean.FALSE, "billno");
    } else {
      getView().setVisible(Boolean.TRUE, "billno");
      getModel().setValue("billno", billNo);
    }

    // 任免事项
    if (HRStringUtils.isBlank(appointType)) {
      getView().setVisible(Boolean.FALSE, "appointtype");
    } else {
      getView().setVisible(Boolean.TRUE, "appointtype");
      getModel().setValue("appointtype", appointType);
    }

    // 所属组织
    if (HRStringUtils.isBlank(orgName)) {
      getView().setVisible(Boolean.FALSE, "orgname");
    } else {
      getView().setVisible(Boolean.TRUE, "orgname");
      getModel().setValue("orgname", orgName);
    }

    // 单据状态
    statusBtnControl(statusName, statusType);

    // 办理人
    String handler = "";
    // The handler is shown as "name number", or the one part present. When both are empty it
    // falls back to "-".
    if (HRStringUtils.isNotEmpty(handlerName) || HRStringUtils.isNotEmpty(handlerNumber)) {
      // Example: name "A" with number "100" gives "A 100", and name "A" with no number gives just
      // "A".
      handler = HRStringUtils.isEmpty(handlerNumber) ? handlerName
          : (HRStringUtils.isEmpty(handlerName) ? handlerNumber : handlerName + " " + handlerNumber);
    }

    // Only an empty result is replaced, so a handler made of spaces is shown as is.
    getModel().setValue("handler", HRStringUtils.isEmpty(handler) ? "-" : handler);

    // 办理时间
    if (HRStringUtils.isEmpty(handleTime)) {
      getModel().setValue("handletime", "-");
    } else {
      // The incoming text must match this pattern exactly, or parse throws and the catch below
      // runs.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      try {
        Date handleTimeDate = sdf.parse(handleTime);
        // Re-formats the parsed time with the display format of field revdealtime on entity
        // cadm_reviewbill, so the header matches that field.
        String handleTimeStr = HRInteDateTimeUtil.formatDate("cadm_reviewbill", "revdealtime",
            handleTimeDate);
        getModel().setValue("handletime", handleTimeStr);
      } catch (Exception ex) {
        // On failure the error is only logged and handletime keeps whatever value it already had.
        logger.error(ex);
      }
    }
  }

  /**
   * Hiding all three labels first ensures that at most one is visible; a null or unmatched
   * statusType leaves all three hidden. All three get the same text, so whichever label shows, it
   * shows statusName.
   */
  private void statusBtnControl(String statusName, String statusType) {
    // 所有按钮设置为不可见
    getView().setVisible(Boolean.FALSE, "underway", "completed", "invalid");
    if (StatusTypeEnum.INVALID.name().equals(statusType)) {
      getView().setVisible(Boolean.TRUE, "invalid");
    }
    if (StatusTypeEnum.UNDERWAY.name().equals(statusType)) {
      getView().setVisible(Boolean.TRUE, "underway");
    }
    if (StatusTypeEnum.COMPLETED.name().equals(statusType)) {
      getView().setVisible(Boolean.TRUE, "completed");
    }
    getModel().setValue("underway", statusName);
    getModel().setValue("completed", statusName);
    getModel().setValue("invalid", statusName);
  }
}
