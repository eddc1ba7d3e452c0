package cn.com.elravik.oss.impl;

import static org.junit.jupiter.api.Assertions.*;

import cn.com.elravik.oss.CosTestConfig;
import cn.com.elravik.oss.api.IOssService;
import cn.com.elravik.oss.api.UploadOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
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
 * Runs TencentCloudOssService against S3Proxy, the stand-in for Tencent Cloud COS, on
 * https://127.0.0.1:443; stubs/cos-hosts and the trust store in pom.xml's argLine lead the
 * client there.
 */
class TencentCloudOssServiceTest {
    private static final String BUCKET = "cos-test-1250000000";
    private static final byte[] CONTENT = "hello cos".getBytes(StandardCharsets.UTF_8);
    private static S3Proxy server;
    private static BlobStore store;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        store.createContainerInLocation(null, BUCKET);
        server = S3Proxy.builder()
                .blobStore(store)
                .secureEndpoint(URI.create("https://127.0.0.1:443"))
                .keyStore("stubs/cos-standin.p12", "changeit")
                .virtualHost("cos.ap-guangzhou.myqcloud.com")
                .awsAuthentication(AuthenticationType.NONE, null, null)
                .build();
        server.start();
        while (!"STARTED".equals(server.getState())) {
            Thread.sleep(10);
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    private static IOssService service(boolean privateMode) {
        return new TencentCloudOssService(CosTestConfig.of(BUCKET, privateMode));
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

    @Test
    void uploadsFileStreamAndFileWithContentType() throws Exception {
        IOssService service = service(false);
        String urlPrefix = "https://" + BUCKET + ".ap-guangzhou/";

        assertEquals(urlPrefix + "up/file.txt", service.uploadFile("up/file.txt", file()));
        assertEquals(urlPrefix + "up/stream.txt",
                service.uploadFile("up/stream.txt", new ByteArrayInputStream(CONTENT), CONTENT.length));
        assertEquals(urlPrefix + "up/typed.txt",
                service.uploadFile("up/typed.txt", file(), UploadOptions.withContentType("text/markdown", false)));

        for (String key : List.of("up/file.txt", "up/stream.txt", "up/typed.txt")) {
            assertArrayEquals(CONTENT, stored(key));
        }
        assertEquals("text/markdown",
                store.blobMetadata(BUCKET, "up/typed.txt").getContentMetadata().getContentType());
    }

    @Test
    void downloadsStoredBytes() throws Exception {
        put("down.txt");
        try (InputStream in = service(false).downloadFile("down.txt")) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }

    @Test
    void deletesOneAndSeveralObjects() {
        List.of("del/1", "del/2", "del/3").forEach(TencentCloudOssServiceTest::put);
        IOssService service = service(false);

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
        assertTrue(service(false).doesObjectExist("exists.txt"));
        assertFalse(service(false).doesObjectExist("missing.txt"));
    }

    @Test
    void givesPublicUrlsAndSignsPrivateOnes() {
        assertEquals("https://" + BUCKET + ".ap-guangzhou/url.txt", service(false).getFileUrl("url.txt"));
        String signedHost = "https://" + BUCKET + ".cos.ap-guangzhou.myqcloud.com/url.txt?";
        String privateUrl = service(true).getFileUrl("url.txt");
        assertTrue(privateUrl.startsWith(signedHost) && privateUrl.contains("q-signature"), privateUrl);
        String signedUrl = service(false).getSignedUrl("url.txt", 60);
        assertTrue(signedUrl.startsWith(signedHost) && signedUrl.contains("q-signature"), signedUrl);
    }

    @Test
    void validatesConfig() {
        assertTrue(service(false).validateConfig());
        CosTestConfig blankKey = new CosTestConfig(" ", "cos-secret", BUCKET, "ap-guangzhou", false, null, false, "tencent");
        assertFalse(new TencentCloudOssService(blankKey).validateConfig());
    }
}
