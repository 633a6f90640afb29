/*
 * Contract for handlers that claim a URI through accept and then fetch it as a local File with
 * readFile.
 */
package com.lanteno.common.io.api;

import java.io.File;

public interface FileOperationHandler {

    public static final String AMAZON_S3_HOSTNAME = "s3.amazonaws.com";
    public static final String HTTP_PROTOCOL_PREFIX = "http:";

    boolean accept(String uri);

    File readFile(String s);

}
