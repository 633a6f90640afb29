/*
 * Supplies the input cube for a pipeline run and receives each algorithm's output cube for
 * storage.
 */
package com.lanteno.common.utils.pipeline;

import com.lanteno.common.utils.datacube.DataCube;

public interface DataCubeProvider {
    DataCube createDataCube(Pipeline pipeline, PipelineParams params);
    void persistDataCube(Pipeline pipeline, Plugin algorithm, DataCube dataCube, PluginParams params);
}
