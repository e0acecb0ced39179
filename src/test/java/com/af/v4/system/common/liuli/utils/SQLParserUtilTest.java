/*
 * Exercises SQLParserUtil, which turns a JSON query config plus request parameters into SELECT,
 * COUNT and SUM statements. Placeholders in the base condition are filled from the parameters, and
 * each parameter that matches a selectColumn entry becomes an AND clause according to its
 * queryType. Join clauses from joinTableNameObject are added for the aliases those clauses use.
 * Many cases build a one-column selectColumn and call getConditionValue against a "1=1" base, so
 * the expected text is a single appended clause. Date output follows the datasource.dbType system
 * property, which is set and cleared around its one use.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.exception.ServiceException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SQLParserUtilTest {

    /**
     * The expected joins write "on" in lowercase although the config says "ON", and each join
     * starts with newline, tab and LEFT JOIN. u comes ahead of d because d's ON clause refers to
     * u.
     */
    private static final String JOINS = "\n\tLEFT JOIN t_user u on u.id = t.f_user_id\n\tLEFT JOIN t_dept d on d.id = u.f_dept_id";

    /**
     * selectColumn keys are the names that request parameters use (alias_field), and key holds the
     * SQL column. {state} in condition is filled from the state parameter; when that parameter is
     * absent, the text stays literal, as later tests expect.
     */
    private static JSONObject config() {
        return new JSONObject("""
                {
                  "querySql": "SELECT\\n t.f_name AS f_name,\\n t.f_money AS f_money\\nFROM t_order t",
                  "countSql": "SELECT COUNT(*) AS n FROM t_order t",
                  "tableSummarySql": "SELECT SUM(t.f_money) AS f_money FROM t_order t",
                  "tableAliasName": "t",
                  "condition": "t.f_state = '{state}'",
                  "orderBy": "t.id DESC",
                  "canJoinTableNameArray": [],
                  "joinTableNameObject": {
                    "u": {"type": "join", "value": "t_user u ON u.id = t.f_user_id"},
                    "d": {"type": "join", "value": "t_dept d ON d.id = u.f_dept_id"}
                  },
                  "selectColumn": {
                    "t_f_name": {"key": "t.f_name", "queryType": "like"},
                    "d_f_dept_name": {"key": "d.f_dept_name", "queryType": "="}
                  }
                }""");
    }

    /**
     * 单个字段按查询类型生成的条件
     */
    private static String condition(String queryType, String value) {
        // One column named f maps to t.f. The call passes table alias t, an empty join object and
        // an empty join array, and starts from the condition "1=1", to which the clause is
        // appended.
        JSONObject selectColumn = new JSONObject().put("f", new JSONObject().put("key", "t.f").put("queryType", queryType));
        return SQLParserUtil.getConditionValue(selectColumn, new JSONObject().put("f", value), "t", new JSONObject(), new JSONArray(), "1=1");
    }

    @Test
    void buildsQueryCountAndSummarySql() {
        JSONObject params = new JSONObject().put("state", "有效").put("d_f_dept_name", "营业厅");
        // The last two arguments are the sort key and direction; with both null, the config's
        // orderBy is used.
        JSONObject result = SQLParserUtil.getQuerySQL(config(), params, null, null);
        // Only d_f_dept_name is sent, yet both u and d are joined, because d's join condition
        // needs u.
        String where = "\nWHERE t.f_state = '有效'\n\tAND d.f_dept_name = '营业厅'";
        // Joins go between FROM and WHERE, and only querySql gets ORDER BY; the count and summary
        // statements below share the same joins and WHERE.
        assertEquals("SELECT\n t.f_name AS f_name,\n t.f_money AS f_money\nFROM t_order t" + JOINS + where + "\nORDER BY t.id DESC", result.getString("querySql"));
        assertEquals("SELECT COUNT(*) AS n FROM t_order t" + JOINS + where, result.getString("countSql"));
        assertEquals("SELECT SUM(t.f_money) AS f_money FROM t_order t" + JOINS + where, result.getString("tableSummarySql"));
    }

    @Test
    void comparisonAndLikeConditions() {
        assertEquals("1=1\n\tAND t.f <= '5'", condition("<=", "5"));
        // Values are single-quoted with embedded quotes doubled, so O'Brien becomes 'O''Brien'.
        assertEquals("1=1\n\tAND t.f = 'O''Brien'", condition("=", "O'Brien"));
        assertEquals("1=1\n\tAND t.f IS NULL", condition("!=", "null"));
        assertEquals("1=1\n\tAND t.f LIKE '%a%'", condition("like", "a"));
        // leftLike puts % before the value, rightLike after it, and like on both sides.
        assertEquals("1=1\n\tAND t.f LIKE '%a'", condition("leftLike", "a"));
        assertEquals("1=1\n\tAND t.f LIKE 'a%'", condition("rightLike", "a"));
    }

    @Test
    void inAndNotInConditions() {
        assertEquals("1=1\n\tAND t.f IN ('a','b')", condition("in", "a,b"));
        // in accepts either comma-separated text or a JSON array string, and both produce the same
        // list.
        assertEquals("1=1\n\tAND t.f IN ('a','b')", condition("in", "[\"a\",\"b\"]"));
        assertEquals("1=1\n\tAND t.f NOT IN ('a','b')", condition("notIn", "[\"a\",\"b\"]"));
        assertEquals("1=1\n\tAND t.f NOT IN ('a','b')", condition("notIn", "a,b"));
        // 1001 values, "0" to "1000", exceed the 1000-item IN limit. The first 1000 ('0' to '999')
        // form one IN, '1000' goes into a second IN joined by OR, and the whole group is
        // parenthesised. The split form separates items with ", " rather than ",".
        String values = IntStream.range(0, 1001).mapToObj(String::valueOf).collect(Collectors.joining(","));
        String split = condition("in", values);
        assertTrue(split.startsWith("1=1\n\tAND (t.f IN ('0', '1', "));
        assertTrue(split.endsWith(", '999')\n\tOR t.f IN ('1000')\n\t)"));
    }

    @Test
    void betweenConditions() {
        // A date-only bound gets 00:00:00 appended, and a bound that already has a time is kept as
        // is.
        assertEquals("1=1\n\tAND t.f BETWEEN '2024-01-01 00:00:00' AND '2024-01-31 12:30:00'", condition("between", "[\"2024-01-01\",\"2024-01-31 12:30:00\"]"));
        // The datasource type is read from this property. With oracle, each bound is wrapped in
        // TO_DATE with a matching format, and a date-only end still gets 00:00:00, not the end of
        // the day.
        System.setProperty("datasource.dbType", "oracle");
        try {
            assertEquals("1=1\n\tAND t.f BETWEEN TO_DATE('2024-01-01 00:00:00', 'yyyy-MM-dd HH24:mi:ss') AND TO_DATE('2024-01-31 00:00:00', 'yyyy-MM-dd HH24:mi:ss')",
                    condition("between", "[\"2024-01-01\",\"2024-01-31\"]"));
        } finally {
            // Cleared in finally so later cases get the default mysql formatting.
            System.clearProperty("datasource.dbType");
        }
        // Bounds that are not dates are quoted unchanged.
        assertEquals("1=1\n\tAND t.f BETWEEN 'A' AND 'B'", condition("between", "[\"A\",\"B\"]"));
        // An empty end leaves only ">= start", and an empty start (next line) leaves only "<=
        // end".
        assertEquals("1=1\n\tAND t.f >= '5'", condition("between", "[\"5\",\"\"]"));
        assertEquals("1=1\n\tAND t.f <= '9'", condition("between", "[\"\",\"9\"]"));
    }

    @Test
    void skippedValuesAndFields() {
        // An empty t_f_name and the value 全部 are both skipped, and t_other matches no selectColumn
        // key. No clause remains for d, so neither u nor d is joined in the count below.
        JSONObject params = new JSONObject().put("state", "有效").put("t_f_name", "").put("d_f_dept_name", "全部").put("t_other", "x");
        JSONObject result = SQLParserUtil.getQuerySQL(config(), params, null, null);
        assertEquals("SELECT COUNT(*) AS n FROM t_order t\nWHERE t.f_state = '有效'", result.getString("countSql"));
    }

    @Test
    void mobileQueryValueOrsEveryLikeColumn() {
        JSONObject selectColumn = new JSONObject()
                .put("a", new JSONObject().put("key", "t.a").put("queryType", "like"))
                .put("b", new JSONObject().put("key", "t.b").put("queryType", "="))
                .put("c", new JSONObject().put("key", "t.c").put("queryType", "in"))
                .put("$_d", new JSONObject().put("key", "$.d").put("queryType", "in"));
        // $queryValue searches one value across several columns: like and = columns are ORed as
        // LIKE '%x%', while in-typed columns (c and $_d) are left out.
        JSONObject params = new JSONObject().put("$queryValue", "x");
        String condition = SQLParserUtil.getConditionValue(selectColumn, params, "t", new JSONObject(), new JSONArray(), "1=1");
        // Either order is accepted because org.json's JSONObject does not keep key insertion
        // order.
        assertTrue(List.of("1=1\n\tAND (t.a LIKE '%x%'\n\tOR t.b LIKE '%x%')", "1=1\n\tAND (t.b LIKE '%x%'\n\tOR t.a LIKE '%x%')").contains(condition), condition);
        selectColumn.remove("b");
        selectColumn.getJSONObject("$_d").put("queryType", "like");
        selectColumn.remove("a");
        // Once $_d is like-typed, its key "$.d" produces the bare column d, with the "$." dropped
        // and no table alias added.
        assertEquals("1=1\n\tAND (d LIKE '%x%')", SQLParserUtil.getConditionValue(selectColumn, params, "t", new JSONObject(), new JSONArray(), "1=1"));
    }

    @Test
    void joinsOnlyWhenUsedAndCountJoinsOnlyWhenMarked() {
        JSONObject config = config();
        // A canJoinTableNameArray entry holds a complete join clause, and useJoinByCount false
        // keeps it out of countSql.
        config.getJSONArray("canJoinTableNameArray").put(new JSONObject().put("alias", "x").put("value", "LEFT JOIN t_x x ON x.id = t.f_x_id").put("useJoinByCount", false));
        JSONObject result = SQLParserUtil.getQuerySQL(config, new JSONObject().put("t_f_name", "张"), null, null);
        // x is joined into querySql even though no parameter refers to x, while u and d stay out
        // because no u or d column is queried.
        assertTrue(result.getString("querySql").contains("FROM t_order t\n\tLEFT JOIN t_x x ON x.id = t.f_x_id\nWHERE"));
        // state is not passed, so {state} stays in the SQL as literal text.
        assertEquals("SELECT COUNT(*) AS n FROM t_order t\nWHERE t.f_state = '{state}'\n\tAND t.f_name LIKE '%张%'", result.getString("countSql"));
    }

    @Test
    void orderByAndTableSuffix() {
        // tabNameSuffix renames the listed table using the month parameter: "2024/05" drops its
        // slash, giving t_order_202405, in both querySql and countSql.
        JSONObject config = config().put("tabNameSuffix", new JSONArray().put(new JSONObject().put("tableName", "t_order t").put("column", "month")));
        // The sort key t_f_name is resolved through selectColumn to t.f_name. "descend" adds DESC,
        // and the result replaces the config's orderBy.
        JSONObject result = SQLParserUtil.getQuerySQL(config, new JSONObject().put("month", "2024/05"), "t_f_name", "descend");
        assertTrue(result.getString("querySql").endsWith("FROM t_order_202405 t\nWHERE t.f_state = '{state}'\nORDER BY t.f_name DESC"));
        assertEquals("SELECT COUNT(*) AS n FROM t_order_202405 t\nWHERE t.f_state = '{state}'", result.getString("countSql"));
        // "ascend" adds no keyword, so the default ascending order applies.
        assertTrue(SQLParserUtil.getQuerySQL(config(), new JSONObject(), "t_f_name", "ascend").getString("querySql").endsWith("\nORDER BY t.f_name"));
    }

    @Test
    void unknownQueryTypeAndMissingJoinConfigThrow() {
        // A queryType outside QueryTypeEnum throws instead of being skipped.
        assertThrows(ServiceException.class, () -> condition("~", "1"));
        JSONObject config = config();
        // Alias x appears in neither joinTableNameObject nor canJoinTableNameArray, so querying
        // x_f cannot be joined and throws.
        config.getJSONObject("selectColumn").put("x_f", new JSONObject().put("key", "x.f").put("queryType", "="));
        assertThrows(ServiceException.class, () -> SQLParserUtil.getQuerySQL(config, new JSONObject().put("x_f", "1"), null, null));
    }

    @Test
    void singleStyleQueryParts() {
        // The single-style call returns the pieces of the SQL instead of whole statements. items
        // is the text between SELECT and FROM, with its leading newline and space removed.
        // condition has no WHERE keyword but carries the ORDER BY, while countCondition has none.
        JSONObject result = SQLParserUtil.getSingleStyleQuerySQL(config(), new JSONObject().put("state", "有效"), null, null);
        assertEquals("t.f_name AS f_name,\n t.f_money AS f_money", result.getString("items"));
        assertEquals("t_order t", result.getString("tableName"));
        assertEquals("t.f_state = '有效'\nORDER BY t.id DESC", result.getString("condition"));
        assertEquals("COUNT(*) AS n", result.getString("countItems"));
        assertEquals("t_order t", result.getString("countTableName"));
        assertEquals("t.f_state = '有效'", result.getString("countCondition"));
        assertEquals("SELECT COUNT(*) AS n FROM t_order t\nWHERE t.f_state = '有效'", result.getString("countSql"));
    }

    @Test
    void replaceQueryItemKeepsListedAliases() {
        String sql = "SELECT\n t.a AS a,\n t.b AS \"b\"\nFROM t";
        // Only select items whose alias is listed survive; quoted aliases match too, so "b" keeps
        // t.b AS "b".
        assertEquals("SELECT\n t.b AS \"b\"\nFROM t", SQLParserUtil.replaceQueryItem(new JSONArray().put("b"), sql));
        // When no listed alias matches, the SQL comes back unchanged instead of with an empty
        // select list.
        assertEquals(sql, SQLParserUtil.replaceQueryItem(new JSONArray().put("z"), sql));
    }

    @Test
    void findsDeepestTableName() {
        // The table in the innermost FROM wins over the outer subquery alias a.
        assertEquals("t_order", SQLParserUtil.findDeepestTableName("SELECT * FROM (SELECT id FROM t_order) a"));
    }

    @Test
    void childTableItemsPresentInFormData() {
        JSONArray formJson = new JSONArray()
                .put(new JSONObject().put("type", "input").put("model", "rows"))
                .put(new JSONObject().put("type", "childTable").put("model", "rows"))
                .put(new JSONObject().put("type", "childTable").put("model", "other"));
        // Only the childTable item whose model is a key in the form data is returned: the input
        // with the same model and the childTable for "other" are both left out.
        assertEquals(List.of(formJson.get(1)), SQLParserUtil.getChildTableItems(formJson, new JSONObject().put("rows", new JSONArray())));
    }
}
