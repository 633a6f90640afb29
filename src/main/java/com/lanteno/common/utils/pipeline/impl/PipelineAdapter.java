/*
 * A listener whose every callback does nothing, so a subclass overrides only the events it needs
 * and inherits empty bodies for the rest.
 */
package com.lanteno.common.utils.pipeline.impl;

import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.pipeline.Pipeline;
import com.lanteno.common.utils.pipeline.PipelineEvent;
import com.lanteno.common.utils.pipeline.PipelineParams;
import com.lanteno.common.utils.pipeline.Plugin;
import com.lanteno.common.utils.pipeline.PluginParams;

public class PipelineAdapter implements PipelineEvent {
    @Override
    public void pipelineRunStarted(Pipeline pipeline, DataCube dataCube, PipelineParams params) {

    }

    /**
     * Receives the throwable when an algorithm failed; PipelineDefault rethrows it, wrapped, after
     * this returns.
     */
    @Override
    public void pipelineRunFinished(Pipeline pipeline, DataCube dataCube, PipelineParams params, Throwable throwable) {

    }

    @Override
    public void algorithmAboutExecute(Pipeline pipeline, Plugin algorithm, DataCube dataCube, PluginParams params) {

    }

    @Override
    public void algorithmExecuted(Pipeline pipeline, Plugin algorithm, DataCube dataCube, PluginParams params, Throwable throwable) {

    }

    /**
     * PipelineDefault forwards progress here together with the algorithm at its current index.
     */
    @Override
    public void algorithmProgress(Pipeline pipeline, Plugin algorithm, float progress) {

    }
}
