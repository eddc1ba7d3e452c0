/*
 * Checks what LocalFileSystemConfig derives from a base path alone: endpoint, bucket name,
 * provider local, private mode and no keys.
 */
package cn.com.elravik.oss.config;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LocalFileSystemConfigTest {

    @Test
    void derivesEndpointAndBucketFromBasePathAndHasNoKeys() {
        LocalFileSystemConfig config = new LocalFileSystemConfig();
        config.setBasePath("/data/oss");
        config.setPrivate(true);

        assertEquals("file:///data/oss", config.getEndpoint());
        assertEquals("/data/oss", config.getBucketName());
        assertEquals("local", config.getProvider());
        assertTrue(config.isPrivateMode());
        assertNull(config.getAccessKeyId());
        assertNull(config.getAccessKeySecret());
    }
}
