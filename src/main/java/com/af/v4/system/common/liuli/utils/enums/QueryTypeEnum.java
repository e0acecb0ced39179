/*
 * Maps the queryType strings found in query configs to constants. toType does a linear, exact
 * match over values(), and is reduces that to a yes/no.
 */
package com.af.v4.system.common.liuli.utils.enums;

/**
 * 查询类型，值为查询配置中queryType的内容（比较类型同时是SQL运算符）
 */
public enum QueryTypeEnum {
    EQUALS("="),
    NO_EQUALS("!="),
    LESS_THAN("<"),
    LESS_THAN_EQUALS("<="),
    GREATER_THAN(">"),
    GREATER_THAN_EQUALS(">="),
    INNER_LIKE("like"),
    LEFT_LIKE("leftLike"),
    RIGHT_LIKE("rightLike"),
    IN("in"),
    NOT_IN("notIn"),
    BETWEEN("between");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否为支持的查询类型
     */
    public static boolean is(String value) {
        return toType(value) != null;
    }

    /**
     * 根据值获取查询类型，不存在时返回null
     */
    public static QueryTypeEnum toType(String value) {
        // Matching is case-sensitive: "LIKE" or "notin" give null. A null argument also gives
        // null, because equals(null) is false.
        for (QueryTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
