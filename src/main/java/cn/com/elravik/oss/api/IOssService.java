package cn.com.elravik.oss.api;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * OssExceptionHandler reports the first String argument as the path and classifies operations by
 * method name, so keep path first and keep those words in names.
 */
public interface IOssService {

    /**
     * 上传文件
     * @param path 目标路径
     * @param file 本地文件
     * @return 可访问的URL地址
     */
    String uploadFile(String path, File file);
    /**
     * 上传文件
     * @param path 目标路径
     * @param fileStream 本地文件流
     * @param fileSize 本地文件大小
     * @return 可访问的URL地址
     */
    String uploadFile(String path, InputStream fileStream,long fileSize);

    /**
     * 更细致化控制目标的上传行为
     * @param path 目标路径
     * @param file 本地文件
     * @param options 上传依赖
     * @return 可访问的URL地址
     */
    String uploadFile(String path, File file, UploadOptions options);
    /**
     * 下载文件
     * @param path 文件路径
     * @return 文件输入流
     */
    InputStream downloadFile(String path);
    
    /**
     * 删除文件
     * @param path 文件路径
     */
    void deleteFile(String path);

    /**
     * 批量删除文件
     * @param paths 文件路径列表
     */
    void deleteFiles(List<String> paths);

    /**
     * 获取文件的公共可访问URL
     * @param path 文件路径
     * @return 完整的URL地址
     */
    String getFileUrl(String path);

    /**
     * 获取文件的可签名URL（例如私有文件）
     *
     * @param path   文件路径
     * @param expireSeconds 签名的过期时间
     * @return 签名URL
     */
    String getSignedUrl(String path, long expireSeconds);
    
    /**
     * 检查文件是否存在
     */
    boolean doesObjectExist(String path);

    /**
     * Neither this nor validateConfig contains upload, download, delete, url or exist, so
     * OssExceptionHandler reports their failures as UPLOAD.
     */
    IOssConfig getConfig();
    /**
     * 验证配置是否正确
     */
    boolean validateConfig();
}
