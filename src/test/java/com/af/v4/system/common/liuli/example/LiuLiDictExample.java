/*
 * Boots the module's Spring context from the command line, looks up the label for a dictionary
 * value, then feeds that label back to get the value, and prints the type's whole value map.
 */
package com.af.v4.system.common.liuli.example;

import com.af.v4.system.common.liuli.dict.service.LiuLiDictService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：作为宿主程序启动Spring容器，通过琉璃字典服务查询字典
 * <p>
 * 参数：字典类型 字典值；琉璃配置服务器地址由 -Dliuli.apiUrl 指定
 */
public class LiuLiDictExample {

    public static void main(String[] args) {
        // try-with-resources closes the context after printing. liuli.apiUrl must already be set
        // as a system property, because the config bean reads it when it is created here.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common.liuli")) {
            LiuLiDictService dictService = context.getBean(LiuLiDictService.class);
            // With fewer than two arguments this throws ArrayIndexOutOfBoundsException before any
            // request is made.
            String label = dictService.getDictLabel(args[0], args[1]);
            System.out.println(label);
            System.out.println(dictService.getDictValue(args[0], label));
            System.out.println(dictService.getDictValueMap(args[0]));
        }
    }
}
