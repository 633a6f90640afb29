/*
 * Callbacks around a pipeline run: one when the run starts and one when it ends, one before and
 * one after each algorithm, and one for each progress report; the two finishing callbacks also
 * receive the failure, if any.
 */
package com.lanteno.common.utils.pipeline;

import com.lanteno.common.utils.datacube.DataCube;

public interface PipelineEvent {
    void pipelineRunStarted(Pipeline pipeline, DataCube dataCube, PipelineParams params);
    void pipelineRunFinished(Pipeline pipeline, DataCube dataCube, PipelineParams params, Throwable throwable);
    void algorithmAboutExecute(Pipeline pipeline, Plugin algorithm, DataCube dataCube, PluginParams params);
    void algorithmExecuted(Pipeline pipeline, Plugin algorithm, DataCube dataCube, PluginParams params, Throwable throwable);
    void algorithmProgress(Pipeline pipeline, Plugin algorithm, float progress);
}
