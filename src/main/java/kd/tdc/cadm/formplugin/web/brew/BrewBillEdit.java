/*
 * Edit plugin for the brew motion bill that keeps two card lists in step with the model: candidate
 * cards and a paged list of cadres for the chosen position. Loading, button clicks and field
 * changes are all handed to two shared form services, and the page number is read from the
 * currentpage field. On save, each candidate card is written back into an entryentity row.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.BrewBillCandidateFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBillPositionPersonFormService;

/**
 * 酝酿动议单-表单：候选人卡片与岗位可选干部列表
 */
public class BrewBillEdit extends HRCoreBaseBillEdit {
    /**
     * Both services are static, so one instance is shared by every open form; each call passes
     * this plugin in to reach the view and the model.
     */
    private static final BrewBillCandidateFormService candidateFormService =
            ServiceFactory.getService(BrewBillCandidateFormService.class);
    private static final BrewBillPositionPersonFormService positionPersonFormService =
            ServiceFactory.getService(BrewBillPositionPersonFormService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the keys tested in click().
        this.addClickListeners("addcandidate", "prepage", "nextpage");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        candidateFormService.loadCandidateCardEntry(this);
        // The position cadre list always starts on page 1 after binding.
        positionPersonFormService.loadPositionPersonCardEntry(this, 1);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Read before branching, so paging moves one step from the stored page: from page 3,
        // prepage asks for 2 and nextpage asks for 4. No bound is checked here.
        int currentPage = this.getModel().getDataEntity().getInt("currentpage");
        if ("addcandidate".equals(key)) {
            candidateFormService.showSelectCandidateF7(this);
        } else if ("prepage".equals(key)) {
            positionPersonFormService.loadPositionPersonCardEntry(this, currentPage - 1);
        } else if ("nextpage".equals(key)) {
            positionPersonFormService.loadPositionPersonCardEntry(this, currentPage + 1);
        }
    }

    /**
     * 保存前，候选人卡片按人员写回候选人分录：人员、候选员工、任职经历、酝酿结论与酝酿意见
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only save copies cards into rows; every other operation passes through unchanged.
        if (!"save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject card : this.getModel().getEntryEntity("candidateentry")) {
            // Matches a row by person id and reuses the first match, or else appends a new row, so
            // saving again does not add the same person twice. Rows whose person has no card are
            // left as they are.
            DynamicObject row = entryEntity.stream().filter(entry -> entry.getLong("person_id") == card.getLong("candcardperson_id"))
                    .findFirst().orElseGet(entryEntity::addNew);
            row.set("person", card.getDynamicObject("candcardperson"));
            row.set("candidate", card.getDynamicObject("candcardemployee"));
            row.set("depemp", card.getDynamicObject("candcarddepemp"));
            row.set("brewconclusion", card.get("isbrewpass"));
            row.set("brewcomment", card.get("candbrewcomment"));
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
