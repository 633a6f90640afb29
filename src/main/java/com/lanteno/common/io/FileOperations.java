/*
 * Gives one static entry point for obtaining, uploading, listing and deleting files, with the
 * remote work delegated to a shared S3FileOperationHandler. The generic obtain call tries the
 * handler list in order, S3 first and then local, and uses the first one that accepts the uri. It
 * also creates temp file references in fresh temp directories and deletes local files or whole
 * directories, logging failures instead of throwing.
 */
package com.lanteno.common.io;

import com.google.common.io.Files;
import com.lanteno.common.io.api.FileOperationHandler;
import com.lanteno.common.io.api.S3ObjectReference;
import com.lanteno.common.io.impl.LocalFileOperationHandler;
import com.lanteno.common.io.impl.S3FileOperationHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("UnusedDeclaration")
public class FileOperations {

    /**
     * Shared instance used by every S3 method here and also the first entry in HANDLERS.
     */
    public static final S3FileOperationHandler S3_HANDLER = new S3FileOperationHandler();
    /**
     * Order matters: obtain stops at the first handler whose accept returns true, so the S3
     * handler is asked before the local one.
     */
    private static final List<? extends FileOperationHandler> HANDLERS =
            Arrays.asList(
                    FileOperations.S3_HANDLER,
                    new LocalFileOperationHandler()
            );
    private static final Logger LOG = Logger.getLogger(FileOperations.class);

    /**
     * Gives a file for this uri, using the first handler that accepts it
     */
    public static File obtain(String uri){
        for(FileOperationHandler handler : HANDLERS){
            if(handler.accept(uri)){
                return handler.readFile(uri);
            }
        }

        // Reached only when no handler in the list accepts the uri.
        throw new IllegalStateException("No appropriate handler found for resource: " + uri);
    }

    public static File obtainFromS3(String bucket, String key) {
        return S3_HANDLER.readFileFromS3(bucket, key);
    }
    
    public static File obtainFromS3(S3ObjectReference reference) {
        return S3_HANDLER.readFileFromS3(reference.getBucket(), reference.getKey());
    }

    public static File obtainFromS3(S3ObjectReference reference, File targetFile) {
        return S3_HANDLER.readFileFromS3(reference.getBucket(), reference.getKey(), targetFile);
    }
    
    public static File obtainFromS3(String bucket, String key, String targetFilename) {
        return S3_HANDLER.readFileFromS3(bucket, key, targetFilename);
    }
    
    public static File obtainFromS3(String key){
        com.lanteno.common.logging.Logger.debug("Obtaining the object from S3: "+ key);
        return S3_HANDLER.readFileFromS3(key);
    }

    public static String uploadToS3(File file, String bucket, String key) {
        return S3_HANDLER.uploadFile(bucket, key, file);
    }

    public static String uploadToS3(File file, String key) {
        return S3_HANDLER.uploadFile(file, key);
    }

    public static S3ObjectReference uploadFolderToS3(File folder, String virtualDirectoryPrefix) {
        return S3_HANDLER.uploadDirectory(folder, virtualDirectoryPrefix);
    }

    public static S3ObjectReference uploadFolderToS3(File folder, S3ObjectReference target) {
        return S3_HANDLER.uploadDirectory(folder, target);
    }

    public static S3ObjectReference uploadFolderContentsToS3(File folder, S3ObjectReference target) {
        return S3_HANDLER.uploadDirectoryContents(folder, target);
    }

    public static void deleteFromS3(String remoteFile){
        S3_HANDLER.delete(remoteFile);
    }

    public static void deleteFromS3(S3ObjectReference remoteFile){
        S3_HANDLER.delete(remoteFile);
    }

    public static boolean isPresentAtS3(String key){
        return S3_HANDLER.exists(key);
    }

    public static boolean isPresentAtS3(S3ObjectReference reference){
        return S3_HANDLER.exists(reference);
    }

    /**
     * Each call creates a new directory and returns a path named by the current millisecond time
     * inside it; the file itself is not created.
     */
    public static File createTempFile(){
        File tempDir = Files.createTempDir();
        return new File(tempDir, "" + System.currentTimeMillis());
    }

    /**
     * A null or empty name falls back to the timestamp-named variant.
     */
    public static File createTempFile(String filename){
        //returns a reference to a non-existing file inside a new temp folder
        if (filename == null || filename.isEmpty()) return createTempFile();

        File tempDir = Files.createTempDir();
        return new File(tempDir, filename);
    }

    /**
     * Only the parent path of the new directory is kept: the directory is deleted again at once,
     * so the file lands directly in the system temp folder, where same-named files from other
     * calls would collide.
     */
    public static File createFileInRootTempFolder(String filename){
        File tempDir = Files.createTempDir();
        cleanupFile(tempDir);
        //the point is to create a file in a folder other than newly created, not a folder next to new one
        return new File(tempDir.getParentFile(), filename);
    }

    public static List<String> listItems(String path){
        return S3_HANDLER.listItems(path);
    }

    public static File obtainFolderFromS3(String bucket, String key) {
        return S3_HANDLER.readFolderFromS3(bucket, key);
    }

    public static File obtainFolderFromS3(String bucket, String key, int parallelism) {
        return S3_HANDLER.readFolderFromS3(bucket, key, parallelism);
    }

    /**
     * Uses a parallelism of 1.
     */
    public static File obtainFolderFromS3(String bucket, String key, File tmpFolder) {
        return obtainFolderFromS3(bucket, key, tmpFolder, 1);
    }

    public static File obtainFolderFromS3(String bucket, String key, File tmpFolder, int parallelism) {
        return S3_HANDLER.readFolderFromS3(bucket, key, tmpFolder, parallelism);
    }

    /**
     * A null path is ignored.
     */
    public static void cleanupFile(String tempContentsPath) {
        if(null != tempContentsPath) {
            File toDelete = new File(tempContentsPath);
            cleanupFile(toDelete);
        }
    }

    public static void cleanupFiles(List<File> files) {
        for (File file : files) {
            cleanupFile(file);
        }
    }

    /**
     * A missing path is ignored. A file is deleted directly and a directory recursively through
     * commons-io; failures are logged and never thrown, so callers cannot tell whether the delete
     * succeeded.
     */
    public static void cleanupFile(File toDelete) {
        if (toDelete.exists()) {
            if (toDelete.isFile()) {
                boolean delete = toDelete.delete();
                if (!delete) {
                    LOG.error("Cannot cleanup file: " + toDelete.getAbsolutePath());
                }
            } else if (toDelete.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(toDelete);
                } catch (IOException e) {
                    LOG.error("Cannot cleanup folder: " + toDelete.getAbsolutePath(), e);
                }
            } else {
                LOG.warn("Cannot cleanup file: " + toDelete);
            }
        }
    }
}
