package com.af.v4.system.common.plugins.json;

import org.json.JSONArray;

/**
 * 替身：af-v4 框架 plugins 模块的JSON工具
 */
public class JsonTools {

    public static JSONArray parseArray(String value) {
        return new JSONArray(value);
    }
}
