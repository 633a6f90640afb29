/*
 * Factory for pipelines built from one plugin, several plugins or a list of plugins; each form may
 * also take a data cube provider, which the run() overloads without one then use.
 */
package com.lanteno.common.utils.pipeline;

import java.util.List;

public interface PipelineService {
    Pipeline createPipeline(Plugin algorithm);
    Pipeline createPipeline(DataCubeProvider dataCubeProvider, Plugin algorithm);
    Pipeline createPipeline(Plugin... algorithm);
    Pipeline createPipeline(DataCubeProvider dataCubeProvider, Plugin... algorithm);
    Pipeline createPipeline(List<Plugin> algorithm);
    Pipeline createPipeline(DataCubeProvider dataCubeProvider, List<Plugin> algorithm);
}
