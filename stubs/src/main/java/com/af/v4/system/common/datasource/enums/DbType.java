package com.af.v4.system.common.datasource.enums;

/**
 * 替身：af-v4 框架 datasource 模块的数据库类型
 */
public enum DbType {
    mysql,
    oracle
}
