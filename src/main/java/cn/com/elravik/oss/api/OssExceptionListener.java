package cn.com.elravik.oss.api;

import cn.com.elravik.oss.exception.OssException;
import cn.com.elravik.oss.monitor.OssOperationContext;

/**
 * OSS异常监听器接口，用于全局处理和监控OSS操作异常
 */
public interface OssExceptionListener {
    /**
     * 处理OSS异常事件
     * @param exception 捕获到的OSS异常
     * @param operation OSS操作的上下文信息
     */
    void onException(OssException exception, OssOperationContext operation);
}
