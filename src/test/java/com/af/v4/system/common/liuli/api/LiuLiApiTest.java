/*
 * Checks that LiuLiApi builds the config URL from liuli.apiUrl when that property is set, and from
 * a built-in default server otherwise.
 */
package com.af.v4.system.common.liuli.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class LiuLiApiTest {

    private static String configUrl() {
        // A fresh context is built for each lookup because the address is injected when the config
        // bean is constructed, so a property set later is only seen by a new context.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common.liuli")) {
            return context.getBean(LiuLiApi.class).getConfigUrl();
        }
    }

    @Test
    void urlsUseSettingOrDefaultServer() {
        assertEquals("http://config-server.example:31467/api/af-liuli/logic/openapi/getConfigByClientV2", configUrl());
        System.setProperty("liuli.apiUrl", "http://127.0.0.1:1/api");
        try {
            assertEquals("http://127.0.0.1:1/api/af-liuli/logic/openapi/getConfigByClientV2", configUrl());
        } finally {
            // Cleared in finally so the property cannot leak into other tests running in the same
            // JVM.
            System.clearProperty("liuli.apiUrl");
        }
    }
}
