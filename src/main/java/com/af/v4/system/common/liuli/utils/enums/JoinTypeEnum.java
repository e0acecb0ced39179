/*
 * getValue gives the keyword text, here LEFT JOIN, which goes in front of a table-and-ON clause.
 */
package com.af.v4.system.common.liuli.utils.enums;

/**
 * JOIN类型，值为写在JOIN条件前的SQL关键字
 */
public enum JoinTypeEnum {
    LEFT_OUT_JOIN("LEFT JOIN");

    private final String value;

    JoinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
