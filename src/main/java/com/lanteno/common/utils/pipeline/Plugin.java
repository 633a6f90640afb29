package com.lanteno.common.utils.pipeline;

import com.lanteno.common.utils.datacube.DataCube;

/**
 * One step of a pipeline, supplied by the caller. Its id selects its params in PipelineParams.
 */
public interface Plugin {
    String getId();

    DataCube execute(DataCube dataCube, PluginParams params);
}
