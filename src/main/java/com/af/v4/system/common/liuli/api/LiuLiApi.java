/*
 * Builds the endpoint URLs of the config service's open API. Each getter appends a fixed path to a
 * base address, which comes from the client config, or from a built-in default when none is set.
 * The config is read again on every call, so a changed base address takes effect on the next URL
 * built.
 */
package com.af.v4.system.common.liuli.api;

import com.af.v4.system.common.liuli.config.LiuLiClientConfig;

import org.springframework.stereotype.Component;

@Component
public class LiuLiApi {

    private final LiuLiClientConfig liuLiClientConfig;

    /**
     * Fallback base address, used only when the client config returns no API address.
     */
    private static final String SERVER_URL = "http://config-server.example:31467/api";

    public LiuLiApi(LiuLiClientConfig liuLiClientConfig) {
        this.liuLiClientConfig = liuLiClientConfig;
    }

    public String getApiUrl() {
        // Only null triggers the fallback. An empty configured address is kept, so the paths are
        // then appended to an empty string.
        return liuLiClientConfig.getApiUrl() != null ? liuLiClientConfig.getApiUrl() : SERVER_URL;
    }

    public String getConfigUrl() {
        return getApiUrl() + "/af-liuli/logic/openapi/getConfigByClientV2";
    }

    public String getBatchConfigUrl() {
        return getApiUrl() + "/af-liuli/logic/openapi/batchGetConfigByClient";
    }

    public String getParseConfigUrl() {
        return getApiUrl() + "/af-liuli/logic/openapi/parseConfigByClientV2";
    }

    public String getUploadErrorLogUrl() {
        return getApiUrl() + "/af-liuli/logic/openapi/uploadErrorLog";
    }

    public String getUploadRuntimeErrorRecordUrl() {
        return getApiUrl() + "/af-liuli/logic/openapi/uploadRuntimeErrorRecord";
    }

    public String getUploadTableInfoUrl() {
        return getApiUrl() + "/af-liuli/logic/openapi/uploadTableInfo";
    }

    public String getUploadHeartbeatUrl() {
        return getApiUrl() + "/af-liuli/logic/openapi/uploadHeartBeat";
    }

    public String getSaveApplicationInfoUrl() {
        return getApiUrl() + "/af-liuli/logic/openapi/saveApplicationInfo";
    }

    public String getCheckV4VersionUrl() {
        return getApiUrl() + "/af-liuli/logic/openapi/checkV4Version";
    }
}
