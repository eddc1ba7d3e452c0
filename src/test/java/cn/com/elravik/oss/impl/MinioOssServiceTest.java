/*
 * Starts one S3Proxy server on a free loopback port with V2/V4 signing and the minio credentials,
 * then drives MinioOssService against it. Uploads, downloads, deletes and existence checks are
 * confirmed in S3StandIn's in-memory store, and generated URLs are confirmed by fetching them. The
 * server lives for the whole class, so the tests share one bucket and use distinct keys.
 */
package cn.com.elravik.oss.impl;

import static cn.com.elravik.oss.impl.S3StandIn.CONTENT;
import static cn.com.elravik.oss.impl.S3StandIn.file;
import static org.junit.jupiter.api.Assertions.*;

import cn.com.elravik.oss.api.IOssService;
import cn.com.elravik.oss.api.UploadOptions;
import cn.com.elravik.oss.config.LocalFileSystemConfig;
import cn.com.elravik.oss.config.MinioConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs MinioOssService against S3Proxy, the stand-in for a MinIO server, on a loopback port.
 */
class MinioOssServiceTest {
    private static final String BUCKET = "minio-test";
    private static S3StandIn standIn;
    private static String endpoint;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and getPort then reports the port actually bound.
        standIn = new S3StandIn(BUCKET, S3Proxy.builder()
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "minio-id", "minio-secret"));
        endpoint = "127.0.0.1:" + standIn.server.getPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        standIn.close();
    }

    /**
     * The credentials match those given to the server, so signed requests pass its check. A null
     * customDomain keeps the endpoint in URLs.
     */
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

    /**
     * A plain GET with no credentials, so a successful read shows that the URL alone grants
     * access.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void uploadsFileStreamAndFileWithOptions() throws Exception {
        IOssService service = service();

        assertTrue(service.uploadFile("up/file.txt", file(dir)).contains("up/file.txt"));
        assertTrue(service.uploadFile("up/stream.txt", new ByteArrayInputStream(CONTENT), CONTENT.length)
                .contains("up/stream.txt"));
        // A public upload with options returns a path-style URL: endpoint, then bucket, then key.
        assertEquals("http://" + endpoint + "/" + BUCKET + "/up/options.txt",
                service.uploadFile("up/options.txt", file(dir), UploadOptions.publicFile()));

        for (String key : List.of("up/file.txt", "up/stream.txt", "up/options.txt")) {
            assertArrayEquals(CONTENT, standIn.stored(key));
        }
    }

    @Test
    void downloadsStoredBytes() throws Exception {
        standIn.put("down.txt");
        try (InputStream in = service().downloadFile("down.txt")) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }

    @Test
    void deletesOneAndSeveralObjects() {
        standIn.assertDeletesOneAndSeveral(service());
    }

    @Test
    void tellsWhetherObjectExists() {
        standIn.assertTellsWhetherObjectExists(service());
    }

    @Test
    void signedUrlsFetchTheObjectAndCustomDomainReplacesEndpoint() throws Exception {
        standIn.put("url.txt");
        assertArrayEquals(CONTENT, fetch(service().getFileUrl("url.txt")));
        assertArrayEquals(CONTENT, fetch(service().getSignedUrl("url.txt", 60)));

        // Even with private mode off, getFileUrl carries a query string. The custom domain
        // replaces only host:port, keeping the bucket and key in the path.
        String cdnUrl = new MinioOssService(config(false, "cdn.example.com")).getFileUrl("url.txt");
        assertTrue(cdnUrl.startsWith("http://cdn.example.com/" + BUCKET + "/url.txt?"), cdnUrl);

        // privateFile(120L) sets the expiry, which appears as X-Amz-Expires=120 in the returned
        // signed URL, and the fetch confirms that URL works.
        String privateUrl = new MinioOssService(config(true, null))
                .uploadFile("private.txt", file(dir), UploadOptions.privateFile(120L));
        assertTrue(privateUrl.contains("X-Amz-Expires=120"), privateUrl);
        assertArrayEquals(CONTENT, fetch(privateUrl));
    }

    @Test
    void validatesConfigAndRefusesOtherConfigTypes() {
        assertTrue(service().validateConfig());
        MinioConfig blankKey = config(false, null);
        // A secret that is only a space counts as missing, so blank values fail validation, not
        // just null or empty ones.
        blankKey.setAccessKeySecret(" ");
        assertFalse(new MinioOssService(blankKey).validateConfig());
        // A config of any other type is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new MinioOssService(new LocalFileSystemConfig()));
    }
}
