/*
 * Serves dictionary lookups from config entries: a dictionary type names a config whose "value"
 * array holds objects with "value" and "label" fields. Every lookup fetches that config through
 * the config service and builds a fresh map, either value to label or label to value. It then
 * reads one key from that map or returns the whole map.
 */
package com.af.v4.system.common.liuli.dict.service;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiDictServiceProxy;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class LiuLiDictService implements ILiuLiDictServiceProxy {

    private final LiuLiConfigService liuLiConfigService;

    public LiuLiDictService(LiuLiConfigService liuLiConfigService) {
        this.liuLiConfigService = liuLiConfigService;
    }

    @Override
    public String getDictValue(String dictType, String dictLabel) {
        // Type 1 builds a label-to-value map, so the label is the key, and an unknown label gives
        // null.
        return getAllDictByDictType(dictType, 1).get(dictLabel);
    }

    @Override
    public String getDictLabel(String dictType, String dictValue) {
        try {
            return getAllDictByDictType(dictType).get(dictValue);
        } catch (Exception e) {
            // On any failure while fetching or building the map, the code itself is returned as
            // its label. A key that is merely missing still yields null.
            return dictValue;
        }
    }

    @Override
    public Map<String, String> getDictValueMap(String dictType) {
        return getAllDictByDictType(dictType, 0);
    }

    @Override
    public Map<String, String> getAllDictByDictType(String dictType, Integer type) {
        // A config without a "value" array yields an empty map.
        JSONArray list = liuLiConfigService.get(dictType, true).optJSONArray("value", new JSONArray());
        Map<String, String> dictMap = new HashMap<>(list.length());
        list.forEach(obj -> {
            JSONObject item = (JSONObject) obj;
            // Type 0 keys by value and any other number keys by label, e.g.
            // {value:"1",label:"Yes"} gives "1"->"Yes" or "Yes"->"1". A null type fails on
            // unboxing, and a repeated key keeps the later item.
            if (type == 0) {
                dictMap.put(item.get("value").toString(), item.get("label").toString());
            } else {
                dictMap.put(item.get("label").toString(), item.get("value").toString());
            }
        });
        return dictMap;
    }

    @Override
    public Map<String, String> getAllDictByDictType(String dictType) {
        return getAllDictByDictType(dictType, 0);
    }
}
