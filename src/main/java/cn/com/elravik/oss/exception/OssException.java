/*
 * Unchecked, so service methods can throw it without declaring it.
 */
package cn.com.elravik.oss.exception;

/**
 * OSS操作异常，包装各存储提供商抛出的底层异常
 */
public class OssException extends RuntimeException {

    public OssException(String message, Throwable cause) {
        super(message, cause);
    }
}
