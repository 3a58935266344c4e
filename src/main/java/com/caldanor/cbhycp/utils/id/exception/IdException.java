package com.caldanor.cbhycp.utils.id.exception;

/**
 * 标识符生成失败
 */
public class IdException extends Exception {
}
