/*
 * An ordered chain of plugins run over a data cube, with an optional cube provider, an event
 * listener, and a key-value store for values shared between callers. The run overloads differ only
 * in where the input cube and the parameters come from.
 */
package com.lanteno.common.utils.pipeline;

import com.lanteno.common.utils.datacube.DataCube;

import java.util.List;

public interface Pipeline {
    void setAlgorithms(List<Plugin> algorithms);
    void setDataCubeProvider(DataCubeProvider dataCubeProvider);
    void setPipelineEvent(PipelineEvent pipelineEvent);

    int algorithmsCount();
    int getCurrentAlgorithmIndex();
    void algorithmProgress(float progress);

    Object getValue(String key);
    void setValue(String key, Object value);

    DataCube run(DataCube dataCube, PipelineParams params);
    DataCube run(DataCube dataCube);
    DataCube run(DataCubeProvider dataCubeProvider, PipelineParams params);
    DataCube run(DataCubeProvider dataCubeProvider);

    DataCube run(PipelineParams params);
    DataCube run();
}
