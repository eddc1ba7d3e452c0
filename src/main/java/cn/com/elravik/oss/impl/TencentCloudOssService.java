/*
 * Implements the storage service interface on Tencent COS, with every operation using the bucket
 * named in the config and one client built in the constructor. The config endpoint is used as the
 * region name, both for the client and for the public URL. Each upload ends by asking the private
 * getFileUrl for a URL. That method presigns when the config is in private mode or an expiry is
 * given, and otherwise formats a public virtual-host URL. Most operations log entry, success and
 * failure and rethrow client errors as OssException, while the existence check lets them propagate
 * as thrown.
 */
package cn.com.elravik.oss.impl;

import cn.com.elravik.oss.api.IOssConfig;
import cn.com.elravik.oss.api.IOssService;
import cn.com.elravik.oss.api.UploadOptions;
import cn.com.elravik.oss.exception.OssException;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.model.DeleteObjectsRequest;
import com.qcloud.cos.model.GeneratePresignedUrlRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.region.Region;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 腾讯云对象存储服务实现
 * 提供腾讯云COS对象存储的基本操作
 */
public class TencentCloudOssService implements IOssService {
    private static final Logger log = LoggerFactory.getLogger(TencentCloudOssService.class);

    private final COSClient cosClient;
    /**
     * Any IOssConfig implementation is accepted; a null config fails with a NullPointerException
     * at the first getter in the constructor.
     */
    private final IOssConfig config;

    /**
     * 构造方法
     *
     * @param config OSS配置
     */
    public TencentCloudOssService(IOssConfig config) {
        this.config = config;
        
        // 创建COS客户端
        COSCredentials cred = new BasicCOSCredentials(
            config.getAccessKeyId(),
            config.getAccessKeySecret()
        );
        
        // The endpoint value is passed as the region name, so it has to hold a COS region rather
        // than a host name.
        ClientConfig clientConfig = new ClientConfig(new Region(config.getEndpoint()));
        // Created once and shared by every operation of this instance.
        this.cosClient = new COSClient(cred, clientConfig);
    }
    
