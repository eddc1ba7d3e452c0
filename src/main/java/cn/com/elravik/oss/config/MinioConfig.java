/*
 * Holds the MinIO connection settings and builds a MinioClient from them. The Lombok accessors
 * supply the IOssConfig getters, and the private mode and provider name are answered explicitly.
 */
package cn.com.elravik.oss.config;

import cn.com.elravik.oss.api.IOssConfig;
import io.minio.MinioClient;
import lombok.Data;

/**
 * MinIO 配置；endpoint 为 host:port，不带协议
 */
@Data
public class MinioConfig implements IOssConfig {
    private String accessKeyId;
    private String accessKeySecret;
    private String bucketName;
    private String endpoint;
    private String customDomain;
    /**
     * Lombok names this flag's setter setPrivate, as the tests call it, and isPrivateMode reads
     * it.
     */
    private boolean isPrivate;
    private boolean isIntranet;

    @Override
    public boolean isPrivateMode() {
        return isPrivate;
    }

    @Override
    public String getProvider() {
        return "minio";
    }

    /**
     * 创建 MinIO 客户端，经 http 访问 endpoint
     */
    public MinioClient createMinioClient() {
        return MinioClient.builder()
                .endpoint("http://" + endpoint)
                .credentials(accessKeyId, accessKeySecret)
                .build();
    }
}
