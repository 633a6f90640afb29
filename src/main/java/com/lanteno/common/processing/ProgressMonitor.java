/*
 * Callback through which running work reports a float progress value and a status message and
 * polls for cancellation.
 */
package com.lanteno.common.processing;

public interface ProgressMonitor {

    /**
     * Shared no-op monitor that discards every report and never reports cancellation.
     */
    ProgressMonitor emptyStub = new ProgressMonitor() {
        @Override
        public void setProgress(float progress) {

        }

        @Override
        public void setMessage(String message) {

        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    void setProgress(float progress);

    void setMessage (String message);

    boolean isCancelled();

}
