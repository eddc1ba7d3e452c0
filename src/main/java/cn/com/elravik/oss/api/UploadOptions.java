/*
 * Holds the settings for one upload. Each object is built by chained setters. Each static factory
 * starts from a fresh instance and sets the multipart flag explicitly. Because a factory returns
 * the object itself, callers can add more settings to it, for example
 * privateFile(600L).setContentType("image/png").
 */
package cn.com.elravik.oss.api;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 上传选项配置类
 * 用于控制文件上传时的各种行为，如访问权限、内容类型、分块上传等
 */
@Data
@Accessors(chain = true)
public class UploadOptions {
    /** 是否私有访问模式 */
    private boolean isPrivate;
    /** 签名URL过期时间 */
    private Long expireTime;
    /** 文件MIME类型 */
    private String contentType;
    /** 文件访问控制权限 */
    private String acl;
    /** 最大文件大小限制(字节) */
    private Long maxSize;
    /** 是否启用分块上传 */
    private boolean useMultipart;
    /** 分片大小(字节) */
    private long partSize = 5 * 1024 * 1024; // default 5MB

    /**
     * 创建公共读取权限的上传选项
     * @return 配置好的上传选项
     */
    public static UploadOptions publicFile() {
        // Only the flags are set here, so contentType, acl, expireTime and maxSize stay null.
        // partSize keeps its 5 MB default even though multipart is off.
        return new UploadOptions()
            .setPrivate(false)
            .setUseMultipart(false);
    }

    /**
     * 创建私有访问权限的上传选项
     * @param expireTime URL过期时间
     * @return 配置好的上传选项
     */
    public static UploadOptions privateFile(Long expireTime) {
        // expireTime is stored as given and may be null. This factory adds no default expiry.
        return new UploadOptions()
            .setPrivate(true)
            .setExpireTime(expireTime)
            .setUseMultipart(false);
    }

    /**
     * 创建大文件上传选项，使用分块上传
     * @param isPrivate 是否私有访问
     * @param partSize 分块大小(字节)
     * @return 配置好的上传选项
     */
    public static UploadOptions largeFile(boolean isPrivate, long partSize) {
        // partSize is stored without any check. For example, largeFile(true, 10 * 1024 * 1024)
        // gives 10,485,760-byte parts.
        return new UploadOptions()
            .setPrivate(isPrivate)
            .setUseMultipart(true)
            .setPartSize(partSize);
    }

    /**
     * 创建指定内容类型的上传选项
     * @param contentType MIME类型
     * @param isPrivate 是否私有访问
     * @return 配置好的上传选项
     */
    public static UploadOptions withContentType(String contentType, boolean isPrivate) {
        return new UploadOptions()
            .setPrivate(isPrivate)
            .setContentType(contentType)
            .setUseMultipart(false);
    }

    /**
     * 创建指定访问控制权限的上传选项
     * @param acl 访问控制类型
     * @param isPrivate 是否私有访问
     * @return 配置好的上传选项
     */
    public static UploadOptions withAcl(String acl, boolean isPrivate) {
        return new UploadOptions()
            .setPrivate(isPrivate)
            .setAcl(acl)
            .setUseMultipart(false);
    }

    // 链式调用方法
    /** 设置私有访问模式 */
    public UploadOptions setPrivate(boolean isPrivate) {
        // Lombok does not generate a setter whose name already exists, so these hand-written
        // setters are the ones callers get. Each returns this, which keeps the factory chains
        // working.
        this.isPrivate = isPrivate;
        return this;
    }

    /** 设置URL过期时间 */
    public UploadOptions setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
        return this;
    }

    /** 设置内容类型 */
    public UploadOptions setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /** 设置访问控制 */
    public UploadOptions setAcl(String acl) {
        this.acl = acl;
        return this;
    }

    /** 设置最大文件大小 */
    public UploadOptions setMaxSize(Long maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    /** 设置分块上传模式 */
    public UploadOptions setUseMultipart(boolean useMultipart) {
        this.useMultipart = useMultipart;
        return this;
    }

    /** 设置分片大小 */
    public UploadOptions setPartSize(long partSize) {
        this.partSize = partSize;
        return this;
    }
}
