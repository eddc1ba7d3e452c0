package cn.com.elravik.oss;

import cn.com.elravik.oss.api.IOssConfig;

/**
 * The IOssConfig a caller hands to TencentCloudOssService; each component is its getter.
 */
public record CosTestConfig(String getAccessKeyId, String getAccessKeySecret, String getBucketName,
        String getEndpoint, boolean isIntranet, String getCustomDomain, boolean isPrivateMode,
        String getProvider) implements IOssConfig {

    public static CosTestConfig of(String bucket, boolean privateMode) {
        return new CosTestConfig("cos-id", "cos-secret", bucket, "ap-guangzhou", false, null,
                privateMode, "tencent");
    }
}
