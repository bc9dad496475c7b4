// Stand-in for the HR base layer's bill list plug-in base.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillList extends HRCoreBaseList {
}
