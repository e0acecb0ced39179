package com.af.v4.system.common.datasource;

import com.af.v4.system.common.datasource.enums.DbType;

/**
 * 替身：af-v4 框架 datasource 模块的动态数据源，只给出当前数据源类型
 */
public class DynamicDataSource {

    /**
     * 当前数据源类型：取系统属性 datasource.dbType，未设置时为 mysql
     */
    public static DbType getDbType() {
        return DbType.valueOf(System.getProperty("datasource.dbType", DbType.mysql.name()));
    }
}
