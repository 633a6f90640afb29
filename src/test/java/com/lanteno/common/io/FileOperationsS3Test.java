/*
 * Runs FileOperations' S3 upload, download, listing, presence and deletion calls against a local
 * S3Proxy that serves an in-memory jclouds blob store. The store and the proxy are created once
 * and shared by all tests, so objects from one test stay visible to the others. That is why each
 * test keeps to its own key prefix. Objects are written either through FileOperations or directly
 * into the store with put. The direct route can create keys such as folder markers that
 * FileOperations would not create.
 */
package com.lanteno.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.common.io.api.S3ObjectReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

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
 * FileOperations against S3Proxy, started here on the loopback endpoint that amazon.properties
 * names, with its keys and an empty default bucket.
 */
class FileOperationsS3Test {

    /**
     * Taken as the same name as the default-bucket property: objects uploaded without a bucket are
     * read back under this name.
     */
    private static final String BUCKET = "datacube";
    /**
     * The URL form of the bucket root that FileOperations returns and lists; keys are appended
     * after the slash.
     */
    private static final String ROOT = "http://datacube.s3.amazonaws.com/";
    /**
     * Filled once from amazon.properties, then read by start() for the endpoint and the access
     * key.
     */
    private static final Properties settings = new Properties();
    private static BlobStore store;
    private static S3Proxy proxy;

    @TempDir
    File folder;

    @BeforeAll
    static void startStandIn() throws Exception {
        try (InputStream in = FileOperationsS3Test.class.getClassLoader().getResourceAsStream("amazon.properties")) {
            settings.load(in);
        }
        // The "transient" provider keeps blobs in memory, and the bucket must exist before the
        // proxy serves requests.
        store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        store.createContainerInLocation(null, settings.getProperty("default-bucket"));
        proxy = start(settings.getProperty("secretKey"));
    }

