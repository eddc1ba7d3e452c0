/*
 * Presents a local directory through the storage config contract. The base path serves as both the
 * bucket name and the endpoint, and there are no access keys.
 */
package cn.com.elravik.oss.config;

import cn.com.elravik.oss.api.IOssConfig;
import lombok.Data;

@Data
public class LocalFileSystemConfig implements IOssConfig {
    private String basePath;
    private boolean isPrivate;
    private boolean isIntranet;
    private String customDomain;


    @Override
    public String getAccessKeyId() {
        return null;
    }

    @Override
    public String getAccessKeySecret() {
        return null;
    }

    @Override
    public String getBucketName() {
        return basePath;
    }

    @Override
    public String getEndpoint() {
        return "file://" + basePath;
    }

    @Override
    public boolean isPrivateMode() {
        return isPrivate;
    }

    @Override
    public String getProvider() {
        return "local";
    }
}
