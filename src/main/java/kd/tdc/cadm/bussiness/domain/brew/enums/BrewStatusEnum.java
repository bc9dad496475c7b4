/*
 * Brewing status codes with their display names, plus a lookup from code to name.
 */
package kd.tdc.cadm.bussiness.domain.brew.enums;

import java.util.Arrays;

/**
 * @description:酝酿状态：酝酿中、酝酿完成（撤销后回退至酝酿中）
 */
public enum BrewStatusEnum {
    BREWING("1", "酝酿中"),
    BREWOVER("2", "酝酿完成");

    private final String number;
    private final String name;

    BrewStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public static String getName(String number) {
        // Compares each constant's code with the argument. An unknown or null code gives null
        // rather than an exception.
        return Arrays.stream(values()).filter(status -> status.number.equals(number)).map(status -> status.name)
                .findFirst().orElse(null);
    }
}
