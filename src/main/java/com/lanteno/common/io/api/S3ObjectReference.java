/*
 * Value type naming one S3 object or key prefix as a bucket plus a key, with equality, hashing and
 * ordering over both fields. It converts to and from the "bucket|key" form through asDelimitedPath
 * and parseFileReference. It derives related keys by treating "/" as a folder separator:
 * extractFilename takes the last segment, childReference appends one and parentReference drops
 * one.
 */
package com.lanteno.common.io.api;

import com.lanteno.common.io.WrongS3ReferenceException;

import java.io.Serializable;

public class S3ObjectReference implements Serializable, Comparable<S3ObjectReference> {

    public static final String S3_URL_SEPARATOR = "/";
    public static final String BUCKET_KEY_DELIMITER = "|";
    public static final String REGEX_BUCKET_KEY_DELIMITER = "\\|";



    private String bucket;
    private String key;

    protected S3ObjectReference() {}

    public S3ObjectReference(String bucket, String key) {
        this.key = key;
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    protected void setBucket(String bucket) {
        this.bucket = bucket;
    }

    protected void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        S3ObjectReference that = (S3ObjectReference) o;

        if (bucket != null ? !bucket.equals(that.bucket) : that.bucket != null) return false;
        if (key != null ? !key.equals(that.key) : that.key != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = bucket != null ? bucket.hashCode() : 0;
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "S3ObjectReference{" +
                "bucket='" + bucket + '\'' +
                ", key='" + key + '\'' +
                '}';
    }

    public String asDelimitedPath() {
        return getBucket() + BUCKET_KEY_DELIMITER + getKey();
    }

    @Override
    public int compareTo(S3ObjectReference reference) {
        // A null argument sorts after this reference; otherwise the bucket decides and the key
        // breaks ties, e.g. (a, z) comes before (b, a).
        if (reference == null) return -1;
        int bucketComparsion = bucket.compareTo(reference.bucket);
        int keyComparsion = key.compareTo(reference.getKey());
        return bucketComparsion != 0 ? bucketComparsion : keyComparsion;
    }

    /**
     * Last key segment, ignoring trailing slashes: "docs/2/report.pdf" gives "report.pdf" and
     * "docs/2/" gives "2".
     */
    public String extractFilename() {
        return stringAfterSeparator(key, S3_URL_SEPARATOR);
    }

    public S3ObjectReference childReference(String child) {
        return new S3ObjectReference(getBucket(), childObjectForKey(getKey(), child));
    }

    /**
     * Cuts the key just before its last segment and keeps the slash: "a/b/c" gives "a/b/" and
     * "file" gives "". An empty last segment, as for key "" or "/", makes lastPartStart equal
     * key.length() and yields key "/".
     */
    public S3ObjectReference parentReference() {
        String lastPart = stringAfterSeparator(key, S3_URL_SEPARATOR);
        int lastPartStart = key.lastIndexOf(lastPart);
        if (lastPartStart >= key.length()) {
            return new S3ObjectReference(bucket, "/");
        }
        String parentKey = key.substring(0, lastPartStart);
        return new S3ObjectReference(bucket, parentKey);
    }

    /**
     * Recursively drops trailing separators before taking the text after the last one, so "a//"
     * becomes "a/" and then "a". Text with no separator comes back whole.
     */
    private static String stringAfterSeparator(String str, String separator) {
        final int lastSeparator = str.lastIndexOf(separator);
        if (lastSeparator < 0) {
            return str;
        }
        if (lastSeparator == (str.length() - 1)) { // ends with the separator
            final String withoutLastSeparator = str.substring(0, lastSeparator);
            return stringAfterSeparator(withoutLastSeparator, separator);
        }
        return str.substring(lastSeparator + 1);
    }

    /**
     * Inverse of asDelimitedPath: "bucket|dir/file" gives bucket "bucket" and key "dir/file", and
     * "a|b|c" gives key "b". No delimiter, null input or "bucket|" (split drops the trailing empty
     * part) is rethrown as WrongS3ReferenceException.
     */
    public static S3ObjectReference parseFileReference(String fileName) {
        try {
            String[] parts = fileName.split(REGEX_BUCKET_KEY_DELIMITER);
            String bucket = parts[0];
            String key = parts[1];
            return new S3ObjectReference(bucket, key);
        } catch (Exception e) {
            throw new WrongS3ReferenceException(e, fileName);
        }
    }

    public static boolean isValidReference(String path) {
        try {
            parseFileReference(path);
        } catch (WrongS3ReferenceException ignored) {
            return false;
        }
        return true;
    }

    /**
     * @see {@link S3ObjectReference#parseFileReference}, {@link S3ObjectReference#childReference}
     */
    @Deprecated
    public static S3ObjectReference childObject(S3ObjectReference parent, String child) {
        return new S3ObjectReference(parent.getBucket(), childObjectForKey(parent.getKey(), child));
    }

    /**
     * Adds a slash only when the parent lacks one, so ("dir", "f") and ("dir/", "f") both give
     * "dir/f".
     */
    public static String childObjectForKey(String parentKey, String childName) {
        return parentKey.endsWith(S3_URL_SEPARATOR) ? (parentKey + childName) : (parentKey + S3_URL_SEPARATOR + childName);
    }

}
