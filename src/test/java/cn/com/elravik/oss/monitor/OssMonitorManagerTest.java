/*
 * Checks the bookkeeping of the singleton OssMonitorManager: operation counts and mean duration
 * per provider and type, error counts, and listener removal. The instance is shared, so after each
 * test the listener is removed and the metrics are reset.
 */
package cn.com.elravik.oss.monitor;

import static cn.com.elravik.oss.monitor.OssOperationContext.OperationType.UPLOAD;
import static org.junit.jupiter.api.Assertions.*;

import cn.com.elravik.oss.api.OssExceptionListener;
import cn.com.elravik.oss.exception.OssException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OssMonitorManagerTest {
    private final OssMonitorManager monitor = OssMonitorManager.getInstance();
    private final List<OssException> told = new ArrayList<>();
    private final OssExceptionListener listener = (exception, context) -> told.add(exception);

    @AfterEach
    void cleanUp() {
        monitor.removeListener(listener);
        monitor.resetMetrics();
    }

    @Test
    void averagesDurationOverStartedOperationsUntilReset() {
        OssOperationContext context = OssOperationContext.builder()
                .provider(OssOperationContext.Provider.ALIYUN).operationType(UPLOAD).duration(100).build();
        monitor.recordOperationStart(context);
        monitor.recordOperationEnd(context);
        // Changing the duration and recording the same context again gives durations of 100 and
        // 300. That makes a count of 2 and a mean of (100 + 300) / 2 = 200.0.
        context.setDuration(300);
        monitor.recordOperationStart(context);
        monitor.recordOperationEnd(context);

        assertEquals(2, monitor.getOperationCount("ALIYUN", UPLOAD));
        assertEquals(200.0, monitor.getAverageOperationDuration("ALIYUN", UPLOAD));
        // Counts are kept per provider, so TENCENT stays at zero.
        assertEquals(0, monitor.getOperationCount("TENCENT", UPLOAD));

        monitor.resetMetrics();
        assertEquals(0, monitor.getOperationCount("ALIYUN", UPLOAD));
        // After a reset the mean is 0.0, not NaN, for a key with no operations.
        assertEquals(0.0, monitor.getAverageOperationDuration("ALIYUN", UPLOAD));
    }

    @Test
    void countsErrorsAndStopsTellingRemovedListener() {
        OssOperationContext context = OssOperationContext.builder()
                .provider(OssOperationContext.Provider.QINIU).operationType(UPLOAD).build();
        OssException failure = new OssException("upload failed", null);
        monitor.addListener(listener);
        monitor.handleException(failure, context);
        monitor.removeListener(listener);
        // The second failure is still counted but is not sent to the removed listener, giving two
        // errors and one notification.
        monitor.handleException(failure, context);

        assertEquals(List.of(failure), told);
        assertEquals(2, monitor.getErrorCount("QINIU", UPLOAD));
    }
}