    /**
     * 上传本地文件
     *
     * @param objectKey 文件的唯一标识
     * @param file      本地文件
     * @return 文件访问URL
     */
    @Override
    public String uploadFile(String objectKey, File file) {
        log.info("Uploading file with key: {}", objectKey);
        try {
            PutObjectRequest putObjectRequest = new PutObjectRequest(
                config.getBucketName(),
                objectKey,
                file
            );
            cosClient.putObject(putObjectRequest);
            
            // With no expiry, getFileUrl gives a public URL unless the config is in private mode,
            // in which case it presigns for one hour.
            String url = getFileUrl(objectKey);
            log.info("File uploaded successfully. URL: {}", url);
            return url;
        } catch (Exception e) {
            log.error("Failed to upload file with key: {}", objectKey, e);
            throw new OssException("Upload file failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * 上传文件流
     *
     * @param objectKey 文件的唯一标识
     * @param stream    文件流
     * @param size      文件大小
     * @return 文件访问URL
     */
    @Override
    public String uploadFile(String objectKey, InputStream stream, long size) {
        log.info("Uploading file with key: {}, size: {}", objectKey, size);
        // The content length is declared up front because a raw stream carries no size of its own.
        // The stream is not closed here, so the caller keeps ownership.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(size);
        
        try {
            PutObjectRequest putObjectRequest = new PutObjectRequest(
                config.getBucketName(),
                objectKey,
                stream,
                metadata
            );
            cosClient.putObject(putObjectRequest);
            
            String url = getFileUrl(objectKey);
            log.info("File uploaded successfully. URL: {}", url);
            return url;
        } catch (Exception e) {
            log.error("Failed to upload file with key: {}", objectKey, e);
            throw new OssException("Upload file failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * 使用选项上传本地文件
     *
     * @param objectKey 文件的唯一标识
     * @param file      本地文件
     * @param options   上传选项
     * @return 文件访问URL
     */
    @Override
    public String uploadFile(String objectKey, File file, UploadOptions options) {
        log.info("Uploading file with key: {}, options: {}", objectKey, options);
        try {
            // Only the content type is copied from the options. Building the metadata inside the
            // try means a null options object is reported as OssException.
            ObjectMetadata metadata = createMetadata(options);
            PutObjectRequest putObjectRequest = new PutObjectRequest(
                config.getBucketName(),
                objectKey,
                file
            );
            putObjectRequest.setMetadata(metadata);
            
            cosClient.putObject(putObjectRequest);
            
            // Non-private options pass null, so their expiry is ignored and private mode alone
            // decides between a presigned and a public URL.
            String url = getFileUrl(objectKey, options.isPrivate() ? options.getExpireTime() : null);
            log.info("File uploaded successfully. URL: {}", url);
            return url;
        } catch (Exception e) {
            log.error("Failed to upload file with key: {}", objectKey, e);
            throw new OssException("Upload file failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * 下载文件
     *
     * @param objectKey 文件的唯一标识
     * @return 文件输入流
     */
    @Override
    public InputStream downloadFile(String objectKey) {
        log.info("Downloading file with key: {}", objectKey);
        try {
            // The fetched object's content stream is handed to the caller, who must close it. The
            // success log marks the fetch, not a full read.
            InputStream inputStream = cosClient.getObject(config.getBucketName(), objectKey)
                .getObjectContent();
            log.info("File downloaded successfully with key: {}", objectKey);
            return inputStream;
        } catch (Exception e) {
            log.error("Failed to download file with key: {}", objectKey, e);
            throw new OssException("Download file failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * 删除文件
     *
     * @param objectKey 文件的唯一标识
     */
    @Override
    public void deleteFile(String objectKey) {
        log.info("Deleting file with key: {}", objectKey);
        try {
            cosClient.deleteObject(config.getBucketName(), objectKey);
            log.info("File deleted successfully with key: {}", objectKey);
        } catch (Exception e) {
            log.error("Failed to delete file with key: {}", objectKey, e);
            throw new OssException("Delete file failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * 批量删除文件
     *
     * @param objectKeys 文件唯一标识列表
     */
    @Override
    public void deleteFiles(List<String> objectKeys) {
        log.info("Deleting files with keys: {}", objectKeys);
        try {
            DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(config.getBucketName());
            // Each key becomes a KeyVersion built from the key alone, and all keys go into one
            // request.
            deleteObjectsRequest.setKeys(
                objectKeys.stream()
                    .map(DeleteObjectsRequest.KeyVersion::new)
                    .toList()
            );
            // Any failure the client raises for this request is logged with the full key list and
            // rethrown as OssException.
            cosClient.deleteObjects(deleteObjectsRequest);
            log.info("Files deleted successfully with keys: {}", objectKeys);
        } catch (Exception e) {
            log.error("Failed to delete files with keys: {}", objectKeys, e);
            throw new OssException("Delete files failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * 获取文件访问URL
     *
     * @param objectKey 文件的唯一标识
     * @return 文件访问URL
     */
    @Override
    public String getFileUrl(String objectKey) {
        log.info("Generating file URL for key: {}", objectKey);
        // Passes no expiry, so private mode alone decides the URL type.
        return getFileUrl(objectKey, null);
    }
    
    /**
     * 获取签名URL
     *
     * @param objectKey     文件的唯一标识
     * @param expireSeconds 过期时间（秒）
     * @return 签名URL
     */
    @Override
    public String getSignedUrl(String objectKey, long expireSeconds) {
        log.info("Generating signed URL for key: {}, expireSeconds: {}", objectKey, expireSeconds);
        // The boxed expiry is never null here, so the result is always a presigned URL.
        return getFileUrl(objectKey, expireSeconds);
    }
    
    /**
     * 检查文件是否存在
     *
     * @param objectKey 文件的唯一标识
     * @return 文件是否存在
     */
    @Override
    public boolean doesObjectExist(String objectKey) {
        log.info("Checking existence of object with key: {}", objectKey);
        // No try block here, so a client exception propagates unwrapped instead of becoming
        // OssException or false.
        boolean exists = cosClient.doesObjectExist(config.getBucketName(), objectKey);
        log.info("Object with key: {} exists: {}", objectKey, exists);
        return exists;
    }
    
    /**
     * 获取配置信息
     *
     * @return OSS配置
     */
    @Override
    public IOssConfig getConfig() {
        return config;
    }
    
    /**
     * 验证配置是否有效
     *
     * @return 配置是否有效
     */
    @Override
    public boolean validateConfig() {
        // All four values must be non-null and non-blank; an access key of only spaces trims to
        // empty and gives false.
        return config != null &&
               config.getAccessKeyId() != null && !config.getAccessKeyId().trim().isEmpty() &&
               config.getAccessKeySecret() != null && !config.getAccessKeySecret().trim().isEmpty() &&
               config.getEndpoint() != null && !config.getEndpoint().trim().isEmpty() &&
               config.getBucketName() != null && !config.getBucketName().trim().isEmpty();
    }

    /**
     * 获取文件访问URL（内部方法）
     *
     * @param objectKey  文件的唯一标识
     * @param expireTime 过期时间（可选）
     * @return 文件访问URL
     */
    private String getFileUrl(String objectKey, Long expireTime) {
        log.info("Generating file URL for key: {}, expireTime: {}", objectKey, expireTime);
        try {
            if (config.isPrivateMode() || expireTime != null) {
                // The expiry is an absolute time in milliseconds: an expireTime of 600 gives now
                // plus 600000 ms. Long times int is computed as long, so large second counts do
                // not wrap at int range, and the default is 3600 * 1000 ms, one hour.
                Date expiration = new Date(System.currentTimeMillis() +
                    (expireTime != null ? expireTime * 1000 : 3600 * 1000));  // 默认1小时过期

                GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(config.getBucketName(), objectKey);
                request.setExpiration(expiration);
                URL url = cosClient.generatePresignedUrl(request);
                log.info("Generated signed URL for key: {}", objectKey);
                return url.toString();
            } else {
                // Virtual-host style: the bucket name is the first host label, the endpoint fills
                // the region label, and the key is the path.
                String url = String.format("https://%s.cos.%s.myqcloud.com/%s",
                    config.getBucketName(),
                    config.getEndpoint(),
                    objectKey);
                log.info("Generated public URL for key: {}", objectKey);
                return url;
            }
        } catch (Exception e) {
            log.error("Failed to generate URL for key: {}", objectKey, e);
            throw new OssException("Generate URL failed: " + e.getMessage(), e);
        }
    }

    /**
     * 创建对象元数据
     *
     * @param options 上传选项
     * @return 对象元数据
     */
    private ObjectMetadata createMetadata(UploadOptions options) {
        // A fresh metadata object is made per upload, and a null content type is left unset rather
        // than written.
        ObjectMetadata metadata = new ObjectMetadata();
        if (options.getContentType() != null) {
            metadata.setContentType(options.getContentType());
        }
        return metadata;
    }
}
