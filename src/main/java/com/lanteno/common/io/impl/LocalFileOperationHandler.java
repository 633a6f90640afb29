package com.lanteno.common.io.impl;

import com.lanteno.common.io.api.FileOperationHandler;

import java.io.File;
import java.net.URI;

/**
 * Hands out files of the local disk, given as a plain path or a file: URI.
 */
public class LocalFileOperationHandler implements FileOperationHandler {

    @Override
    public boolean accept(String uri) {
        return uri != null && toFile(uri).exists();
    }

    @Override
    public File readFile(String uri) {
        return toFile(uri);
    }

    private static File toFile(String uri) {
        return uri.startsWith("file:") ? new File(URI.create(uri)) : new File(uri);
    }
}
