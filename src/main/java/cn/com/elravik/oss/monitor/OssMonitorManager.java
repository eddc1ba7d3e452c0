/*
 * Keeps process-wide counters for storage operations and passes exceptions on to registered
 * listeners. Callers get the one shared instance. They call recordOperationStart before an
 * operation, recordOperationEnd after it with the duration filled in, and handleException on
 * failure. Each of these turns the context's provider and operation type into a key such as
 * ALIYUN_UPLOAD and updates one of three concurrent maps of atomic counters. The getters rebuild
 * the same key from their arguments to read the counts or the average duration.
 */
package cn.com.elravik.oss.monitor;

import cn.com.elravik.oss.api.OssExceptionListener;
import cn.com.elravik.oss.exception.OssException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSS监控管理器
 */
public class OssMonitorManager {
    private static final Logger log = LoggerFactory.getLogger(OssMonitorManager.class);
    /**
     * Created eagerly when the class loads, and the private constructor makes this the only
     * instance.
     */
    private static final OssMonitorManager INSTANCE = new OssMonitorManager();
    /**
     * Copy-on-write list, so notifyListeners iterates a snapshot and adding or removing listeners
     * during a notification neither throws nor changes the current pass. Duplicates are kept, so a
     * listener added twice is called twice.
     */
    private final List<OssExceptionListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicLong> operationCounters = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> errorCounters = new ConcurrentHashMap<>();
    /**
     * Holds summed durations rather than averages, and getAverageOperationDuration divides them by
     * the start count.
     */
    private final Map<String, AtomicLong> durationMetrics = new ConcurrentHashMap<>();

    private OssMonitorManager() {
    }

    public static OssMonitorManager getInstance() {
        return INSTANCE;
    }

    /**
     * 添加异常监听器
     */
    public void addListener(OssExceptionListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * 移除异常监听器
     */
    public void removeListener(OssExceptionListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * 通知所有监听器
     */
    public void notifyListeners(OssException exception, OssOperationContext context) {
        for (OssExceptionListener listener : listeners) {
            try {
                // A listener that throws is logged and skipped, so the remaining listeners still
                // run and the exception never reaches the caller.
                listener.onException(exception, context);
            } catch (Exception e) {
                log.error("Error notifying listener: " + e.getMessage(), e);
            }
        }
    }

    /**
     * 处理异常
     */
    public void handleException(OssException exception, OssOperationContext context) {
        String operationKey = String.format("%s_%s", context.getProvider(), context.getOperationType());
        // computeIfAbsent is atomic on ConcurrentHashMap, so two threads hitting a new key share
        // one counter and neither increment is lost.
        errorCounters.computeIfAbsent(operationKey, k -> new AtomicLong()).incrementAndGet();

        notifyListeners(exception, context);
    }

    /**
     * 记录操作开始，累加操作次数
     */
    public void recordOperationStart(OssOperationContext context) {
        String operationKey = String.format("%s_%s", context.getProvider(), context.getOperationType());
        operationCounters.computeIfAbsent(operationKey, k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * 记录操作结束，累加操作耗时
     */
    public void recordOperationEnd(OssOperationContext context) {
        String operationKey = String.format("%s_%s", context.getProvider(), context.getOperationType());
        durationMetrics.computeIfAbsent(operationKey, k -> new AtomicLong()).addAndGet(context.getDuration());
    }

    /**
     * 获取操作次数
     */
    public long getOperationCount(String provider, OssOperationContext.OperationType type) {
        // The provider must equal the enum constant's name, e.g. "ALIYUN", to match keys written
        // from a context. Any other string finds nothing and yields 0.
        String key = String.format("%s_%s", provider, type);
        AtomicLong counter = operationCounters.get(key);
        return counter != null ? counter.get() : 0;
    }

    /**
     * 获取错误次数
     */
    public long getErrorCount(String provider, OssOperationContext.OperationType type) {
        String key = String.format("%s_%s", provider, type);
        AtomicLong counter = errorCounters.get(key);
        return counter != null ? counter.get() : 0;
    }

    /**
     * 获取平均操作耗时
     */
    public double getAverageOperationDuration(String provider, OssOperationContext.OperationType type) {
        String key = String.format("%s_%s", provider, type);
        AtomicLong totalDuration = durationMetrics.get(key);
        AtomicLong totalCount = operationCounters.get(key);
        // The divisor counts starts, so an operation started but not yet ended pulls the average
        // down: durations 100 and 300 over three starts give about 133.3. With no starts the
        // result is 0.0.
        if (totalDuration != null && totalCount != null && totalCount.get() > 0) {
            return (double) totalDuration.get() / totalCount.get();
        }
        return 0.0;
    }

    /**
     * 重置所有监控数据
     */
    public void resetMetrics() {
        // Listeners stay registered, and only the counters are cleared.
        operationCounters.clear();
        errorCounters.clear();
        durationMetrics.clear();
    }
}
