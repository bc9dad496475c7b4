package kd.tdc.cadm.bussiness;

import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;

/**
 * @description:业务服务工厂类，与表单服务工厂一样按类取得服务实例
 */
public class ServiceFactory extends FormServiceFactory {
}
