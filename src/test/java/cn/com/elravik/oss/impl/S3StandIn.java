/*
 * Holds an in-memory jclouds blob store with one bucket and an S3Proxy serving it. The server is
 * built from a builder the caller configures, so each service test picks its own endpoint and
 * authentication. Tests seed and inspect objects directly in the store, bypassing HTTP, while the
 * two shared assert methods exercise the service.
 */
package cn.com.elravik.oss.impl;

import static org.junit.jupiter.api.Assertions.*;

import cn.com.elravik.oss.api.IOssService;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * The storage server stand-in for the tests: S3Proxy serving one bucket from a transient
 * in-memory blob store.
 */
final class S3StandIn implements AutoCloseable {
    static final byte[] CONTENT = "hello oss".getBytes(StandardCharsets.UTF_8);
    /**
     * Keeps blobs in memory, and tests read this field directly to inspect stored metadata.
     */
    final BlobStore store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
    final S3Proxy server;
    private final String bucket;

    S3StandIn(String bucket, S3Proxy.Builder builder) throws Exception {
        this.bucket = bucket;
        // The bucket must exist before any request arrives; a null location lets the store use its
        // default.
        store.createContainerInLocation(null, bucket);
        server = builder.blobStore(store).build();
        server.start();
        // Polls every 10 ms until the state is STARTED rather than assuming that start blocks
        // until the server is ready.
        while (!"STARTED".equals(server.getState())) {
            Thread.sleep(10);
        }
    }

    static File file(Path dir) throws Exception {
        // Each call makes a new temp file inside dir holding CONTENT, so callers can upload the
        // same bytes under many names.
        return Files.write(Files.createTempFile(dir, "upload", ".txt"), CONTENT).toFile();
    }

    void put(String key) {
        store.putBlob(bucket, store.blobBuilder(key).payload(CONTENT).build());
    }

    boolean exists(String key) {
        return store.blobExists(bucket, key);
    }

    byte[] stored(String key) throws Exception {
        try (InputStream in = store.getBlob(bucket, key).getPayload().openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Deletes one object, then two at once, through the service, and checks the store after each.
     */
    void assertDeletesOneAndSeveral(IOssService service) {
        List.of("del/1", "del/2", "del/3").forEach(this::put);

        service.deleteFile("del/1");
        assertFalse(exists("del/1"));
        // del/2 is checked here to show that deleteFile removed only its own key.
        assertTrue(exists("del/2"));
        service.deleteFiles(List.of("del/2", "del/3"));
        assertFalse(exists("del/2"));
        assertFalse(exists("del/3"));
    }

    void assertTellsWhetherObjectExists(IOssService service) {
        put("exists.txt");
        assertTrue(service.doesObjectExist("exists.txt"));
        assertFalse(service.doesObjectExist("missing.txt"));
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
