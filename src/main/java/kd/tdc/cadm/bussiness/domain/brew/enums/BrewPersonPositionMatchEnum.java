/*
 * Person-post match items, each with a code string and a Chinese display name.
 */
package kd.tdc.cadm.bussiness.domain.brew.enums;

/**
 * @description:人岗匹配项，编码即匹配结果的 matchitemnumber，顺序即匹配详情的行序
 */
public enum BrewPersonPositionMatchEnum {
    /**
     * Codes run "1" to "6" in declaration order, matching the row order the class comment relies
     * on.
     */
    DIPLOMA("1", "学历"),
    AGE("2", "年龄"),
    KNOWLEDGE("3", "知识"),
    SKILL("4", "技能"),
    ABILITY("5", "能力"),
    EXPERIENCE("6", "经验");

    private final String number;
    private final String name;

    BrewPersonPositionMatchEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
