/*
 * Holds the config server base address from the liuli.apiUrl property; the #{null} default leaves
 * it null rather than failing startup when the property is unset.
 */
package com.af.v4.system.common.liuli.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 琉璃客户端配置
 */
@Component
public class LiuLiClientConfig {

    /**
     * 琉璃配置服务器地址（liuli.apiUrl），未配置时为null
     */
    private final String apiUrl;

    public LiuLiClientConfig(@Value("${liuli.apiUrl:#{null}}") String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }
}
