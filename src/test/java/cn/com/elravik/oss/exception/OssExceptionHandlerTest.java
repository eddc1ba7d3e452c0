/*
 * Calls deleteFile with an empty key through OssExceptionHandler.handleMethodCall, using the
 * IOssService method found by reflection. It checks that the service's own OssException reaches
 * the caller, that one DELETE error is counted for TENCENT, and that a registered listener hears
 * once with the empty path.
 */
package cn.com.elravik.oss.exception;

import static org.junit.jupiter.api.Assertions.*;

import cn.com.elravik.oss.CosTestConfig;
import cn.com.elravik.oss.api.IOssService;
import cn.com.elravik.oss.api.OssExceptionListener;
import cn.com.elravik.oss.impl.TencentCloudOssService;
import cn.com.elravik.oss.monitor.OssMonitorManager;
import cn.com.elravik.oss.monitor.OssOperationContext;
import cn.com.elravik.oss.monitor.OssOperationContext.OperationType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OssExceptionHandlerTest {

    @Test
    void countsReportsAndRethrowsTheTargetsException() throws Exception {
        IOssService service = new TencentCloudOssService(CosTestConfig.of("handler-1250000000", false));
        List<OssOperationContext> told = new ArrayList<>();
        OssExceptionListener listener = (exception, context) -> told.add(context);
        OssMonitorManager monitor = OssMonitorManager.getInstance();
        monitor.addListener(listener);
        try {
            // The expected type is OssException, not the reflective wrapper, so the handler must
            // rethrow the target's exception itself.
            OssException thrown = assertThrows(OssException.class, () -> OssExceptionHandler.getInstance()
                    .handleMethodCall(service, IOssService.class.getMethod("deleteFile", String.class), new Object[]{""}));
            assertTrue(thrown.getMessage().startsWith("Delete file failed"));

            assertEquals(1, monitor.getErrorCount("TENCENT", OperationType.DELETE));
            assertEquals(1, told.size());
            assertEquals("", told.get(0).getPath());
        } finally {
            monitor.removeListener(listener);
            monitor.resetMetrics();
        }
    }
}
