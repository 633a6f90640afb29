package com.lanteno.common.io.impl;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.lanteno.common.io.FileOperations;
import com.lanteno.common.io.api.FileOperationHandler;
import com.lanteno.common.io.api.S3ObjectReference;
import com.lanteno.common.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class S3FileOperationHandler implements FileOperationHandler {

    private static final String URL_REGEX = "^(" + S3FileOperationHandler.HTTP_PROTOCOL_PREFIX + "\\/\\/)??([^:\\/\\s]+)(\\" + S3FileOperationHandler.DOT + S3FileOperationHandler.AMAZON_S3_HOSTNAME + ")" + "(\\/.+)$";

    /**
     * One static pool of 50 threads, shared by every instance and by every TransferManager they
     * build.
     */
    private static final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(50);

    /**
     * Property names that the constructor reads from amazon.properties.
     */
    public static final String ACCESS_KEY = "accessKey";
    public static final String SECRET_KEY = "secretKey";
    public static final String DEFAULT_BUCKET = "default-bucket";
    /**
     * Optional: an S3-compatible service to use in place of Amazon S3, reached with path-style
     * access.
     */
    public static final String ENDPOINT = "endpoint";
    public static final String AMAZON_PROPERTIES_FILENAME = "amazon.properties";
    /**
     * Also used after a backslash inside URL_REGEX, and between bucket and host in getFinalURL.
     */
    public static final String DOT = ".";
    /**
     * Total download tries per object in readFileFromS3, counting the first one.
     */
    public static final int MAX_RETRY_ATTEMPTS = 5;
    /**
     * Requested page size for listings; a page may hold fewer keys, so callers that need every key
     * follow isTruncated.
     */
    public static final int MAX_KEYS = 500000;

    private final AWSCredentials credentials;
    /**
     * Bucket for the overloads that take no bucket argument.
     */
    private final String defaultBucket;
    private final String endpoint;


    /**
     * Reads accessKey, secretKey, default-bucket and endpoint from amazon.properties on the
     * classpath. An absent property leaves the matching value null.
     */
    public S3FileOperationHandler() {
        try (InputStream is = S3FileOperationHandler.class.getClassLoader().getResourceAsStream(AMAZON_PROPERTIES_FILENAME)) {
            Properties properties = new Properties();
            properties.load(is);
            String accessKey = properties.getProperty(ACCESS_KEY);
            String secretKey = properties.getProperty(SECRET_KEY);
            defaultBucket = properties.getProperty(DEFAULT_BUCKET);
            endpoint = properties.getProperty(ENDPOINT);
            credentials = new BasicAWSCredentials(accessKey, secretKey);
        } catch (IOException e) {
            throw new RuntimeException("Cannot find S3 credentials", e);
        }
    }

    /**
     * Builds a new client on each call, so operations share only the credentials and the endpoint.
     * With an endpoint set, requests go to it and carry the bucket in the path instead of the host
     * name.
     */
    private AmazonS3Client getS3Client() {
        AmazonS3Client client = new AmazonS3Client(credentials);
        if (endpoint != null) {
            client.setEndpoint(endpoint);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return client;
    }

    /**
     * Each call builds its own manager around a new client, and callers shut it down in finally
     * once the transfer ends.
     */
    private TransferManager getTransferManager() {
        // false: a finalized manager must not shut down the shared pool.
        return new TransferManager(getS3Client(), executor, false);
    }

    @Override
    public boolean accept(String uri) {
        // The null check comes first because Pattern.matcher throws NullPointerException on null
        // input.
        return uri != null && parseS3Parameters(uri) != null;
    }

    public static S3ObjectReference parseS3Parameters(String uri) {
        // A URI that does not match gives null, not an exception.
        final Pattern pattern = Pattern.compile(URL_REGEX);
        final Matcher matcher = pattern.matcher(uri);
        if (matcher.find()) {
            String bucket = matcher.group(2);
            StringBuilder rawRemotePath = new StringBuilder(matcher.group(4));
            // Group 4 always starts with the slash after the host, so dropping it turns
            // "/dir/f.txt" into the key "dir/f.txt".
            if ('/' == rawRemotePath.charAt(0)) {
                rawRemotePath.deleteCharAt(0);
            }
            final String remotePath = rawRemotePath.toString();
            return new S3ObjectReference(bucket, remotePath);
        } else {
            return null;
        }
    }

    @Override
    public File readFile(String uri) {
        // Requires a URI that accept takes; otherwise parseS3Parameters returns null and getBucket
        // throws NullPointerException.
        S3ObjectReference s3Parameters = parseS3Parameters(uri);
        String bucket = s3Parameters.getBucket();
        String remotePath = s3Parameters.getKey();
        return readFileFromS3(bucket, remotePath);
    }

    public File readFileFromS3(String bucket, String remotePath) {
        return readFileFromS3(bucket, remotePath, "");
    }

    public File readFileFromS3(String bucket, String remotePath, String targetFilename) {
        File tempFile = FileOperations.createTempFile(targetFilename);
        return readFileFromS3(bucket, remotePath, tempFile);
    }

    public File readFileFromS3(String bucket, String remotePath, File targetFile) {
        // Makes up to MAX_RETRY_ATTEMPTS calls with no pause between them, and any exception, a
        // 404 included, counts as one failed try. After five failures the last exception becomes
        // the cause of the IllegalStateException, whose message ends "Retry attempts failed: 5".
        Logger.debug(" - Reading file from bucket: " + bucket + ". Remote Path: " + remotePath + ". Target file: " + targetFile.getAbsolutePath());
        int attempts = 0;
        Exception exception = null;
        while (attempts < MAX_RETRY_ATTEMPTS) {
            try {
                return readFileFromS3ViaHttp(bucket, remotePath, targetFile);
            } catch (Exception e) {
                try {
                    // Removes whatever a failed try left, so the next try starts with no partial
                    // file. commons-io forceDelete also throws when the file was never created;
                    // that case is only logged.
                    FileUtils.forceDelete(targetFile);
                } catch (IOException ignored) {
                    Logger.log(" +++ Transfer failed. Cannot delete target file. Ignoring exception and retrying. Target: " + targetFile);
                }
                attempts++;
                exception = e;
            }
        }
        String errorMessage = "Cannot read the file from bucket: '" + bucket + "'; remote path: '" + remotePath + "'. Retry attempts failed: " + attempts;
        if (exception != null) {
            throw new IllegalStateException(errorMessage, exception);
        } else {
            throw new IllegalStateException(errorMessage);
        }
    }

    public File readFileFromS3(String remotePath) {
        // Reads from the bucket named by default-bucket.
        return readFileFromS3(defaultBucket, remotePath);
    }



    /**
     * Blocks until the TransferManager finishes, then returns an http URL that getFinalURL builds
     * from the names rather than one reported by S3.
     */
    public String uploadFile(String bucket,
                             String remotePath,
                             File file) {

        Logger.log("Uploading "+ file.getAbsolutePath()+" to S3. Bucket = "+ bucket+"; remote path = " + remotePath);
        TransferManager transferManager = getTransferManager();
        Upload upload = transferManager.upload(bucket, remotePath, file);
        try {
            upload.waitForCompletion();
        } catch (InterruptedException e) {
            // An interrupt during the wait surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        } finally {
            // Passing true also shuts down the S3 client made for this manager; this runs whether
            // or not the wait succeeded.
            transferManager.shutdownNow(true);
        }
        final String url = getFinalURL(bucket, remotePath);
        Logger.log("Upload complete. Destination URL is "+url);
        return url;
    }

    public String uploadFile(File file, String remotePath) {
        return uploadFile(defaultBucket, remotePath, file);
    }

    public void delete(String key) {
        // Treats the key as a prefix in the default bucket, as delete(S3ObjectReference) does.
        delete(new S3ObjectReference(defaultBucket, key));
    }

    public void delete(S3ObjectReference objectToDelete) {
        AmazonS3Client amazonS3Client = getS3Client();

        // Gathers every listing page under the key and uses the key as a plain string prefix, so
        // deleting "logs" also removes "logs/a.txt" and "logs2".
        List<S3ObjectSummary> allObjects = listAllObjects(amazonS3Client, objectToDelete.getBucket(), objectToDelete.getKey());
        final List<DeleteObjectsRequest.KeyVersion> keysToDelete = new LinkedList<DeleteObjectsRequest.KeyVersion>();
        for (S3ObjectSummary objectSummary : allObjects) {
            if (objectSummary.getKey().startsWith(objectToDelete.getKey())) {
                keysToDelete.add(new DeleteObjectsRequest.KeyVersion(objectSummary.getKey()));
            }
        }
        // One request takes at most 1000 keys; no request is sent when nothing matches.
        for (List<DeleteObjectsRequest.KeyVersion> keys : Lists.partition(keysToDelete, 1000)) {
            amazonS3Client.deleteObjects(new DeleteObjectsRequest(objectToDelete.getBucket()).withKeys(keys));
        }
    }

    /**
     * Every object whose key starts with the prefix, following isTruncated across listing pages.
     */
    private static List<S3ObjectSummary> listAllObjects(AmazonS3Client amazonS3Client, String bucket, String prefix) {
        ObjectListing listing = amazonS3Client.listObjects(bucket, prefix);
        List<S3ObjectSummary> summaries = new ArrayList<S3ObjectSummary>(listing.getObjectSummaries());
        while (listing.isTruncated()) {
            // Each follow-up page continues from where the previous listing stopped.
            listing = amazonS3Client.listNextBatchOfObjects(listing);
            summaries.addAll(listing.getObjectSummaries());
        }
        return summaries;
    }

    public S3ObjectReference uploadDirectory(File directory, String virtualFolderPrefix) {
        return uploadDirectory(directory, new S3ObjectReference(defaultBucket, virtualFolderPrefix));
    }

    public S3ObjectReference uploadDirectory(File directory, S3ObjectReference target) {
        TransferManager transferManager = getTransferManager();
        try {
            Logger.log("Uploading " + directory.getAbsolutePath() + " to S3. Target = " + target);
            // Files land under the target key plus "/" plus the directory's own name, including
            // subfolders: directory "out" with key "runs" gives keys under "runs/out/".
            final MultipleFileUpload upload = transferManager.uploadDirectory(target.getBucket(), target.getKey() + "/" + directory.getName(), directory, true);
            upload.waitForCompletion();
            Logger.log("Upload complete. Destination URL is: " + getFinalURL(upload.getBucketName(), upload.getKeyPrefix()));
            return new S3ObjectReference(upload.getBucketName(), upload.getKeyPrefix());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            transferManager.shutdownNow(true);
        }
    }

    public S3ObjectReference uploadDirectoryContents(File directory, S3ObjectReference target) {
        TransferManager transferManager = getTransferManager();
        try {
            Logger.log("Uploading " + directory.getAbsolutePath() + " contents to S3. Target = " + target);
            // Unlike uploadDirectory, this adds no directory name, so the files go straight under
            // target.getKey().
            final MultipleFileUpload upload = transferManager.uploadDirectory(target.getBucket(), target.getKey(), directory, true);
            upload.waitForCompletion();
            Logger.log("Upload complete. Destination URL is: " + getFinalURL(upload.getBucketName(), upload.getKeyPrefix()));
            return new S3ObjectReference(upload.getBucketName(), upload.getKeyPrefix());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            transferManager.shutdownNow(true);
        }
    }

    public static String getFinalURL(String bucketName, String keyPrefix) {
        String finalURL = "http://" + bucketName + DOT + AMAZON_S3_HOSTNAME + "/" + keyPrefix;
        if(finalURL.lastIndexOf("/") == finalURL.length()-1){
           finalURL = finalURL.substring(0, finalURL.length() -1);
        }
        return finalURL;
    }

    public boolean exists(String key) {
        final AmazonS3Client amazonS3Client = getS3Client();
        // getObject opens the object's content stream, and try-with-resources closes it. A missing
        // key, a denied request or a network error all reach the catch and read as false.
        try (S3Object object = amazonS3Client.getObject(defaultBucket, key)) {
            return object != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checking that there is at least one object which path starts with the given
     * key.
     */
    public boolean exists(S3ObjectReference reference) {
        final AmazonS3Client amazonS3Client = getS3Client();

        // Builds a prefix listing with no marker or delimiter. Only the first page is read, which
        // is enough because any returned key proves the prefix exists; "dir" counts as existing
        // when only "dir/a" does.
        final ListObjectsRequest listRequest = new ListObjectsRequest(reference.getBucket(),
                reference.getKey(),
                null,
                null,
                MAX_KEYS);
        ObjectListing listing = amazonS3Client.listObjects(listRequest);
        List<S3ObjectSummary> list = listing.getObjectSummaries();
        for (S3ObjectSummary objectSummary : list) {
            if (objectSummary.getKey().startsWith(reference.getKey())) {
                return true;
            }
        }
        return false;
    }

    public List<String> listItems(String path) {
        final AmazonS3Client amazonS3Client = getS3Client();
        final List<String> items = new LinkedList<String>();
        // The path must match parseS3Parameters, or the null result fails at getBucket.
        S3ObjectReference s3ObjectReference = parseS3Parameters(path);
        List<S3ObjectSummary> list = listAllObjects(amazonS3Client, s3ObjectReference.getBucket(), s3ObjectReference.getKey());
        for (S3ObjectSummary objectSummary : list) {
            final String key = objectSummary.getKey();
            // Leaves out zero-byte objects such as folder markers. Each result is an http URL in
            // the form parseS3Parameters accepts, so it can be passed to readFile.
            if (key.startsWith(s3ObjectReference.getKey()) && objectSummary.getSize() > 0) {
                items.add("http://" + s3ObjectReference.getBucket() + '.' + AMAZON_S3_HOSTNAME + "/" + key);
            }
        }
        return items;
    }

    public File readFolderFromS3(String bucket, String remotePath) {
        // With no target folder a fresh temp directory is made, and one download thread is used.
        return readFolderFromS3(bucket, remotePath, null, 1);
    }

    public File readFolderFromS3(String bucket, String remotePath, int parallelism) {
        return readFolderFromS3(bucket, remotePath, null, parallelism);
    }

    public File readFolderFromS3(String bucket, String remotePath, File tmpFolder, int parallelism) {
        Logger.debug(" - Reading folder from bucket: " + bucket + ". Remote Path: " + remotePath);
        final AmazonS3Client amazonS3Client = getS3Client();
        try {
              File renamedFolder;
            if (tmpFolder != null) {
                if (!tmpFolder.exists()) {
                    final boolean mkdir = tmpFolder.mkdir();
                    if (!mkdir && !tmpFolder.exists()) {
                        throw new RuntimeException("Cannot create temp folder at: " + tmpFolder.getAbsolutePath());
                    }
                }
                // renamedFolder has the same parent and name as tmpFolder; when renameTo reports
                // false, the folder already existing is enough to go on.
                renamedFolder = new File(tmpFolder.getParentFile(), tmpFolder.getName());
                final boolean renameResult = tmpFolder.renameTo(renamedFolder);
                if (!renameResult && !renamedFolder.exists()) {
                    throw new RuntimeException("Cannot rename temp folder from '" + tmpFolder.getAbsolutePath() + "' to '" + renamedFolder.getAbsolutePath() + "'");
                }
            } else {
                // Guava creates a new empty directory under the system temp folder.
                renamedFolder = Files.createTempDir();
            }
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
            listObjectsRequest.setBucketName(bucket);
            listObjectsRequest.setPrefix(remotePath);
            listObjectsRequest.setMaxKeys(MAX_KEYS);
            ObjectListing objectListing = amazonS3Client.listObjects(listObjectsRequest);

            // Each page is fully downloaded before the next page is requested.
            downloadObjectsFromListing(objectListing, remotePath, renamedFolder, parallelism);
            ObjectListing currentListing = objectListing;
            while (currentListing.isTruncated()) {
                currentListing = amazonS3Client.listNextBatchOfObjects(currentListing);
                downloadObjectsFromListing(currentListing, remotePath, renamedFolder, parallelism);
            }
            return renamedFolder;
        } catch (Exception e) {
            // Any failure, including a single file failing after its retries, becomes an
            // IllegalStateException naming remotePath; files already written stay in the folder.
            throw new IllegalStateException("Cannot read the folder from remote path: " + remotePath, e);
        }

    }

    private void downloadObjectsFromListing(ObjectListing objectListing, String remotePath, final File absolutePath, int paralellism) {
        // A new pool per listing page; parallelism must be at least 1, or newFixedThreadPool
        // throws IllegalArgumentException.
        final ExecutorService executorService = Executors.newFixedThreadPool(paralellism);
        List<Callable<File>> jobs = new ArrayList<Callable<File>>(objectListing.getObjectSummaries().size());
        for (final S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
            // Skips folder markers, e.g. "runs/a/", and the object that names the folder itself,
            // e.g. a "runs" object when remotePath is "runs".
            if (objectSummary.getKey().endsWith("/") || removeTrailingSlash(objectSummary.getKey()).equals(removeTrailingSlash(remotePath))) {
                continue;
            }
            // The local path is the key minus the listing prefix: prefix "runs/a/" and key
            // "runs/a/x/y.txt" give x/y.txt under the folder.
            final File file = new File(absolutePath, objectSummary.getKey().substring(objectListing.getPrefix().length()));
            // Rejects a key whose relative part leads out of absolutePath, e.g. through "../".
            // This ends the whole folder read.
            if (!isInsideFolder(absolutePath, file)) {
                throw new IllegalStateException("Object key resolves outside of target folder: " + objectSummary.getKey());
            }
            // Parent folders are made here on the calling thread before any job starts, so the
            // jobs only write files.
            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    throw new IllegalStateException("Cannot create parent folders for file: " + file.getAbsolutePath());
                }
            }
            jobs.add(new Callable<File>() {
                @Override
                public File call() throws Exception {
                    // Each job calls the retrying readFileFromS3, which gives every file up to
                    // five tries inside its pool thread.
                    return readFileFromS3(objectSummary.getBucketName(), objectSummary.getKey(), file);
                }
            });
        }

        try {
            // invokeAll blocks until every job ends. A file that still fails after its retries
            // fails the whole folder.
            final List<Future<File>> downloads = executorService.invokeAll(jobs);
            // All jobs have ended by the time invokeAll returns, so this only releases the pool's
            // threads.
            executorService.shutdownNow();
            for (Future<File> download : downloads) {
                // get rethrows a job's failure wrapped in ExecutionException; the first failed job
                // in listing order is the one reported.
                download.get();
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("Error downloading folder " + remotePath + " to " + absolutePath, e);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator added to base
     * stops "/tmp/ab" from counting as inside "/tmp/a", and a path that cannot be resolved counts
     * as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            final String base = folder.getCanonicalPath();
            final String path = file.getCanonicalPath();
            final String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(basePrefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes at most one slash, so "a//" becomes "a/".
     */
    private static String removeTrailingSlash(String source) {
        if (source.endsWith("/")) {
            return source.substring(0, source.length() - 1);
        } else {
            return source;
        }
    }

    /**
     * Downloads through a presigned GET URL with a fresh HTTP client, whose connections are shut
     * down in finally on every path.
     */
    public File readFileFromS3ViaHttp(final String bucket, final String key, File targetFile) {
        final AmazonS3Client s3Client = getS3Client();
        // The expiry is the current time plus 3,600,000 ms.
        Date expiration = new Date();
        long msec = expiration.getTime();
        msec += 1000 * 60 * 60; // 1 hour.
        expiration.setTime(msec);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        final DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            final GeneratePresignedUrlRequest generatePresignedUrlRequest =
                    new GeneratePresignedUrlRequest(bucket, key);
            generatePresignedUrlRequest.setMethod(HttpMethod.GET); // Default.
            generatePresignedUrlRequest.setExpiration(expiration);

            URL signedUrl = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
            final HttpGet httpGet = new HttpGet(signedUrl.toURI());

            final HttpResponse response = httpClient.execute(httpGet);

            // A 404 gets its own message. Like every failure here it is wrapped again by the outer
            // catch, so readFileFromS3 still retries it.
            if (response.getStatusLine().getStatusCode() == 404) {
                throw new RuntimeException("File not found at S3: " + bucket + "|" + key);
            }
            // Any other failure status is an error too, so its body never becomes the file.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                throw new RuntimeException("Cannot download from S3: " + bucket + "|" + key + ": " + response.getStatusLine());
            }

            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new IllegalStateException("Entity is null while trying to download the file. " +
                        "Bucket: " + bucket + "; key: " + key);
            }
            inputStream = null;
            outputStream = null;
            try {
                // Creates the parent folders only when the target is new; mkdirs returning false
                // is fine if the folders already exist, e.g. made by another thread.
                if (!targetFile.exists()) {
                    final File parentFile = targetFile.getParentFile();
                    final boolean mkdirsResult = parentFile.mkdirs();
                    if (!mkdirsResult && !parentFile.exists()) {
                        throw new RuntimeException("Cannot create folders for file: " + targetFile.getAbsolutePath());
                    }
                }
                inputStream = entity.getContent();
                // FileOutputStream truncates an existing target, so each try rewrites it from the
                // start.
                outputStream = new FileOutputStream(targetFile);

                IOUtils.copy(inputStream, outputStream);
                outputStream.flush();
                outputStream.close();
                return targetFile;
            } catch (IOException e) {
                // On an I/O error both streams are closed quietly before rethrowing, leaving a
                // partial file that the retry loop in readFileFromS3 deletes.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        /* Skip */
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e1) {
                        /* Skip */
                    }
                }
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            // Every exception, including the ones thrown above, is logged and wrapped in a new
            // RuntimeException, so the original message is found in the cause.
            Logger.error("!! Error downloading the file. "+
                            " Bucket: "+bucket+"; key: "+key,
                    e);
            throw new RuntimeException(e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
