package com.af.v4.system.common.core.proxy.liuli;

import java.util.Map;

/**
 * 替身：af-v4 框架 core 模块的琉璃字典服务代理接口
 */
public interface ILiuLiDictServiceProxy {

    String getDictValue(String dictType, String dictLabel);

    String getDictLabel(String dictType, String dictValue);

    Map<String, String> getDictValueMap(String dictType);

    Map<String, String> getAllDictByDictType(String dictType, Integer type);

    Map<String, String> getAllDictByDictType(String dictType);
}
