// Stand-in for the HR base layer's base-data list plug-in base.
package kd.hr.hbp.formplugin.web;

public class HRDataBaseList extends HRCoreBaseList {
}
