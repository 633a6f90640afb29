/*
 * Checks the parts of FileOperations and the S3 helpers that need no server. These are resolving
 * local paths and file URIs, creating and removing temporary files and folders, and parsing,
 * writing and navigating S3ObjectReference values and S3 URLs.
 */
package com.lanteno.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.common.io.api.S3ObjectReference;
import com.lanteno.common.io.impl.S3FileOperationHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileOperationsTest {

    @Test
    void localFilesAreObtainedByPathAndFileUri(@TempDir File folder) throws IOException {
        File file = new File(folder, "local.txt");
        Files.writeString(file.toPath(), "here");

        // A plain path and a file: URI both resolve to the same local File.
        assertEquals(file, FileOperations.obtain(file.getPath()));
        assertEquals(file, FileOperations.obtain(file.toURI().toString()));
        // A missing local file and an http URL outside S3 both fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> FileOperations.obtain(new File(folder, "none.txt").getPath()));
        assertThrows(IllegalStateException.class, () -> FileOperations.obtain("http://example.org/data.bin"));
    }

    @Test
    void tempFilesLandInNewFoldersAndCleanupRemovesFilesAndFolders() throws IOException {
        File first = FileOperations.createTempFile();
        File named = FileOperations.createTempFile("named.txt");
        assertEquals("named.txt", named.getName());
        // Each temporary file gets a new folder of its own. The folder exists at once, but the
        // file itself is not created.
        assertNotEquals(first.getParentFile(), named.getParentFile());
        assertTrue(named.getParentFile().isDirectory());
        assertFalse(named.exists());
        File inRoot = FileOperations.createFileInRootTempFolder("root.txt");
        // The per-file folders all sit in one root temporary folder, and
        // createFileInRootTempFolder places its file directly in that root.
        assertEquals(named.getParentFile().getParentFile(), inRoot.getParentFile());

        Files.writeString(named.toPath(), "x");
        File nested = new File(first.getParentFile(), "sub/deep.txt");
        nested.getParentFile().mkdirs();
        Files.writeString(nested.toPath(), "y");
        // cleanupFiles takes files and folders alike, and removes a folder together with its
        // nested subfolder.
        FileOperations.cleanupFiles(List.of(named, first.getParentFile()));
        // The folder of named is removed separately, by its path.
        FileOperations.cleanupFile(named.getParentFile().getPath());
        assertFalse(named.getParentFile().exists());
        assertFalse(first.getParentFile().exists());
    }

    @Test
    void s3ReferencesParseWriteAndNavigate() {
        // The pipe separates the bucket from the key.
        S3ObjectReference reference = S3ObjectReference.parseFileReference("data|runs/x/a.raw");
        assertEquals(new S3ObjectReference("data", "runs/x/a.raw"), reference);
        assertEquals("data|runs/x/a.raw", reference.asDelimitedPath());
        assertEquals("a.raw", reference.extractFilename());
        // parentReference keeps a trailing slash: runs/x/a.raw becomes runs/x/, which becomes
        // runs/.
        assertEquals("runs/x/", reference.parentReference().getKey());
        assertEquals("runs/", reference.parentReference().parentReference().getKey());
        // childReference adds a slash only when the key lacks one: runs/x/a.raw with b gives
        // runs/x/a.raw/b, while runs/ with b gives runs/b.
        assertEquals("runs/x/a.raw/b", reference.childReference("b").getKey());
        assertEquals("runs/b", new S3ObjectReference("data", "runs/").childReference("b").getKey());
        assertTrue(S3ObjectReference.isValidReference("data|key"));
        assertFalse(S3ObjectReference.isValidReference("data-key"));
        // A reference with an empty key is refused with WrongS3ReferenceException.
        assertThrows(WrongS3ReferenceException.class, () -> S3ObjectReference.parseFileReference("data|"));
        // Ordering compares the bucket first and the key only after that, so bucket a with key z
        // comes before bucket b.
        assertTrue(new S3ObjectReference("a", "z").compareTo(new S3ObjectReference("b", "a")) < 0);
        assertTrue(new S3ObjectReference("a", "z").compareTo(new S3ObjectReference("a", "b")) > 0);
    }

    @Test
    void s3UrlsAreParsedAndWritten() {
        assertEquals(new S3ObjectReference("bucket", "dir/key.bin"),
                S3FileOperationHandler.parseS3Parameters("http://bucket.s3.amazonaws.com/dir/key.bin"));
        // The scheme is optional, and a host outside s3.amazonaws.com gives null.
        assertEquals(new S3ObjectReference("bucket", "key"), S3FileOperationHandler.parseS3Parameters("bucket.s3.amazonaws.com/key"));
        assertNull(S3FileOperationHandler.parseS3Parameters("http://example.org/dir/key.bin"));
        // A trailing slash on the key is dropped from the URL.
        assertEquals("http://bucket.s3.amazonaws.com/dir", S3FileOperationHandler.getFinalURL("bucket", "dir/"));
        assertEquals("http://bucket.s3.amazonaws.com/dir/key", S3FileOperationHandler.getFinalURL("bucket", "dir/key"));
    }
}
