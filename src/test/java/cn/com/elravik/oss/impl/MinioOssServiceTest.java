package cn.com.elravik.oss.impl;

import static org.junit.jupiter.api.Assertions.*;

import cn.com.elravik.oss.api.IOssService;
import cn.com.elravik.oss.api.UploadOptions;
import cn.com.elravik.oss.config.LocalFileSystemConfig;
import cn.com.elravik.oss.config.MinioConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs MinioOssService against S3Proxy, the stand-in for a MinIO server, on a loopback port.
 */
class MinioOssServiceTest {
    private static final String BUCKET = "minio-test";
    private static final byte[] CONTENT = "hello minio".getBytes(StandardCharsets.UTF_8);
    private static S3Proxy server;
    private static BlobStore store;
    private static String endpoint;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        store.createContainerInLocation(null, BUCKET);
        server = S3Proxy.builder()
                .blobStore(store)
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "minio-id", "minio-secret")
                .build();
        server.start();
        while (!"STARTED".equals(server.getState())) {
            Thread.sleep(10);
        }
        endpoint = "127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    private static MinioConfig config(boolean privateMode, String customDomain) {
        MinioConfig config = new MinioConfig();
        config.setAccessKeyId("minio-id");
        config.setAccessKeySecret("minio-secret");
        config.setBucketName(BUCKET);
        config.setEndpoint(endpoint);
        config.setPrivate(privateMode);
        config.setCustomDomain(customDomain);
        return config;
    }

    private static IOssService service() {
        return new MinioOssService(config(false, null));
    }

    private static File file() throws Exception {
        return Files.write(Files.createTempFile(dir, "upload", ".txt"), CONTENT).toFile();
    }

    private static void put(String key) {
        store.putBlob(BUCKET, store.blobBuilder(key).payload(CONTENT).build());
    }

    private static byte[] stored(String key) throws Exception {
        try (InputStream in = store.getBlob(BUCKET, key).getPayload().openStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void uploadsFileStreamAndFileWithOptions() throws Exception {
        IOssService service = service();

        assertTrue(service.uploadFile("up/file.txt", file()).contains("up/file.txt"));
        assertTrue(service.uploadFile("up/stream.txt", new ByteArrayInputStream(CONTENT), CONTENT.length)
                .contains("up/stream.txt"));
        assertEquals("http://" + endpoint + "/" + BUCKET + "/up/options.txt",
                service.uploadFile("up/options.txt", file(), UploadOptions.publicFile()));

        for (String key : List.of("up/file.txt", "up/stream.txt", "up/options.txt")) {
            assertArrayEquals(CONTENT, stored(key));
        }
    }

    @Test
    void downloadsStoredBytes() throws Exception {
        put("down.txt");
        try (InputStream in = service().downloadFile("down.txt")) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }

    @Test
    void deletesOneAndSeveralObjects() {
        List.of("del/1", "del/2", "del/3").forEach(MinioOssServiceTest::put);
        IOssService service = service();

        service.deleteFile("del/1");
        assertFalse(store.blobExists(BUCKET, "del/1"));
        assertTrue(store.blobExists(BUCKET, "del/2"));
        service.deleteFiles(List.of("del/2", "del/3"));
        assertFalse(store.blobExists(BUCKET, "del/2"));
        assertFalse(store.blobExists(BUCKET, "del/3"));
    }

    @Test
    void tellsWhetherObjectExists() {
        put("exists.txt");
        assertTrue(service().doesObjectExist("exists.txt"));
        assertFalse(service().doesObjectExist("missing.txt"));
    }

    @Test
    void signedUrlsFetchTheObjectAndCustomDomainReplacesEndpoint() throws Exception {
        put("url.txt");
        assertArrayEquals(CONTENT, fetch(service().getFileUrl("url.txt")));
        assertArrayEquals(CONTENT, fetch(service().getSignedUrl("url.txt", 60)));

        String cdnUrl = new MinioOssService(config(false, "cdn.example.com")).getFileUrl("url.txt");
        assertTrue(cdnUrl.startsWith("http://cdn.example.com/" + BUCKET + "/url.txt?"), cdnUrl);

        String privateUrl = new MinioOssService(config(true, null))
                .uploadFile("private.txt", file(), UploadOptions.privateFile(120L));
        assertTrue(privateUrl.contains("X-Amz-Expires=120"), privateUrl);
        assertArrayEquals(CONTENT, fetch(privateUrl));
    }

    @Test
    void validatesConfigAndRefusesOtherConfigTypes() {
        assertTrue(service().validateConfig());
        MinioConfig blankKey = config(false, null);
        blankKey.setAccessKeySecret(" ");
        assertFalse(new MinioOssService(blankKey).validateConfig());
        assertThrows(IllegalArgumentException.class, () -> new MinioOssService(new LocalFileSystemConfig()));
    }
}