    private static S3Proxy start(String secretKey) throws Exception {
        S3Proxy started = S3Proxy.builder()
                .blobStore(store)
                .endpoint(URI.create(settings.getProperty("endpoint")))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, settings.getProperty("accessKey"), secretKey)
                .build();
        started.start();
        // start() can return before the server is up, so the state is polled every 10 ms until it
        // is STARTED. There is no time limit on the wait.
        while (!"STARTED".equals(started.getState())) {
            Thread.sleep(10);
        }
        return started;
    }

    private static void put(String key, String content) {
        // Writes straight into the blob store, going through neither FileOperations nor the proxy.
        store.putBlob(BUCKET, store.blobBuilder(key).payload(content).build());
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        proxy.stop();
    }

    private File file(String path, String content) throws IOException {
        File file = new File(folder, path);
        // Parent folders are created so that nested paths such as run1/sub/deep.txt can be
        // written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static String content(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    @Test
    void uploadedFilesAreObtainedBackInEveryForm() throws IOException {
        String url = FileOperations.uploadToS3(file("a.txt", "alpha"), BUCKET, "files/a.txt");
        // The returned URL is the bucket host followed by the key.
        assertEquals("http://datacube.s3.amazonaws.com/files/a.txt", url);
        FileOperations.uploadToS3(file("b.txt", "beta"), "files/b.txt");

        assertEquals("alpha", content(FileOperations.obtain(url)));
        assertEquals("beta", content(FileOperations.obtainFromS3(BUCKET, "files/b.txt")));
        assertEquals("beta", content(FileOperations.obtainFromS3("files/b.txt")));
        assertEquals("alpha", content(FileOperations.obtainFromS3(new S3ObjectReference(BUCKET, "files/a.txt"))));
        File target = new File(folder, "copy/a.txt");
        // When a target file is given, that same file is filled and returned.
        assertEquals(target, FileOperations.obtainFromS3(new S3ObjectReference(BUCKET, "files/a.txt"), target));
        assertEquals("alpha", content(target));
        File named = FileOperations.obtainFromS3(BUCKET, "files/b.txt", "named.txt");
        assertEquals("named.txt", named.getName());
        assertEquals("beta", content(named));

        // A missing key fails with IllegalStateException rather than giving an empty file.
        assertThrows(IllegalStateException.class, () -> FileOperations.obtainFromS3("files/missing.txt"));
    }

    @Test
    void foldersAreUploadedAndObtainedBackWithTheirSubfolders() throws IOException {
        File run = new File(folder, "run1");
        file("run1/top.txt", "top");
        file("run1/sub/deep.txt", "deep");

        S3ObjectReference uploaded = FileOperations.uploadFolderToS3(run, "runs");
        // The returned key may end with a slash, so the trailing slash is removed before
        // comparing.
        assertEquals("runs/run1", uploaded.getKey().replaceAll("/$", ""));

        // Every obtainFolderFromS3 overload has to rebuild the sub folder, not only the top-level
        // files.
        File parallel = FileOperations.obtainFolderFromS3(BUCKET, "runs/run1", 2);
        assertEquals("top", content(new File(parallel, "top.txt")));
        assertEquals("deep", content(new File(parallel, "sub/deep.txt")));

        File given = new File(folder, "given");
        assertEquals(given, FileOperations.obtainFolderFromS3(BUCKET, "runs/run1", given));
        assertEquals("deep", content(new File(given, "sub/deep.txt")));
        assertEquals("top", content(new File(FileOperations.obtainFolderFromS3(BUCKET, "runs/run1"), "top.txt")));

        // The contents go directly under flat/, without the run1 folder name that uploadFolderToS3
        // keeps.
        FileOperations.uploadFolderContentsToS3(run, new S3ObjectReference(BUCKET, "flat"));
        assertTrue(FileOperations.isPresentAtS3("flat/sub/deep.txt"));
        // listItems returns full URLs in key order and includes nested keys: flat/sub/ sorts
        // before flat/top.txt.
        assertEquals(List.of("http://datacube.s3.amazonaws.com/flat/sub/deep.txt", "http://datacube.s3.amazonaws.com/flat/top.txt"),
                FileOperations.listItems("http://datacube.s3.amazonaws.com/flat"));
    }

    @Test
    void presenceAndDeletionByPrefix() throws IOException {
        FileOperations.uploadToS3(file("x.txt", "x"), "gone/x.txt");
        FileOperations.uploadToS3(file("y.txt", "y"), "gone/deeper/y.txt");
        FileOperations.uploadToS3(file("z.txt", "z"), "kept/z.txt");

        assertTrue(FileOperations.isPresentAtS3("gone/x.txt"));
        assertFalse(FileOperations.isPresentAtS3("gone/none.txt"));
        // Presence by reference matches a key prefix: "gone/dee" is not a full key, but
        // "gone/deeper/y.txt" starts with it.
        assertTrue(FileOperations.isPresentAtS3(new S3ObjectReference(BUCKET, "gone/dee")));

        // Everything under the prefix goes, including the nested gone/deeper/y.txt.
        FileOperations.deleteFromS3("gone/");
        assertFalse(FileOperations.isPresentAtS3(new S3ObjectReference(BUCKET, "gone")));
        assertTrue(FileOperations.isPresentAtS3("kept/z.txt"));

        // A prefix without a trailing slash also removes kept/z.txt.
        FileOperations.deleteFromS3(new S3ObjectReference(BUCKET, "kept"));
        assertFalse(FileOperations.isPresentAtS3("kept/z.txt"));
    }

    @Test
    void aRefusedDownloadFailsInsteadOfSavingTheRefusal() throws Exception {
        String url = FileOperations.uploadToS3(file("c.txt", "gamma"), "refused/c.txt");
        // The proxy is restarted on the same endpoint with a secret key that no longer matches the
        // one the client signs with.
        proxy.stop();
        proxy = start("another-secret"); // refuses every signature with 403
        try {
            assertThrows(IllegalStateException.class, () -> FileOperations.obtain(url));
        } finally {
            proxy.stop();
            proxy = start(settings.getProperty("secretKey"));
        }
    }

    @Test
    void folderMarkersAreSkippedAndAFileThatCannotBeWrittenFailsTheFolder() throws IOException {
        // An empty key ending in a slash acts as a folder marker. The download has to skip it
        // rather than write a file named sub, or sub/x.txt could not be created.
        put("marked/sub/", "");
        put("marked/sub/x.txt", "x");
        assertEquals("x", content(new File(FileOperations.obtainFolderFromS3(BUCKET, "marked"), "sub/x.txt")));

        // "a" is a file, so "a/b" has no folder to go into.
        put("clash/a", "a");
        put("clash/a/b", "b");
        // One file that cannot be written fails the whole folder download with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> FileOperations.obtainFolderFromS3(BUCKET, "clash"));
    }

    @Test
    void listingAndDeletionGoPastTheFirstListingPage() {
        // 1001 keys are more than the 1000 that one S3 listing page returns, so listing and
        // deletion must fetch the following pages. Zero padding keeps the keys in numeric order.
        for (int i = 0; i < 1001; i++) {
            put(String.format("bulk/%04d", i), "x");
        }
        put("later/x", "x");

        // A key outside bulk/: the listing for later must return it alone.
        assertEquals(List.of(ROOT + "later/x"), FileOperations.listItems(ROOT + "later"));
        assertEquals(1001, FileOperations.listItems(ROOT + "bulk").size());
        FileOperations.deleteFromS3("bulk/");
        assertFalse(FileOperations.isPresentAtS3(new S3ObjectReference(BUCKET, "bulk")));
    }
}
