/*
 * Unchecked exception that keeps the raw string that could not be read as an S3 object reference
 * and puts it in its message.
 */
package com.lanteno.common.io;

public class WrongS3ReferenceException extends RuntimeException {

    private final String rawReference;

    public WrongS3ReferenceException(Throwable cause, String rawReference) {
        super(cause);
        this.rawReference = rawReference;
    }

    public String getRawReference() {
        return rawReference;
    }

    /**
     * Always names the raw reference and ignores the cause's own message.
     */
    @Override
    public String getMessage() {
        return "Raw string passed cannot be treated as S3 object reference: " + rawReference;
    }
}
