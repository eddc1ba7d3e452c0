/*
 * Checks the UploadOptions factory presets. largeFile and privateFile come out private and
 * publicFile public, each preset carries the value it was given, and only largeFile enables
 * multipart.
 */
package cn.com.elravik.oss.api;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UploadOptionsTest {
    private static final long FIVE_MIB = 5 * 1024 * 1024;

    @Test
    void presetsSetAccessAndOnlyLargeFileUsesMultipart() {
        // 8 MiB differs from the 5 MiB default, so equality shows the argument replaced the
        // default.
        UploadOptions large = UploadOptions.largeFile(true, 8 * 1024 * 1024);
        assertTrue(large.isPrivate());
        assertTrue(large.isUseMultipart());
        assertEquals(8 * 1024 * 1024, large.getPartSize());

        UploadOptions privateFile = UploadOptions.privateFile(600L);
        assertTrue(privateFile.isPrivate());
        assertEquals(600L, privateFile.getExpireTime());

        UploadOptions typed = UploadOptions.withContentType("image/png", true);
        assertEquals("image/png", typed.getContentType());
        UploadOptions acl = UploadOptions.withAcl("public-read", false);
        assertEquals("public-read", acl.getAcl());
        assertFalse(UploadOptions.publicFile().isPrivate());

        // FIVE_MIB is 5,242,880 bytes, the part size every preset without multipart keeps.
        for (UploadOptions options : new UploadOptions[]{UploadOptions.publicFile(), privateFile, typed, acl}) {
            assertFalse(options.isUseMultipart());
            assertEquals(FIVE_MIB, options.getPartSize());
        }
    }
}
