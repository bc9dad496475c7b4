/*
 * Serializable value object for one candidate-to-brewing-post match result. It holds the ids of
 * the brewing bill, candidate employee and positions, the result and match-item codes, localized
 * texts for the person and the post requirement, and a position type. MatchCode defines the two
 * result codes. Instances carry no logic beyond their accessors.
 */
package kd.tdc.cadm.bussiness.domain.brew.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * @description:候选人与酝酿岗位的一项匹配结果
 */
public class BrewMatchBo implements Serializable {
    /**
     * Fixed at 1, so serialized copies of the object stay readable after fields change.
     */
    private static final long serialVersionUID = 1L;
    private Long brewBillId;
    private Long candEmployeeId;
    private Long personPositionId;
    private Long matchPositionId;
    private String matchResult;
    private String matchItemNumber;
    private LocaleString personInfo;
    private LocaleString positionReq;
    private String positionType;

    /**
     * 匹配结果编码：适配、不适配
     */
    public enum MatchCode {
        /**
         * "10" is the fit code and "20" the unfit code. getMatchCode returns these strings.
         */
        FIT("10"),
        UNFIT("20");

        private final String matchCode;

        MatchCode(String matchCode) {
            this.matchCode = matchCode;
        }

        public String getMatchCode() {
            return matchCode;
        }
    }

    public void setBrewBillId(Long brewBillId) {
        this.brewBillId = brewBillId;
    }

    public Long getCandEmployeeId() {
        return candEmployeeId;
    }

    public void setCandEmployeeId(Long candEmployeeId) {
        this.candEmployeeId = candEmployeeId;
    }

    public Long getPersonPositionId() {
        return personPositionId;
    }

    public void setPersonPositionId(Long personPositionId) {
        this.personPositionId = personPositionId;
    }

    public Long getMatchPositionId() {
        return matchPositionId;
    }

    public void setMatchPositionId(Long matchPositionId) {
        this.matchPositionId = matchPositionId;
    }

    public String getMatchResult() {
        return matchResult;
    }

    public void setMatchResult(String matchResult) {
        this.matchResult = matchResult;
    }

    public String getMatchItemNumber() {
        return matchItemNumber;
    }

    public void setMatchItemNumber(String matchItemNumber) {
        this.matchItemNumber = matchItemNumber;
    }

    public LocaleString getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(LocaleString personInfo) {
        this.personInfo = personInfo;
    }

    public LocaleString getPositionReq() {
        return positionReq;
    }

    public void setPositionReq(LocaleString positionReq) {
        this.positionReq = positionReq;
    }

    public void setPositionType(String positionType) {
        this.positionType = positionType;
    }
}
