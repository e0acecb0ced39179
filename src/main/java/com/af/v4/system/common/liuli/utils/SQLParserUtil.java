/*
 * Builds list-query SQL from a JSON configuration holding a base query, count and summary SQL.
 * getQuerySQL drives the flow: appendWhereAndJoinCondition calls getConditionValue, which turns
 * each request parameter into a condition through appendConditionByType. It also registers the
 * column's table alias through putJoinCondition into the shared canJoinTableNameArray. The
 * collected joins are emitted only after every condition is built, then WHERE, ORDER BY and the
 * optional table-name suffix follow. The remaining public helpers cut, narrow or inspect SQL text,
 * or pick child-table items out of a form model.
 */
package com.af.v4.system.common.liuli.utils;

import cn.hutool.core.date.DateException;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Tuple;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.liuli.utils.enums.JoinTypeEnum;
import com.af.v4.system.common.liuli.utils.enums.QueryTypeEnum;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL查询语句的解析与构建工具
 *
 */
public class SQLParserUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLParserUtil.class);

    /**
     * A parameter equal to this value is treated as "no filter" and adds no condition.
     */
    private static final String DEFAULT_ALL_VALUE = "全部";
    /**
     * Compared case-insensitively for the comparison query types, where it turns the condition
     * into IS NULL whatever the configured operator.
     */
    private static final String DEFAULT_NULL_VALUE = "NULL";
    /**
     * Parameter key for the mobile combined search: its value is LIKE-matched against every equals
     * or like-type column, joined with OR inside one parenthesised group.
     */
    private static final String MOBILE_FIXED_QUERY_KEY = "$queryValue";


    /**
     * 得到单一表样式查询SQL
     *
     * @param queryParamsMap SQL相关信息JSON
     * @param params         参数
     * @param sortField      排序字段
     * @param sortOrder      排序顺序（descend为降序）
     * @return 查询SQL
     */
    public static JSONObject getSingleStyleQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        // The parts below are cut from the finished SQL by the first occurrence of each keyword,
        // so the outer query's SELECT, FROM and WHERE must be the first ones in the text.
        JSONObject querySqlMap = getQuerySQL(queryParamsMap, params, sortField, sortOrder);
        String querySql = querySqlMap.getString("querySql");
        String countSql = querySqlMap.getString("countSql");
        // 把查询项和数量查询项、表名、查询条件拆分出来
        JSONObject result = new JSONObject();
        result.put("items", extractSqlPart(querySql, "SELECT", "FROM"));
        result.put("tableName", extractSqlPart(querySql, "FROM", "WHERE"));
        // Everything after the first WHERE is kept, so for querySql this includes the ORDER BY
        // appended by appendOrderBy, while countCondition ends with the where text.
        result.put("condition", querySql.substring(querySql.indexOf("WHERE") + "WHERE".length()).trim());
        result.put("countItems", extractSqlPart(countSql, "SELECT", "FROM"));
        result.put("countTableName", extractSqlPart(countSql, "FROM", "WHERE"));
        result.put("countCondition", countSql.substring(countSql.indexOf("WHERE") + "WHERE".length()).trim());
        result.put("querySql", querySql);
        result.put("countSql", countSql);
        return result;
    }

    /**
     * 获取查询SQL
     *
     * @param queryParamsMap SQL相关信息JSON
     * @param params         参数
     * @param sortField      排序字段
     * @param sortOrder      排序顺序（descend为降序）
     * @return 查询SQL
     */
    public static JSONObject getQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        // The three builders are filled in place by the helpers below; querySql and countSql must
        // exist in the configuration, while a missing tableSummarySql starts as an empty string
        // and still receives joins and a WHERE.
        StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
        StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
        StringBuilder tableSummarySql = new StringBuilder(queryParamsMap.optString("tableSummarySql"));

        // 添加条件表达式
        appendWhereAndJoinCondition(querySql, countSql, tableSummarySql, queryParamsMap, params);

        // 排序（放在这里是因为需要等所有Join数据构建好后再做排序）
        appendOrderBy(querySql, queryParamsMap, sortField, sortOrder);

        // 表后缀分离
        queryParamsMap.optJSONArray("tabNameSuffix", new JSONArray()).forEach(item -> {
            JSONObject tabNameSuffix = (JSONObject) item;
            // Only the first space-separated word is the table name, so "t_order o" gives
            // "t_order".
            String tabName = tabNameSuffix.getString("tableName").split(" ")[0];
            String suffixModel = tabNameSuffix.getString("column");
            String suffixValue = params.optString(suffixModel, null);
            // The suffix is applied only when the table name occurs in querySql and the parameter
            // is present; replaceInStringBuilder then rewrites every occurrence of that text in
            // all three statements.
            if (querySql.indexOf(tabName) != -1 && suffixValue != null) {
                // Non-word characters are stripped, so value "a-1" with table "t_order" yields
                // "t_order_a1".
                suffixValue = suffixValue.replaceAll("\\W", "");
                String suffixTableName = tabName + "_" + suffixValue;
                replaceInStringBuilder(querySql, tabName, suffixTableName);
                replaceInStringBuilder(countSql, tabName, suffixTableName);
                replaceInStringBuilder(tableSummarySql, tabName, suffixTableName);
            }
        });

        JSONObject result = new JSONObject();
        result.put("querySql", querySql.toString());
        result.put("countSql", countSql.toString());
        result.put("tableSummarySql", tableSummarySql.toString());
        return result;
    }

    /**
     * 构建JOIN条件
     *
     * @param joinTableAlias       JOIN的表别名
     * @param mainTableName        主表的表别名
     * @param joinTableNameObject  JOIN表对象
     * @param canJoinTableNameArray JOIN对象集合
     * @param useJoinByCount       是否是统计Join
     */
    public static void putJoinCondition(String joinTableAlias, String mainTableName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray, Boolean useJoinByCount) {

        // JOIN表别名和主表相同时不需要JOIN
        // 还有一种情况就是JOIN表别名为$(注册表格)
        if (joinTableAlias.equals(mainTableName) || joinTableAlias.equals("$")) {
            return;
        }

        // JOIN表配置不存在，抛出异常
        if (!joinTableNameObject.has(joinTableAlias)) {
            throw new ServiceException("在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息", 400);
        }

        // An alias appears at most once in the array, because new entries are only added when this
        // lookup finds none.
        boolean isContains = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias) != null;

        // 集合中不包含这个表名，添加
        if (!isContains) {
            // Adding may recurse to add the table this join depends on first, so dependencies sit
            // earlier in the array and are emitted before the join that references them.
            addNewJoinCondition(canJoinTableNameArray, joinTableNameObject, joinTableAlias, mainTableName, useJoinByCount);
            return;
        }

        // 如果包含，那么直接更新相关数据
        updateJoinCondition(canJoinTableNameArray, joinTableNameObject, joinTableAlias, mainTableName, useJoinByCount);
    }

    /**
     * 添加新的JOIN条件
     *
     * @param canJoinTableNameArray 可连接的表名数组
     * @param joinTableNameObject JOIN表名对象
     * @param joinTableAlias JOIN表别名
     * @param mainTableName 主表别名
     * @param useJoinByCount 是否在统计SQL中使用join
     */
    private static void addNewJoinCondition(JSONArray canJoinTableNameArray, JSONObject joinTableNameObject, String joinTableAlias, String mainTableName, boolean useJoinByCount) {
        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        // Type "join" means the value is a bare join clause such as "orders o on o.uid = u.id";
        // any other type is copied verbatim, so it must carry its own join keyword.
        String joinType = joinObj.getString("type");
        String joinCondition = joinObj.getString("value");

        // 构造一个参数对象,包含是否使用join(计算总数)，join类型，表别名，连接条件等信息
        JSONObject params = new JSONObject();
        params.put("type", joinType);
        params.put("alias", joinTableAlias);
        params.put("useJoinByCount", useJoinByCount);

        // 处理默认的表JOIN情况
        if (joinType.equals("join")) {
            // 将连接条件转换为小写
            joinCondition = joinCondition.toLowerCase();

            // 获取应该连接的表别名
            String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, mainTableName, joinCondition);

            // 如果shouldJoinTableAlias不为null,则递归添加其依赖的JOIN表
            if (shouldJoinTableAlias != null) {
                // Recursion stops when the dependency is the main table (null is returned) or when
                // it is already in the array, in which case the update path runs instead.
                putJoinCondition(shouldJoinTableAlias, mainTableName, joinTableNameObject, canJoinTableNameArray, useJoinByCount);
            }

            // 强制走左关联
            params.put("value", JoinTypeEnum.LEFT_OUT_JOIN.getValue() + " " + joinCondition);
        } else {
            // The custom clause is stored as written; it is not lowercased and its dependencies
            // are not resolved.
            params.put("value", joinCondition);
        }

        // 将params添加到canJoinTableNameArray中
        canJoinTableNameArray.put(params);
    }

    /**
     * 更新JOIN条件
     *
     * @param canJoinTableNameArray 可连接的表名数组
     * @param joinTableNameObject   JOIN表名对象
     * @param joinTableAlias        JOIN表别名
     * @param mainTableName         主表别名
     * @param useJoinByCount        是否在统计SQL中使用join
     */
    private static void updateJoinCondition(JSONArray canJoinTableNameArray, JSONObject joinTableNameObject, String joinTableAlias, String mainTableName, boolean useJoinByCount) {
        // The caller has just found this alias, so the lookup cannot miss; the assert only runs
        // with assertions enabled.
        JSONObject params = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias);
        assert params != null;

        // 更新是否在统计SQL中JOIN
        params.put("useJoinByCount", useJoinByCount);

        // 不同步子表JOIN的关系
        if (!useJoinByCount) {
            // With the flag false, the tables this join depends on keep their own flags.
            return;
        }

        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        String joinType = joinObj.getString("type");

        // 只处理可以连接的JOIN语句
        if (!joinType.equals("join")) {
            return;
        }

        // 将连接条件转换为小写
        String joinCondition = joinObj.getString("value").toLowerCase();

        // 获取应该连接的表别名
        String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, mainTableName, joinCondition);

        // 不存在已经连接的表的情况下
        if (shouldJoinTableAlias == null) {
            return;
        }

        // 获取已经JOIN的表,同时更新已经JOIN的表为永远执行JOIN语句
        params = getCanJoinTableItem(canJoinTableNameArray, shouldJoinTableAlias);
        assert params != null;
        // The dependency must also be joined in the count and summary SQL, otherwise the count
        // query would reference an alias that is never joined.
        params.put("useJoinByCount", true);

        // 递归调用putJoinCondition方法
        putJoinCondition(shouldJoinTableAlias, mainTableName, joinTableNameObject, canJoinTableNameArray, true);
    }

    /**
     * Linear search by alias returning the first match or null; every entry must have an "alias"
     * key.
     */
    private static JSONObject getCanJoinTableItem(JSONArray canJoinTableNameArray, String alias) {
        for (Object itemObject : canJoinTableNameArray) {
            JSONObject item = (JSONObject) itemObject;
            if (item.getString("alias").equals(alias)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 获取需要Join的表的别名
     *
     * @param joinTableAlias  JOIN表别名
     * @param mainTableName   主表别名
     * @param joinCondition   Join语句条件
     * @return 如果能够获取到应该Join的表别名则返回表别名，否则返回null
     */
    private static String getShouldJoinTableAlias(String joinTableAlias, String mainTableName, String joinCondition) {
        // a.id = b.id 获取用来join的sql
        String onCondition = joinCondition.substring(joinCondition.indexOf(" on ") + 4);
        // 获取 . 的位置，提取第一个字符的别名
        int firstAliasIndex = onCondition.indexOf(".");
        // Trace for "orders o on o.uid = u.id" with join alias "o": onCondition is "o.uid = u.id",
        // firstAlias "o", conditionPart "uid = u.id", secondAlias "u", so "u" is returned unless
        // "u" is the main table. Only the first equality is examined, and " on ", a dot and an "="
        // before the second dot must be present.
        String firstAlias = onCondition.substring(0, firstAliasIndex);
        // 第一个别名之后的部分，如“id = b.id”
        String conditionPart = onCondition.substring(firstAliasIndex + 1);
        // 截取 = 与 . 之间的内容，即第二个表别名
        String secondAlias = conditionPart.substring(conditionPart.indexOf("=") + 1, conditionPart.indexOf(".")).trim();
        // 如果任意一个别名等于主表别名，则返回null。
        if (firstAlias.equals(mainTableName) || secondAlias.equals(mainTableName)) {
            // A join that references the main table needs no other table joined before it.
            return null;
        }
        // 判断第一个字符串是否等于joinTableAlias。如果是，则返回第二个字符串，否则返回第一个字符串。
        return firstAlias.equals(joinTableAlias) ? secondAlias : firstAlias;
    }


    /**
     * 根据不同查询类型构建SQL查询条件
     *
     * @param condition   查询条件字符串构建器
     * @param queryParams 包含查询相关参数的JSON对象
     * @param key         字段的key模型名
     * @param realKey     字段的真实名称("表编码".字段名的形式)
     * @param value       执行查询时的参数值
     * @param dbType      数据库类型
     * @param mobileQueryIndex 移动端混合查询字段顺序索引
     * @param mobileQueryLength    移动端混合查询字段总长度
     */
    private static void appendConditionByType(StringBuilder condition, JSONObject queryParams, String key, String realKey, String value, DbType dbType, int mobileQueryIndex, int mobileQueryLength) {
        // Every column entry must carry queryType, even for the mobile key, because getString
        // throws when it is missing.
        String queryTypeStr = queryParams.getString("queryType");

        if (!QueryTypeEnum.is(queryTypeStr) && !key.equals(MOBILE_FIXED_QUERY_KEY)) {
            throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在：" + queryTypeStr, 400);
        }

        // 获取查询类型
        QueryTypeEnum queryType;
        if (key.equals(MOBILE_FIXED_QUERY_KEY)) {
            // The mobile search always uses an inner LIKE, ignoring the column's configured type.
            queryType = QueryTypeEnum.INNER_LIKE;
        } else {
            queryType = QueryTypeEnum.toType(queryTypeStr);
        }

        switch (queryType) {
            // mark is the enum's operator text; the value is always written as a quoted literal,
            // so "5" becomes "AND t.age <mark> '5'".
            case EQUALS, NO_EQUALS, LESS_THAN, LESS_THAN_EQUALS, GREATER_THAN, GREATER_THAN_EQUALS:
                String mark = queryType.getValue();
                // 如果值为NULL，用IS NULL条件
                if (DEFAULT_NULL_VALUE.equalsIgnoreCase(value)) {
                    condition.append("\n\tAND ").append(realKey).append(" IS NULL");
                } else {
                    condition.append("\n\tAND ").append(realKey).append(" ").append(mark).append(" '").append(value).append("'");
                }
                break;
            case INNER_LIKE:
                if (key.equals(MOBILE_FIXED_QUERY_KEY)) {
                    // With three columns, index 0 writes "AND (a LIKE '%v%'", index 1 writes "OR b
                    // ...", and index 2 writes "OR c ...)" and closes the group; with one column
                    // both happen in the same call.
                    if (mobileQueryIndex == 0) {
                        condition.append("\n\tAND (").append(realKey).append(" LIKE '%").append(value).append("%'");
                    } else {
                        condition.append("\n\tOR ").append(realKey).append(" LIKE '%").append(value).append("%'");
                    }
                    if (mobileQueryIndex == mobileQueryLength - 1) {
                        condition.append(")");
                    }
                } else {
                    condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(value).append("%'");
                }
                break;
            case LEFT_LIKE:
                condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(value).append("'");
                break;
            case RIGHT_LIKE:
                condition.append("\n\tAND ").append(realKey).append(" LIKE '").append(value).append("%'");
                break;
            case IN:
                // 如果数组类型,则参数使用数组toString形式
                if (value.startsWith("[") && value.endsWith("]")) {
                    // Either a JSON array text or a comma-separated list is turned into a
                    // JSONArray and passed to CommonTools.union, whose result is then split on
                    // commas below.
                    value = CommonTools.union(JsonTools.parseArray(value));
                } else {
                    value = CommonTools.union(new JSONArray(value.split(",")));
                }
                String[] values = value.split(",");
                int length = values.length;
                // For 2500 values the loop runs at i = 0, 1000 and 2000, giving three IN lists of
                // 1000, 1000 and 500 items joined by OR inside one pair of parentheses.
                if (length > 1000) {
                    // 超过1000个值时拆分为多个IN并用OR连接
                    condition.append("\n\tAND (");
                    for (int i = 0; i < length; i += 1000) {
                        if (i > 0) {
                            condition.append("\n\tOR ");
                        }
                        String subCondition = String.join(", ", Arrays.copyOfRange(values, i, Math.min(i + 1000, length)));
                        condition.append(realKey).append(" IN (").append(subCondition).append(")");
                    }
                    condition.append("\n\t)");
                } else {
                    condition.append("\n\tAND ").append(realKey).append(" IN (").append(value).append(")");
                }
                break;
            case NOT_IN:
                // 如果数组类型,则参数使用数组toString形式
                if (value.startsWith("[") && value.endsWith("]")) {
                    value = CommonTools.union(JsonTools.parseArray(value));
                } else {
                    value = CommonTools.union(new JSONArray(value.split(",")));
                }
                // Unlike IN, NOT IN is written as a single list whatever its length.
                condition.append("\n\tAND ").append(realKey).append(" NOT IN (").append(value).append(")");
                break;
            case BETWEEN:
                // The value must be JSON array text with at least two elements; an empty string at
                // either position marks an open end.
                JSONArray array = new JSONArray(value);
                String beginValue = array.get(0).toString();
                String endValue = array.get(1).toString();
                // 判断如果是时间类型，走时间区间查询
                // 判断数组的开始和结束值是否都非空
                if (!beginValue.isEmpty() && !endValue.isEmpty()) {
                    try {
                        // 解析开始和结束值为Date类型 (这里只是为了判断是否为日期)
                        beginValue = DateUtil.parse(beginValue).toString();
                        endValue = DateUtil.parse(endValue).toString();
                        // 判断数据库类型是否为Oracle
                        if (DbType.oracle == dbType) {
                            // 处理Date类型
                            if (beginValue.length() <= 10) {
                                beginValue = "TO_DATE('" + beginValue + "', 'yyyy-MM-dd')";
                                endValue = "TO_DATE('" + endValue + "', 'yyyy-MM-dd')";
                            } else {
                                // 处理Datetime类型
                                beginValue = "TO_DATE('" + beginValue + "', 'yyyy-MM-dd HH24:mi:ss')";
                                endValue = "TO_DATE('" + endValue + "', 'yyyy-MM-dd HH24:mi:ss')";
                            }
                        } else {
                            // 其他数据库使用带单引号的字符串形式
                            beginValue = "'" + beginValue + "'";
                            endValue = "'" + endValue + "'";
                        }
                    } catch (DateException e) {
                        // 非时间直接使用原值（原类型为String）
                        beginValue = "'" + beginValue + "'";
                        endValue = "'" + endValue + "'";
                    }
                    condition.append("\n\tAND ").append(realKey).append(" BETWEEN ").append(beginValue).append(" AND ").append(endValue);
                } else if (!beginValue.isEmpty()) {
                    // 如果开始值非空，结束值为空
                    condition.append("\n\tAND ").append(realKey).append(" >= '").append(beginValue).append("'");
                } else if (!endValue.isEmpty()) {
                    // 如果开始值为空，结束值非空
                    condition.append("\n\tAND ").append(realKey).append(" <= '").append(endValue).append("'");
                }
                break;
            default:
                // Reached by enum constants that have no case above.
                throw new ServiceException("不支持的查询类型：" + queryType.getValue(), 400);

        }

    }

    /**
     * 根据不同查询类型构建SQL查询条件
     *
     * @param condition   查询条件字符串构建器
     * @param queryParams 包含查询相关参数的JSON对象
     * @param key         字段的key模型名
     * @param realKey     字段的真实名称
     * @param value       执行查询时的参数值
     * @param dbType      数据库类型
     */
    private static void appendConditionByType(StringBuilder condition, JSONObject queryParams, String key, String realKey, String value, DbType dbType) {
        // Passes index 0 and length 0, which is only meaningful for non-mobile keys, since the
        // closing parenthesis is written only when the index equals length minus one.
        appendConditionByType(condition, queryParams, key, realKey, value, dbType, 0, 0);
    }

    /**
     * 添加查询条件和JOIN表达式
     *
     * @param querySql      查询SQL构建器
     * @param countSql      统计SQL构建器
     * @param tableSummarySql 统计合计SQL构建器
     * @param queryParamsMap 查询参数
     * @param params        参数
     */
    private static void appendWhereAndJoinCondition(StringBuilder querySql, StringBuilder countSql, StringBuilder tableSummarySql, JSONObject queryParamsMap, JSONObject params) {
        // The configuration must provide joinTableNameObject, canJoinTableNameArray,
        // tableAliasName, condition and selectColumn; the array is filled in place, so entries
        // added here stay in queryParamsMap after the call.
        JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
        JSONArray canJoinTableNameArray = queryParamsMap.getJSONArray("canJoinTableNameArray");
        String tableAliasName = queryParamsMap.getString("tableAliasName");
        String conditionStr = queryParamsMap.getString("condition");

        // The presence of queryBeforeAggSql only suppresses the warning logged for unknown
        // parameter keys.
        boolean skipCheck = queryParamsMap.has("queryBeforeAggSql");

        String whereConditionStr = getConditionValue(queryParamsMap.getJSONObject("selectColumn"), params, tableAliasName, joinTableNameObject, canJoinTableNameArray, conditionStr, skipCheck);

        // 拼接JOIN条件，统计用的JOIN同时拼接到统计SQL中
        canJoinTableNameArray.forEach(item -> {
            JSONObject joinObject = (JSONObject) item;
            String condition = joinObject.getString("value");
            querySql.append("\n\t").append(condition);
            if (joinObject.getBoolean("useJoinByCount")) {
                countSql.append("\n\t").append(condition);
                tableSummarySql.append("\n\t").append(condition);
            }
        });

        // Every generated condition starts with "\n\tAND", so the configured base condition placed
        // after WHERE must be a complete predicate such as "1=1".
        querySql.append("\nWHERE ").append(whereConditionStr);
        countSql.append("\nWHERE ").append(whereConditionStr);
        tableSummarySql.append("\nWHERE ").append(whereConditionStr);
    }

    /**
     * 添加排序
     *
     * @param querySql      查询SQL构建器
     * @param queryParamsMap 查询参数
     * @param sortField     排序字段
     * @param sortOrder     排序方式：descend为降序，其他为升序
     */
    private static void appendOrderBy(StringBuilder querySql, JSONObject queryParamsMap, String sortField, String sortOrder) {
        String orderBy;

        // 由于排序在JOIN后面拼接，所以放到这里进行处理
        if (sortField == null) {
            // Without a sort field, the configured orderBy text is used verbatim and must be
            // present.
            orderBy = queryParamsMap.getString("orderBy");
        } else {
            // sortField must be a selectColumn key; no join is registered here, so the column's
            // table must already be part of the query.
            JSONObject queryParams = queryParamsMap.getJSONObject("selectColumn").getJSONObject(sortField);
            Tuple tuple = getRealKeyAndTableAlias(queryParams, sortField);
            String realKey = tuple.get(0);
            // "descend" gives "o.name DESC"; any other value, or null, gives plain "o.name".
            orderBy = Optional.ofNullable(sortOrder)
                              .filter("descend"::equals)
                              .map(o -> realKey + " DESC") // 降序
                              .orElse(realKey); // 默认排序方式升序
        }
        querySql.append("\nORDER BY ").append(orderBy);
    }

    /**
     * 获取查询条件，返回拼接后的查询SQL。
     *
     * @param queryMap         查询列信息的JSONObject对象
     * @param params             查询条件的JSONObject对象
     * @param tableAliasName     主表名称的字符串
     * @param joinTableNameObject Join表名对象的JSONObject对象
     * @param canJoinTableNameArray 可以被JOIN的表名数组的JSONArray对象
     * @param conditionStr         查询SQL的条件表达式的字符串
     *
     * @return 拼接后的查询SQL的条件表达式的字符串
     */
    public static String getConditionValue(JSONObject queryMap, JSONObject params, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray, String conditionStr) {
        // The public variant always logs unknown parameter keys.
        return getConditionValue(queryMap, params, tableAliasName, joinTableNameObject, canJoinTableNameArray, conditionStr, false);
    }

    private static String getConditionValue(JSONObject selectColumn, JSONObject params, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray, String conditionStr, boolean skipCheck) {
        // The current data source type only matters for BETWEEN dates on Oracle.
        DbType dbType = DynamicDataSource.getDbType();

        StringBuilder condition = new StringBuilder(conditionStr);
        // Conditions are appended in the iteration order of the parameter keys, which org.json
        // does not guarantee.
        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // 值中的单引号写为两个单引号，防止拼接进SQL后提前结束字符串
            String value = String.valueOf(params.get(key)).replace("'", "''");
            // 判断是否存在{}值，如果是则直接替换这里的内容
            if (conditionStr.contains("{" + key + "}")) {
                // Placeholders are looked up in the original conditionStr and substituted even
                // when the value is empty; for example "t.org = '{orgId}'" with orgId 5 becomes
                // "t.org = '5'", and that key adds no other condition.
                replaceInStringBuilder(condition, "{" + key + "}", value);
                continue;
            }
            // 删除值为空的字段和值为“全部”的字段
            if (value.isEmpty() || DEFAULT_ALL_VALUE.equals(value)) {
                continue;
            }
            // 检查表单模型是否存在，不存在时不会添加到查询条件中
            if (!selectColumn.has(key) && !key.equals(MOBILE_FIXED_QUERY_KEY)) {
                if (!skipCheck) {
                    LOGGER.warn("表单字段[{}]无法生成查询条件，因为没有配置这个字段的相关信息", key);
                }
                continue;
            }
            // 是否检索移动端混合字段，如果是则使用字段循环添加
            if (key.equals(MOBILE_FIXED_QUERY_KEY)) {
                // toMap turns each column entry into a Map, and every entry needs a queryType or
                // toString fails; only equals and like-type columns take part, in the map's value
                // order.
                List<Object> queryList = selectColumn.toMap()
                    .values()
                    .stream()
                    .filter(item -> {
                        Map<String, Object> queryParams = (Map<String, Object>) item;
                        QueryTypeEnum queryTypeEnum = QueryTypeEnum.toType(queryParams.get("queryType").toString());
                        return queryTypeEnum == QueryTypeEnum.EQUALS
                            || queryTypeEnum == QueryTypeEnum.LEFT_LIKE
                            || queryTypeEnum == QueryTypeEnum.RIGHT_LIKE
                            || queryTypeEnum == QueryTypeEnum.INNER_LIKE;
                    })
                    .toList();
                int index = 0;
                int length = queryList.size();
                for (Object item : queryList) {
                    // The column's own key serves both for locating the real column and as its
                    // source, because the mobile key itself names no column.
                    JSONObject queryParams = new JSONObject((Map<?, ?>) item);
                    Tuple tuple = getRealKeyAndTableAlias(queryParams, queryParams.getString("key"));
                    appendConditionByType(condition, queryParams, key, tuple.get(0), value, dbType, index, length);
                    // Each matched column's table is joined in the count and summary SQL as well,
                    // so the same filter works there.
                    putJoinCondition(tuple.get(1), tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
                    index++;
                }
            } else {
                JSONObject queryParams = selectColumn.getJSONObject(key);
                Tuple tuple = getRealKeyAndTableAlias(queryParams, key);
                appendConditionByType(condition, queryParams, key, tuple.get(0), value, dbType);
                // Joins needed by filters always go into the count SQL too, so the count matches
                // the filtered query.
                putJoinCondition(tuple.get(1), tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
            }
        }
        return condition.toString();
    }

    /**
     * 从查询参数对象中获取表别名和真实KEY
     *
     * @param queryParams 查询参数对象
     * @param key           查询的KEY
     * @return 表别名和真实KEY的数组
     */
    private static Tuple getRealKeyAndTableAlias(JSONObject queryParams, String key) {
        // 没有.或以$_开头时，把第一个_替换为.
        if (key.indexOf('.') == -1 || key.startsWith("$_")) {
            // "o_name" becomes "o.name" and "$_name" becomes "$.name"; keys that already contain a
            // dot and do not start with "$_" are left unchanged.
            key = key.replaceFirst("_", ".");
        }
        // 注册表格别名处理
        String realKey = queryParams.getString("key");
        // 拿到表名称别名
        String tableAlias = realKey.substring(0, realKey.indexOf('.'));
        // 如果是注册表格的情况下
        if (tableAlias.equals("$")) {
            // 因为rename模式为(realName as newName)的原因
            String[] splitKeyArray = key.split(" ");
            // 获取真实名字（字段名）
            realKey = splitKeyArray[0].substring(2);
        }
        // The result is (realKey, tableAlias). For a registered table with key "$_amount as total"
        // and a configured key of "$.amount", realKey becomes "amount" and the alias "$", which
        // putJoinCondition then ignores.
        return new Tuple(realKey, tableAlias);
    }

    /**
     * 提取sql中某一段的内容
     * <p>
     * 实例：
     * SELECT aaa
     * FROM bbb
     * WHERE ccc
     * 提取SELECT和FROM之间的内容
     *
     * @param sql          被提取的内容
     * @param startKeyword 分割点1
     * @param endKeyword   分割点2
     * @return 内容
     */
    private static String extractSqlPart(String sql, String startKeyword, String endKeyword) {
        // The search is case-sensitive and uses the first occurrences; "SELECT a, b\nFROM t\nWHERE
        // x" with SELECT and FROM gives "a, b", and an end keyword missing after the start makes
        // substring throw.
        int startIndex = sql.indexOf(startKeyword) + startKeyword.length();
        int endIndex = sql.indexOf(endKeyword, startIndex);
        return sql.substring(startIndex, endIndex).trim();
    }

    /**
     * replace SQL
     * SELECT
     * fields.{item} AS itemName
     * FROM
     * aaa
     * Where
     * bbb
     *
     * @param fields 需要保留的查询字段别名
     * @param sql    被解析的SQL
     * @return 替换好后的SQL
     */
    public static String replaceQueryItem(JSONArray fields, String sql) {
        String originalField = extractSqlPart(sql, "SELECT", "FROM").trim();
        // 检查原始查询字段
        if (originalField.isEmpty()) {
            LOGGER.warn("发现指定查询字段，但是获取原始sql查询字段错误，返回原SQL");
            return sql;
        }

        // The output follows the order of fields, and names with no matching alias are dropped.
        List<String> targetFields = fields.toList().stream().map(Object::toString).toList();

        // 目的是将所有的alias作为key，获得对应的原始查询字符串
        Map<String, String> aliasToFieldMap = Arrays.stream(originalField.split(",\n"))
            .map(String::trim)
            .collect(Collectors.toMap(
                    item -> {
                        // The alias is the last space-separated token with double quotes removed,
                        // so 'o.name AS "userName"' maps to userName, while a column without an
                        // alias is keyed by its full text. Items are split on ",\n", so each
                        // selected column must sit on its own line, and duplicate aliases keep the
                        // first item.
                        String[] parts = item.split(" ");
                        return parts[parts.length - 1].replace("\"", "");
                    },
                    item -> item,
                    (a, b) -> a
            ));

        // 筛选出targetFields中存在于aliasToFieldMap的项
        List<String> filteredFields = targetFields.stream()
                .filter(aliasToFieldMap::containsKey)
                .map(aliasToFieldMap::get)
                .toList();

        // 检查过滤是否成功
        if (filteredFields.isEmpty()) {
            LOGGER.warn("发现指定查询字段，但是未在原始sql筛选出字段，返回原SQL");
            return sql;
        }

        String newField = String.join(",\n ", filteredFields);

        // 替换SQL中的字段
        return sql.replace(originalField, newField);
    }

    // 工具方法：在StringBuilder中替换所有出现的子串
    private static void replaceInStringBuilder(StringBuilder sb, String oldStr, String newStr) {
        // Each search resumes after the inserted text, so a replacement that contains the searched
        // text, like "t_order" becoming "t_order_a1", is not matched again.
        int index = sb.indexOf(oldStr);
        while (index != -1) {
            sb.replace(index, index + oldStr.length(), newStr);
            index = sb.indexOf(oldStr, index + newStr.length());
        }
    }

    /**
     * 查找SQL中最深层的表名（尤其是在FROM子查询中）
     *
     * @param sql SQL语句
     * @return 最深层表名
     */
    public static String findDeepestTableName(String sql) {
        // 正则表达式来匹配类似"SELECT * FROM demo"的SQL语句中的表名
        Pattern fromPattern = Pattern.compile("FROM\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
        // find skips a FROM that is followed by "(", so "SELECT * FROM (SELECT x FROM t)" yields
        // "t"; the first FROM directly followed by a word wins, and null is returned when there is
        // none.
        Matcher fromMatcher = fromPattern.matcher(sql);

        String result = null;

        if (fromMatcher.find()) {
            result = fromMatcher.group(1);
        }

        // 返回结果
        return result;
    }

    /**
     * 从表单模型中获取所有的子表组件，返回子表类型的集合。
     *
     * @param formJson 表单模型对象
     * @param formData 表单数据填写的json
     * @return 子表类型的集合
     */
    public static List<JSONObject> getChildTableItems(JSONArray formJson, JSONObject formData) {
        // Every form item must have a "type" key, because getString throws when it is missing.
        List<JSONObject> childTableFormItems = new ArrayList<>(1);
        // 获取子表组件form并将其添加到List中
        formJson.forEach(item -> {
            JSONObject formItem = (JSONObject) item;
            if (formItem.getString("type").equals("childTable")) {
                childTableFormItems.add(formItem);
            }
        });
        // 如果表单模型中不存在子表，返回空List
        if (childTableFormItems.isEmpty()) {
            return childTableFormItems;
        }
        // 否则，只保留表单数据中存在对应模型名的子表组件
        return childTableFormItems.stream().filter(item -> {
            String model = item.getString("model");
            return formData.has(model);
        }).toList();
    }

}
