/*
 * Implements the storage service interface on a MinIO client, with every operation targeting the
 * single bucket named in the config. The constructor accepts only a MinioConfig and builds the
 * client once, and all methods then reuse it. Uploads return a URL by one of two paths. The public
 * getFileUrl always presigns for seven days and can swap in a custom domain. The private
 * getFileUrl presigns only in private mode or when an expiry is given, and otherwise formats a
 * plain http path. Client failures are rethrown as OssException, except in the existence check,
 * which turns them into false.
 */
package cn.com.elravik.oss.impl;

import cn.com.elravik.oss.api.IOssConfig;
import cn.com.elravik.oss.api.IOssService;
import cn.com.elravik.oss.api.UploadOptions;
import cn.com.elravik.oss.config.MinioConfig;
import cn.com.elravik.oss.exception.OssException;

import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.RemoveObjectsArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.UploadObjectArgs;
import io.minio.http.Method;
import io.minio.messages.DeleteError;
import io.minio.messages.DeleteObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MinIO 对象存储服务实现
 * 提供与阿里云、腾讯云等服务相同的接口方法
 */
public class MinioOssService implements IOssService {
    private static final Logger log = LoggerFactory.getLogger(MinioOssService.class);
    private final MinioClient minioClient;
    private final MinioConfig minioConfig;
    /**
     * Same object as minioConfig, kept under the interface type for getConfig and validateConfig.
     */
    private final IOssConfig config;

    public MinioOssService(IOssConfig config) {
        // A null config also fails this check, so later code can rely on a non-null MinioConfig.
        if (!(config instanceof MinioConfig)) {
            throw new IllegalArgumentException("Config must be instance of MinioConfig");
        }
        this.minioConfig = (MinioConfig) config;
        this.minioClient = minioConfig.createMinioClient();
        this.config = config;
    }

    /**
     * 上传本地文件
     *
     * @param objectKey 文件的唯一标识
     * @param file      本地文件对象
     * @return 文件访问URL
     */
    @Override
    public String uploadFile(String objectKey, File file) {
        try {
            // The client reads the file from its absolute path. The returned URL comes from the
            // public getFileUrl, so it is a seven-day presigned link whatever the private mode.
            minioClient.uploadObject(
                    UploadObjectArgs.builder()
                            .bucket(minioConfig.getBucketName())
                            .object(objectKey)
                            .filename(file.getAbsolutePath())
                            .build());

            return getFileUrl(objectKey);
        } catch (Exception e) {
            throw new OssException("Failed to upload file: " + e.getMessage(), e);
        }
    }

