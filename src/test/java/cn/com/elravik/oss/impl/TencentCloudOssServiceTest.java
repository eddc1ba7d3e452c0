/*
 * Drives TencentCloudOssService against S3Proxy serving HTTPS on port 443 under the COS virtual
 * host for ap-guangzhou, so the client's bucket-in-host URLs reach it. Stored results are checked
 * in S3StandIn's store. URLs are checked by shape only, because the server accepts requests
 * without authentication. Each test builds its service from CosTestConfig, and the privateMode
 * flag decides whether getFileUrl is expected to sign.
 */
package cn.com.elravik.oss.impl;

import static cn.com.elravik.oss.impl.S3StandIn.CONTENT;
import static cn.com.elravik.oss.impl.S3StandIn.file;
import static org.junit.jupiter.api.Assertions.*;

import cn.com.elravik.oss.CosTestConfig;
import cn.com.elravik.oss.api.IOssService;
import cn.com.elravik.oss.api.UploadOptions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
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
    /**
     * This is the expected public URL prefix: the bucket as a subdomain of the regional COS host,
     * then the key.
     */
    private static final String PUBLIC_URL = "https://" + BUCKET + ".cos.ap-guangzhou.myqcloud.com/";
    private static S3StandIn standIn;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // The client connects over HTTPS on the default port, so the server needs port 443 and a
        // keystore for that host. virtualHost lets S3Proxy read the bucket from the Host header.
        standIn = new S3StandIn(BUCKET, S3Proxy.builder()
                .secureEndpoint(URI.create("https://127.0.0.1:443"))
                .keyStore("stubs/cos-standin.p12", "changeit")
                .virtualHost("cos.ap-guangzhou.myqcloud.com")
                .awsAuthentication(AuthenticationType.NONE, null, null));
    }

    @AfterAll
    static void stopServer() throws Exception {
        standIn.close();
    }

    private static IOssService service(boolean privateMode) {
        return new TencentCloudOssService(CosTestConfig.of(BUCKET, privateMode));
    }

    @Test
    void uploadsFileStreamAndFileWithContentType() throws Exception {
        IOssService service = service(false);

        // Each upload returns the public URL with no query, since private mode is off.
        assertEquals(PUBLIC_URL + "up/file.txt", service.uploadFile("up/file.txt", file(dir)));
        assertEquals(PUBLIC_URL + "up/stream.txt",
                service.uploadFile("up/stream.txt", new ByteArrayInputStream(CONTENT), CONTENT.length));
        assertEquals(PUBLIC_URL + "up/typed.txt",
                service.uploadFile("up/typed.txt", file(dir), UploadOptions.withContentType("text/markdown", false)));

        for (String key : List.of("up/file.txt", "up/stream.txt", "up/typed.txt")) {
            assertArrayEquals(CONTENT, standIn.stored(key));
        }
        // The content type from the options is stored as the object's metadata, read back here
        // from the store.
        assertEquals("text/markdown",
                standIn.store.blobMetadata(BUCKET, "up/typed.txt").getContentMetadata().getContentType());
    }

    @Test
    void downloadsStoredBytes() throws Exception {
        standIn.put("down.txt");
        try (InputStream in = service(false).downloadFile("down.txt")) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }

    @Test
    void deletesOneAndSeveralObjects() {
        standIn.assertDeletesOneAndSeveral(service(false));
    }

    @Test
    void tellsWhetherObjectExists() {
        standIn.assertTellsWhetherObjectExists(service(false));
    }

    @Test
    void givesPublicUrlsAndSignsPrivateOnes() {
        String publicUrl = PUBLIC_URL + "url.txt";
        assertEquals(publicUrl, service(false).getFileUrl("url.txt"));
        // Both getFileUrl in private mode and getSignedUrl append a query carrying q-signature to
        // the public URL. Nothing verifies that signature, so only its shape is tested.
        String signedPrefix = publicUrl + "?";
        String privateUrl = service(true).getFileUrl("url.txt");
        assertTrue(privateUrl.startsWith(signedPrefix) && privateUrl.contains("q-signature"), privateUrl);
        String signedUrl = service(false).getSignedUrl("url.txt", 60);
        assertTrue(signedUrl.startsWith(signedPrefix) && signedUrl.contains("q-signature"), signedUrl);
    }

    @Test
    void validatesConfig() {
        assertTrue(service(false).validateConfig());
        // This is the same config as CosTestConfig.of except for a blank access key id, which
        // validation rejects.
        CosTestConfig blankKey = new CosTestConfig(" ", "cos-secret", BUCKET, "ap-guangzhou", false, null, false, "tencent");
        assertFalse(new TencentCloudOssService(blankKey).validateConfig());
    }
}
