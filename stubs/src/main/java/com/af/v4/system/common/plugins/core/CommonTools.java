package com.af.v4.system.common.plugins.core;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;

/**
 * 替身：af-v4 框架 plugins 模块的通用工具
 */
public class CommonTools {

    /**
     * 把数组组织成SQL列表：["a","b"] 得到 'a','b'
     */
    public static String union(JSONArray array) {
        return StreamSupport.stream(array.spliterator(), false)
                .map(item -> "'" + item + "'")
                .collect(Collectors.joining(","));
    }
}
