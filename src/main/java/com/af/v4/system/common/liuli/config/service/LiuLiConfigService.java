/*
 * Fetches one named configuration by POSTing {"configName": name} as JSON to the URL that LiuLiApi
 * supplies, and parses a 200 reply into a JSONObject. Any other status, or a request that gets no
 * answer at all, is treated as a failure. Depending on isThrowExp, a failure either raises
 * ServiceException with the server's message and a status code, or returns null.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.api.LiuLiApi;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * 琉璃配置服务：按配置名向琉璃配置服务器获取配置
 */
@Service
public class LiuLiConfigService {

    /**
     * One static client is shared by every call and every instance, so connections can be reused
     * across lookups.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private final LiuLiApi liuLiApi;

    public LiuLiConfigService(LiuLiApi liuLiApi) {
        this.liuLiApi = liuLiApi;
    }

    /**
     * 获取配置
     *
     * @param configName 配置名
     * @param isThrowExp 获取不到配置时是否抛出异常，否则返回null
     * @return 配置内容
     */
    public JSONObject get(String configName, boolean isThrowExp) {
        // The target is resolved again on every call from LiuLiApi, so the service follows
        // whatever URL that bean gives.
        HttpRequest request = HttpRequest.newBuilder(URI.create(liuLiApi.getConfigUrl()))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("configName", configName).toString()))
                .build();
        String message;
        int status;
        try {
            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                // A 200 body that is not a JSON object makes the JSONObject constructor throw
                // JSONException, whatever isThrowExp says.
                return new JSONObject(response.body());
            }
            message = response.body();
            status = response.statusCode();
        } catch (IOException | InterruptedException e) {
            // 配置服务器无应答
            message = String.valueOf(e.getMessage());
            // 503 stands in for the status when no HTTP reply was received, so callers see one
            // code for unreachable servers.
            status = 503;
        }
        if (isThrowExp) {
            throw new ServiceException("获取配置[" + configName + "]失败：" + message, status);
        }
        // Non-200 replies and I/O failures both end here when isThrowExp is false, so null does
        // not tell them apart.
        return null;
    }
}
