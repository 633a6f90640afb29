/*
 * A provider that supplies no cube and stores nothing.
 */
package com.lanteno.common.utils.pipeline.impl;

import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.pipeline.DataCubeProvider;
import com.lanteno.common.utils.pipeline.Pipeline;
import com.lanteno.common.utils.pipeline.PipelineParams;
import com.lanteno.common.utils.pipeline.Plugin;
import com.lanteno.common.utils.pipeline.PluginParams;

public class DefaultDataCubeProvider implements DataCubeProvider {
    @Override
    public DataCube createDataCube(Pipeline pipeline, PipelineParams pipelineParams) {
        // With this provider, run() hands null to the first algorithm, and if every algorithm also
        // returns null, the run returns null.
        return null;
    }

    @Override
    public void persistDataCube(Pipeline pipeline, Plugin algorithm, DataCube dataCube, PluginParams pluginParams) {

    }
}
