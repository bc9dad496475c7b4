/*
 * Bill plugin that connects the filepreview and filedownload controls to the shared issue form
 * service, passing the current model and view so the service acts on the open bill. The two key
 * checks are independent ifs, and clicks on other keys are left to the superclass.
 */
package kd.tdc.cadm.formplugin.web.issue;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.IssueFormService;

/**
 * 干部任免-签发单-单据插件：预览、下载任命通知文件
 */
public class IssueBillEdit extends HRCoreBaseBillEdit {
    private static final IssueFormService ISSUE_FORM_SERVICE = ServiceFactory.getService(IssueFormService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("filepreview", "filedownload");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("filepreview".equals(key)) {
            ISSUE_FORM_SERVICE.previewIssueFile(getModel(), getView());
        }
        if ("filedownload".equals(key)) {
            ISSUE_FORM_SERVICE.downloadIssueFile(getModel(), getView());
        }
    }
}
