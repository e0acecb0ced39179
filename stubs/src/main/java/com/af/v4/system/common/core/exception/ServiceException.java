package com.af.v4.system.common.core.exception;

/**
 * 替身：af-v4 框架 core 模块的业务异常（只含本模块调用的成员）
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message, Integer code) {
        super(message + " (" + code + ")");
    }
}