    /**
     * 上传输入流文件
     *
     * @param objectKey   文件的唯一标识
     * @param inputStream 文件输入流
     * @param size        文件大小
     * @return 文件访问URL
     */
    @Override
    public String uploadFile(String objectKey, InputStream inputStream, long size) {
        try {
            // The stream is neither closed nor reset here, so the caller keeps ownership of it. A
            // part size of -1 leaves the part size for the client to pick from the given object
            // size.
            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket(minioConfig.getBucketName())
                            .object(objectKey)
                            .stream(inputStream, size, -1)
                            .build());

            log.debug("Upload file success, path: {}", objectKey);
            return getFileUrl(objectKey);
        } catch (Exception e) {
            throw new OssException("Upload file failed: " + e.getMessage(), e);
        }
    }

    /**
     * 使用指定的上传选项上传文件
     *
     * @param objectKey 文件的唯一标识
     * @param file      本地文件对象
     * @param options   上传选项配置
     * @return 文件访问URL
     */
    @Override
    public String uploadFile(String objectKey, File file, UploadOptions options) {
        // try-with-resources closes the file stream once putObject returns or fails. A missing
        // file or a null options object also ends up as OssException through the catch below.
        try (InputStream fileStream = new FileInputStream(file)) {
            PutObjectArgs.Builder args = PutObjectArgs.builder()
                    .bucket(minioConfig.getBucketName())
                    .object(objectKey)
                    .stream(fileStream, file.length(), -1);
            // A null content type leaves the MIME type unset; the client refuses null.
            if (options.getContentType() != null) {
                args.contentType(options.getContentType());
            }
            minioClient.putObject(args.build());

            log.debug("Upload file success, path: {}", objectKey);
            // Only private options pass their expiry on. Otherwise null is passed, and the private
            // getFileUrl then presigns for an hour if the config is in private mode, or builds the
            // plain http path if not.
            return getFileUrl(objectKey, options.isPrivate() ? options.getExpireTime() : null);
        } catch (Exception e) {
            throw new OssException("Upload file failed: " + e.getMessage(), e);
        }
    }

    /**
     * 下载文件为输入流
     *
     * @param objectKey 文件的唯一标识
     * @return 文件输入流
     */
    @Override
    public InputStream downloadFile(String objectKey) {
        try {
            // The returned stream holds the object's response open and is handed to the caller,
            // who must close it.
            return minioClient.getObject(
                    GetObjectArgs.builder()
                            .bucket(minioConfig.getBucketName())
                            .object(objectKey)
                            .build());
        } catch (Exception e) {
            throw new OssException("Failed to download file: " + e.getMessage(), e);
        }
    }

    /**
     * 删除文件
     *
     * @param objectKey 文件的唯一标识
     */
    @Override
    public void deleteFile(String objectKey) {
        try {
            minioClient.removeObject(
                    RemoveObjectArgs.builder()
                            .bucket(minioConfig.getBucketName())
                            .object(objectKey)
                            .build());
        } catch (Exception e) {
            throw new OssException("Failed to delete file: " + e.getMessage(), e);
        }
    }

    /**
     * 批量删除文件
     *
     * @param objectKeys 文件标识列表
     */
    @Override
    public void deleteFiles(List<String> objectKeys) {
        try {
            List<DeleteObject> objects = objectKeys.stream()
                    .map(DeleteObject::new)
                    .toList();

            Iterable<Result<DeleteError>> results = minioClient.removeObjects(
                    RemoveObjectsArgs.builder()
                            .bucket(minioConfig.getBucketName())
                            .objects(objects)
                            .build());
            // removeObjects 为惰性执行，需遍历结果才会真正删除
            for (Result<DeleteError> result : results) {
                // get() rethrows the error for a key that failed to delete, so the first failure
                // stops the loop and later results are not read.
                result.get();
            }
        } catch (Exception e) {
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
        try {
            // Always presigned for seven days, whatever the config's private mode.
            String url = minioClient.getPresignedObjectUrl(
                    GetPresignedObjectUrlArgs.builder()
                            .method(Method.GET)
                            .bucket(minioConfig.getBucketName())
                            .object(objectKey)
                            .expiry(7, TimeUnit.DAYS)
                            .build());

            // With a custom domain, every occurrence of the endpoint text in the signed URL is
            // replaced, so the swap only takes effect where the endpoint appears verbatim in that
            // URL.
            return minioConfig.getCustomDomain() != null
                    ? url.replace(minioConfig.getEndpoint(), minioConfig.getCustomDomain())
                    : url;
        } catch (Exception e) {
            throw new OssException("Failed to get file URL: " + e.getMessage(), e);
        }
    }

    /**
     * 获取文件签名URL
     *
     * @param objectKey     文件的唯一标识
     * @param expireSeconds URL过期时间（秒）
     * @return 文件签名URL
     */
    @Override
    public String getSignedUrl(String objectKey, long expireSeconds) {
        // The boxed expiry is never null here, so the result is always presigned for the given
        // seconds.
        return getFileUrl(objectKey, expireSeconds);
    }

    /**
     * 检查文件是否存在
     *
     * @param objectKey 文件的唯一标识
     * @return true 如果文件存在
     */
    @Override
    public boolean doesObjectExist(String objectKey) {
        try {
            minioClient.statObject(
                    StatObjectArgs.builder()
                            .bucket(minioConfig.getBucketName())
                            .object(objectKey)
                            .build());
            return true;
        } catch (Exception e) {
            // Any failure, not only a missing object, is reported as false, so a network or
            // permission error also reads as absent.
            return false;
        }
    }

    /**
     * 获取当前服务的配置信息
     *
     * @return OSS配置实例
     */
    @Override
    public IOssConfig getConfig() {
        return config;
    }

    /**
     * 验证当前服务的配置是否有效
     *
     * @return true 如果配置有效
     */
    @Override
    public boolean validateConfig() {
        // All four values must be non-null and non-blank; a bucket name of only spaces, for
        // example, trims to empty and gives false.
        return config != null &&
               config.getAccessKeyId() != null && !config.getAccessKeyId().trim().isEmpty() &&
               config.getAccessKeySecret() != null && !config.getAccessKeySecret().trim().isEmpty() &&
               config.getEndpoint() != null && !config.getEndpoint().trim().isEmpty() &&
               config.getBucketName() != null && !config.getBucketName().trim().isEmpty();
    }

    /**
     * 内部方法：获取文件访问URL
     */
    private String getFileUrl(String objectKey, Long expireTime) {
        try {
            if (minioConfig.isPrivateMode() || expireTime != null) {
                // An explicit expiry forces presigning even outside private mode. intValue keeps
                // only the low 32 bits, so expiries must fit an int, and with no expiry the
                // default is 3600 seconds, one hour.
                return minioClient.getPresignedObjectUrl(
                        GetPresignedObjectUrlArgs.builder()
                                .method(Method.GET)
                                .bucket(minioConfig.getBucketName())
                                .object(objectKey)
                                .expiry(expireTime != null ? expireTime.intValue() : 3600, TimeUnit.SECONDS)
                                .build());
            } else {
                // Path-style URL of endpoint, then bucket, then key, with the http scheme always
                // put before the endpoint value.
                return String.format("http://%s/%s/%s",
                        minioConfig.getEndpoint(),
                        minioConfig.getBucketName(),
                        objectKey);
            }
        } catch (Exception e) {
            throw new OssException("Generate URL failed: " + e.getMessage(), e);
        }
    }
}
