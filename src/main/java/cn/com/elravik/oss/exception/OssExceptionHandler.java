/*
 * Runs a method through reflection and, when it fails, reports the failure to the shared monitor
 * manager before throwing the error on. handleMethodCall invokes the target and unwraps the
 * reflection wrapper. It then builds an operation context from the method name, the target's class
 * and the arguments, and passes that context to OssMonitorManager. A single eagerly created
 * instance holds the manager for every caller.
 */
package cn.com.elravik.oss.exception;

import cn.com.elravik.oss.monitor.OssMonitorManager;
import cn.com.elravik.oss.monitor.OssOperationContext;

import java.io.File;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSS操作异常处理器
 * 负责处理OSS操作过程中的异常，并通过OssMonitorManager统一管理异常处理
 */
public class OssExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(OssExceptionHandler.class);
    private static final OssExceptionHandler INSTANCE = new OssExceptionHandler();
    private final OssMonitorManager monitorManager;

    private OssExceptionHandler() {
        this.monitorManager = OssMonitorManager.getInstance();
    }

    public static OssExceptionHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 处理方法调用异常
     *
     * @param target 目标对象
     * @param method 方法对象
     * @param args   方法参数
     * @return 方法执行结果
     * @throws Throwable 处理过程中的异常
     */
    public Object handleMethodCall(Object target, Method method, Object[] args) throws Throwable {
        // Captured before the call so that the context can record how long the failed operation
        // ran.
        LocalDateTime startTime = LocalDateTime.now();

        try {
            return method.invoke(target, args);
        } catch (Throwable e) {
            // Method.invoke wraps an exception thrown by the target in InvocationTargetException.
            // Taking getCause() recovers the target's own exception.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof OssException) {
                handleOssException((OssException) cause, target, method, args, startTime);
            } else {
                // This wrapper exists only for the monitor. The caller still receives the
                // unwrapped cause, not this OssException.
                OssException ossException = new OssException("OSS operation failed", cause);
                handleOssException(ossException, target, method, args, startTime);
            }
            // The original cause is rethrown after reporting, so callers see the same exception
            // type that the target threw.
            throw cause;
        }
    }

    /**
     * 处理OSS异常
     *
     * @param exception OSS异常对象
     * @param target   目标对象
     * @param method   方法对象
     * @param args     方法参数
     * @param startTime 开始时间
     */
    private void handleOssException(OssException exception, Object target, Method method, Object[] args, LocalDateTime startTime) {
        // Failures while reporting are logged and swallowed. Without this catch they would replace
        // the operation's real exception.
        try {
            OssOperationContext context = buildOperationContext(target, method, args, startTime);
            monitorManager.handleException(exception, context);
        } catch (Exception e) {
            log.error("Failed to handle OSS exception", e);
        }
    }

    private OssOperationContext buildOperationContext(Object target, Method method, Object[] args, LocalDateTime startTime) {
        // Duration is the current epoch milliseconds minus startTime converted through the system
        // time zone.
        return OssOperationContext.builder()
                .operationType(getOperationType(method))
                .provider(getProvider(target))
                .path(getPath(args))
                .fileSize(getFileSize(args))
                // startTime 是本地时间，需按系统时区换算为毫秒
                .duration(System.currentTimeMillis() - startTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                .build();
    }

    private OssOperationContext.OperationType getOperationType(Method method) {
        // The checks run in order, so a name containing both "upload" and "url" maps to UPLOAD.
        // getFileUrl and getSignedUrl both map to GET_URL.
        String methodName = method.getName().toLowerCase();
        if (methodName.contains("upload")) {
            return OssOperationContext.OperationType.UPLOAD;
        } else if (methodName.contains("download")) {
            return OssOperationContext.OperationType.DOWNLOAD;
        } else if (methodName.contains("delete")) {
            return OssOperationContext.OperationType.DELETE;
        } else if (methodName.contains("url")) {
            return OssOperationContext.OperationType.GET_URL;
        } else if (methodName.contains("exist")) {
            return OssOperationContext.OperationType.CHECK_EXIST;
        }
        // Any name not matched above, such as validateConfig or getConfig, is recorded as UPLOAD.
        return OssOperationContext.OperationType.UPLOAD;
    }

    private OssOperationContext.Provider getProvider(Object target) {
        // The provider comes from the target's simple class name only. A class name matching none
        // of these words is recorded as ALIYUN.
        String className = target.getClass().getSimpleName().toLowerCase();
        if (className.contains("aliyun")) {
            return OssOperationContext.Provider.ALIYUN;
        } else if (className.contains("tencent")) {
            return OssOperationContext.Provider.TENCENT;
        } else if (className.contains("qiniu")) {
            return OssOperationContext.Provider.QINIU;
        } else if (className.contains("local")) {
            return OssOperationContext.Provider.LOCAL;
        }
        return OssOperationContext.Provider.ALIYUN;
    }

    /**
     * Takes the first String argument. For uploadFile(path, file) that is the path, while
     * deleteFiles(List) yields null.
     */
    private String getPath(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof String) {
                    return (String) arg;
                }
            }
        }
        return null;
    }

    /**
     * Takes the first File or byte[] argument. File.length() is 0 for a missing file. A long size
     * argument is not read, so uploadFile(path, stream, size) records 0.
     */
    private long getFileSize(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof File) {
                    return ((File) arg).length();
                } else if (arg instanceof byte[]) {
                    return ((byte[]) arg).length;
                }
            }
        }
        return 0L;
    }
}
