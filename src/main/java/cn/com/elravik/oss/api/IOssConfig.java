package cn.com.elravik.oss.api;

/**
 * Credential getters may return null; LocalFileSystemConfig does so and reports its base path as
 * the bucket name.
 */
public interface IOssConfig {
    /**
     * 获取访问密钥ID
     */
    String getAccessKeyId();
    
    /**
     * 获取访问密钥密码
     */
    String getAccessKeySecret();
    
    /**
     * 获取存储空间名称
     */
    String getBucketName();
    
    /**
     * 获取端点
     */
    String getEndpoint();
    
    /**
     * 是否使用内网
     */
    boolean isIntranet();

    /**
     * 自定义域名 CDN 主域
     *
     * @return String
     */
    String getCustomDomain();

    /**
     * 是否私有模式
     *
     * @return boolean
     */
    boolean isPrivateMode();

    /**
     * 获取提供商
     */
    String getProvider();
}
