package com.af.v4.system.common.liuli.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * 替身：琉璃配置服务器。在127.0.0.1上监听，
 * POST /api/af-liuli/logic/openapi/getConfigByClientV2 {"configName": X} 返回 目录/X.json 的内容，没有该文件时返回404
 * <p>
 * 启动参数：端口 配置目录
 */
public class LiuLiStubServer {

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/af-liuli/logic/openapi/getConfigByClientV2", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Path file = folder.resolve(new JSONObject(body).getString("configName") + ".json");
            if (Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readString(file));
            } else {
                reply(exchange, 404, "配置不存在：" + file.getFileName());
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("琉璃配置服务器替身已启动：http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }
}
