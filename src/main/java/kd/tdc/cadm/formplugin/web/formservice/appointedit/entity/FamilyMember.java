/*
 * Holds one family-member row as three independent string fields with plain getters and setters
 * and no validation. Person keeps a list of these.
 */
package kd.tdc.cadm.formplugin.web.formservice.appointedit.entity;

/**
 * @description:任免审批表家庭成员，每个取值方法对应一个同名元素
 */
public class FamilyMember {
    /**
     * Each of the three fields is null until its setter is called.
     */
    private String chengWei;
    private String xingMing;
    private String gongZuoDanWeiJiZhiWu;

    public String getChengWei() {
        return chengWei;
    }

    public void setChengWei(String chengWei) {
        this.chengWei = chengWei;
    }

    public String getXingMing() {
        return xingMing;
    }

    public void setXingMing(String xingMing) {
        this.xingMing = xingMing;
    }

    public String getGongZuoDanWeiJiZhiWu() {
        return gongZuoDanWeiJiZhiWu;
    }

    public void setGongZuoDanWeiJiZhiWu(String gongZuoDanWeiJiZhiWu) {
        this.gongZuoDanWeiJiZhiWu = gongZuoDanWeiJiZhiWu;
    }
}
