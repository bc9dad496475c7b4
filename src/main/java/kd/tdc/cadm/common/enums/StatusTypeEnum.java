/*
 * Three bare constants with no code or label, so only name and ordinal tell them apart.
 */
package kd.tdc.cadm.common.enums;

/**
 * @description:单据状态类型（表头状态按钮：进行中、已完成、已失效）
 */
public enum StatusTypeEnum {
    UNDERWAY,
    COMPLETED,
    INVALID
}
