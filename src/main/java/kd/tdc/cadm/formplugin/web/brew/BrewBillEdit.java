package kd.tdc.cadm.formplugin.web.brew;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.BrewBillCandidateFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBillPositionPersonFormService;

/**
 * 酝酿动议单-表单：候选人卡片与岗位可选干部列表
 */
public class BrewBillEdit extends HRCoreBaseBillEdit {
    private static final BrewBillCandidateFormService candidateFormService =
            ServiceFactory.getService(BrewBillCandidateFormService.class);
    private static final BrewBillPositionPersonFormService positionPersonFormService =
            ServiceFactory.getService(BrewBillPositionPersonFormService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("addcandidate", "prepage", "nextpage");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        candidateFormService.loadCandidateCardEntry(this);
        positionPersonFormService.loadPositionPersonCardEntry(this, 1);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        int currentPage = this.getModel().getDataEntity().getInt("currentpage");
        if ("addcandidate".equals(key)) {
            candidateFormService.showSelectCandidateF7(this);
        } else if ("prepage".equals(key)) {
            positionPersonFormService.loadPositionPersonCardEntry(this, currentPage - 1);
        } else if ("nextpage".equals(key)) {
            positionPersonFormService.loadPositionPersonCardEntry(this, currentPage + 1);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("addcandf7".equals(key)) {
            candidateFormService.candidateF7Changed(this);
        } else if ("isbrewpass".equals(key)) {
            candidateFormService.calculateCandidateEntryData(this);
        } else if (Arrays.asList("positiontype", "brewposition", "brewjob", "brewstandardposition").contains(key)) {
            positionPersonFormService.loadPositionPersonCardEntry(this, 1);
        }
    }
}
