// Stand-in for the HR base layer's bill edit plug-in base.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HRCoreBaseBillEdit extends AbstractFormPlugin implements ItemClickListener {
}
