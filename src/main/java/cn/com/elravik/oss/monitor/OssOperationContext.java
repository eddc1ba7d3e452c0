/*
 * Carries the details of one storage operation: its kind, provider, path, timing, size, visibility
 * and request id. The monitor manager reads the provider, type and duration to build and update
 * its metric keys.
 */
package cn.com.elravik.oss.monitor;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * OSS操作上下文
 */
// The builder uses this constructor, and package access keeps outside code on the builder.
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@ToString
@EqualsAndHashCode
public class OssOperationContext {
    @Setter
    @Getter
    private OperationType operationType;

    @Setter
    @Getter
    private Provider provider;

    @Setter
    @Getter
    private String path;
    
    /**
     * recordOperationEnd adds this value unchanged to the running total, so it must be set before
     * that call.
     */
    @Setter
    @Getter
    private long duration;
    
    @Setter
    @Getter
    private long fileSize;
    
    /**
     * For a boolean field with an "is" prefix, Lombok names the accessors isPrivate() and
     * setPrivate().
     */
    @Setter
    @Getter
    private boolean isPrivate;
    
    @Setter
    @Getter
    private String requestId;
    
    @Setter
    @Getter
    private Map<String, Object> extraInfo;

    /**
     * Because builder() is declared here, Lombok does not generate its own, and build() still goes
     * through the package-access constructor.
     */
    public static OssOperationContextBuilder builder() {
        return new OssOperationContextBuilder();
    }

    public enum OperationType {
        UPLOAD,
        DOWNLOAD,
        DELETE,
        GET_URL,
        GET_SIGNED_URL,
        CHECK_EXIST
    }

    public enum Provider {
        ALIYUN, TENCENT, QINIU, LOCAL
    }

}
