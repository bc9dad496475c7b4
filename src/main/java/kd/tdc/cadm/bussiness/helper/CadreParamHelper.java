/*
 * Reads the cadm application parameter opencadm. Only a value equal to Boolean.TRUE counts, so
 * null or any other value gives false.
 */
package kd.tdc.cadm.bussiness.helper;

import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @description:干部任免应用参数
 */
public class CadreParamHelper {

    /**
     * 是否开启任期管理（应用参数 opencadm）
     */
    public boolean getOpenCadm() {
        return Boolean.TRUE.equals(ExternalService.getSystemParam("cadm", "opencadm"));
    }
}
