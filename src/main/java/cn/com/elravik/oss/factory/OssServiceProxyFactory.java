/*
 * Wraps an IOssService in a JDK dynamic proxy that passes each interface call to the target and
 * reports failures to the monitor manager. Per call, the handler builds an operation context from
 * the target's class name and the method name, invokes the target, and on an exception notifies
 * listeners with an OssException and that context before throwing it. Successful results are
 * returned untouched and are not reported.
 */
package cn.com.elravik.oss.factory;

import cn.com.elravik.oss.api.IOssService;
import cn.com.elravik.oss.exception.OssException;
import cn.com.elravik.oss.monitor.OssMonitorManager;
import cn.com.elravik.oss.monitor.OssOperationContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSS 服务代理工厂
 * 用于创建带有监控功能的代理实例
 */
public class OssServiceProxyFactory {
    
    private static final Logger log = LoggerFactory.getLogger(OssServiceProxyFactory.class);

    public static IOssService createProxy(IOssService target) {
        return (IOssService) Proxy.newProxyInstance(
                target.getClass().getClassLoader(),
                new Class<?>[]{IOssService.class},
                new OssServiceInvocationHandler(target)
        );
    }

    private static class OssServiceInvocationHandler implements InvocationHandler {
        private final IOssService target;

        public OssServiceInvocationHandler(IOssService target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The target would compare itself with the proxy, so a proxy equals only itself.
            if (method.getName().equals("equals") && method.getParameterCount() == 1) {
                return proxy == args[0];
            }
            // Built before every forwarded call, even toString or getConfig, whose names map to a
            // null operation type.
            OssOperationContext context = OssOperationContext.builder()
                    .provider(getProvider(target.getClass().getSimpleName()))
                    .operationType(getOperationType(method.getName()))
                    .build();

            try {
                // Reflection wraps whatever the target throws in InvocationTargetException, which
                // is why the real exception is read from getCause below.
                return method.invoke(target, args);
            } catch (Exception e) {
                // 获取真实异常
                Throwable cause = e.getCause();
                if (cause instanceof OssException) {
                    OssMonitorManager.getInstance().notifyListeners((OssException) cause, context);
                    // Rethrown unwrapped, so callers see the same exception the listeners
                    // received.
                    throw cause;
                }
                // 对于其他类型的异常，包装成 OssException
                OssException ossException = new OssException(
                        "Operation failed: " + (cause != null ? cause : e).getMessage(), e);
                // The wrapper keeps the outer reflective exception as its cause, and its message
                // falls back to that exception when getCause is null.
                OssMonitorManager.getInstance().notifyListeners(ossException, context);
                throw ossException;
            }
        }

        /**
         * Matches substrings in a fixed order: TencentCloudOssService gives TENCENT, and a name
         * with none of the three markers, such as MinioOssService, falls to LOCAL.
         */
        private OssOperationContext.Provider getProvider(String className) {
            if (className.contains("Aliyun")) {
                return OssOperationContext.Provider.ALIYUN;
            } else if (className.contains("Tencent")) {
                return OssOperationContext.Provider.TENCENT;
            } else if (className.contains("Qiniu")) {
                return OssOperationContext.Provider.QINIU;
            } else {
                return OssOperationContext.Provider.LOCAL;
            }
        }

        private OssOperationContext.OperationType getOperationType(String methodName) {
            // All uploadFile overloads share one name and so map to UPLOAD; unlisted names give
            // null.
            return switch (methodName) {
                case "uploadFile" -> OssOperationContext.OperationType.UPLOAD;
                case "downloadFile" -> OssOperationContext.OperationType.DOWNLOAD;
                case "deleteFile", "deleteFiles" -> OssOperationContext.OperationType.DELETE;
                case "getFileUrl" -> OssOperationContext.OperationType.GET_URL;
                case "getSignedUrl" -> OssOperationContext.OperationType.GET_SIGNED_URL;
                case "doesObjectExist" -> OssOperationContext.OperationType.CHECK_EXIST;
                default -> null;
            };
        }
    }
}
