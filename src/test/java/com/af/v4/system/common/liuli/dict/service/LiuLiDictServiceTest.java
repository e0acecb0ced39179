/*
 * Runs LiuLiDictService against a local stub config server that serves JSON files from
 * stubs/liuli-config. The server is started and liuli.apiUrl is pointed at it before the Spring
 * context is created, so the config bean reads the stub's address. All tests share that one
 * context and server, and they are torn down once at the end.
 */
package com.af.v4.system.common.liuli.dict.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.stub.LiuLiStubServer;
import com.sun.net.httpserver.HttpServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class LiuLiDictServiceTest {

    private static HttpServer server;
    private static AnnotationConfigApplicationContext context;
    private static LiuLiDictService dictService;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose a free port; the actual port is read back from getAddress on
        // the next line.
        server = LiuLiStubServer.start(0, Path.of("stubs/liuli-config"));
        // Must run before the context is built, since the server address is injected only at bean
        // creation.
        System.setProperty("liuli.apiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        context = new AnnotationConfigApplicationContext("com.af.v4.system.common.liuli");
        dictService = context.getBean(LiuLiDictService.class);
    }

    @AfterAll
    static void stop() {
        // Closes the context first, then stops the server it was calling, then clears the property
        // so later test classes fall back to the default address.
        context.close();
        server.stop(0);
        System.clearProperty("liuli.apiUrl");
    }

    @Test
    void looksUpDictionaryFromServer() {
        assertEquals("男", dictService.getDictLabel("gender", "1"));
        assertEquals("2", dictService.getDictValue("gender", "女"));
        assertEquals(Map.of("1", "男", "2", "女"), dictService.getDictValueMap("gender"));
        assertEquals(Map.of("1", "男", "2", "女"), dictService.getAllDictByDictType("gender"));
        // With type 1 the map is inverted to label → value, e.g. 男 → 1, where the one-argument
        // form gives value → label.
        assertEquals(Map.of("男", "1", "女", "2"), dictService.getAllDictByDictType("gender", 1));
    }

    @Test
    void missingDictionaryType() {
        // For an unknown dictionary type, getDictLabel hands back the given value unchanged, while
        // getDictValue and getDictValueMap below throw.
        assertEquals("1", dictService.getDictLabel("color", "1"));
        assertThrows(ServiceException.class, () -> dictService.getDictValue("color", "红"));
        assertThrows(ServiceException.class, () -> dictService.getDictValueMap("color"));
    }
}
