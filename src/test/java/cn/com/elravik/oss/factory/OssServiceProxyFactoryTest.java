/*
 * Wraps a TencentCloudOssService in the proxy from OssServiceProxyFactory. A normal call's result
 * passes straight through, while each failure arrives as an OssException and is reported to every
 * listener, even when one listener itself throws.
 */
package cn.com.elravik.oss.factory;

import static org.junit.jupiter.api.Assertions.*;

import cn.com.elravik.oss.CosTestConfig;
import cn.com.elravik.oss.api.IOssConfig;
import cn.com.elravik.oss.api.IOssService;
import cn.com.elravik.oss.api.OssExceptionListener;
import cn.com.elravik.oss.exception.OssException;
import cn.com.elravik.oss.impl.TencentCloudOssService;
import cn.com.elravik.oss.monitor.OssMonitorManager;
import cn.com.elravik.oss.monitor.OssOperationContext;
import cn.com.elravik.oss.monitor.OssOperationContext.OperationType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OssServiceProxyFactoryTest {

    @Test
    void passesResultsAndTellsEveryListenerOfFailures() {
        IOssConfig config = CosTestConfig.of("proxy-1250000000", false);
        IOssService proxy = OssServiceProxyFactory.createProxy(new TencentCloudOssService(config));
        List<OssOperationContext> told = new ArrayList<>();
        // This listener throws on every call, yet the recording listener must still hear both
        // failures.
        OssExceptionListener throwing = (exception, context) -> {
            throw new IllegalStateException("listener fails");
        };
        OssExceptionListener recording = (exception, context) -> told.add(context);
        OssMonitorManager monitor = OssMonitorManager.getInstance();
        monitor.addListener(throwing);
        monitor.addListener(recording);
        try {
            // A call that succeeds returns the target's value unchanged, here the very same config
            // instance.
            assertSame(config, proxy.getConfig());
            // The service wraps an empty key's failure itself; doesObjectExist lets the SDK's through.
            OssException own = assertThrows(OssException.class, () -> proxy.deleteFile(""));
            assertTrue(own.getMessage().startsWith("Delete file failed"));
            // The IllegalArgumentException sits two causes deep inside the OssException the proxy
            // throws.
            OssException wrapped = assertThrows(OssException.class, () -> proxy.doesObjectExist(null));
            assertInstanceOf(IllegalArgumentException.class, wrapped.getCause().getCause());

            // Both failures are heard in call order, and each context is tagged TENCENT.
            assertEquals(List.of(OperationType.DELETE, OperationType.CHECK_EXIST),
                    told.stream().map(OssOperationContext::getOperationType).toList());
            told.forEach(context -> assertEquals(OssOperationContext.Provider.TENCENT, context.getProvider()));
        } finally {
            // The monitor is shared process-wide, so both listeners are removed even if an
            // assertion fails.
            monitor.removeListener(throwing);
            monitor.removeListener(recording);
        }
    }
}
