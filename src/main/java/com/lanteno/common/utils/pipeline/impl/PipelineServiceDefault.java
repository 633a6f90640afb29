/*
 * A lazily created single instance that builds PipelineDefault objects. Every overload puts its
 * plugins into a list and ends in one of the two list forms.
 */
package com.lanteno.common.utils.pipeline.impl;

import com.lanteno.common.utils.pipeline.DataCubeProvider;
import com.lanteno.common.utils.pipeline.Pipeline;
import com.lanteno.common.utils.pipeline.PipelineService;
import com.lanteno.common.utils.pipeline.Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PipelineServiceDefault implements PipelineService {
    private static PipelineService instance;

    private PipelineServiceDefault() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static PipelineService getInstance() {
        if (instance == null) {
            instance = new PipelineServiceDefault();
        }
        return instance;
    }

    @Override
    public Pipeline createPipeline(Plugin algorithm) {
        List<Plugin> algorithms = new ArrayList<Plugin>();
        // A null plugin is still added, so the list is non-empty and passes the pipeline's check.
        algorithms.add(algorithm);
        return createPipeline(algorithms);
    }

    @Override
    public Pipeline createPipeline(DataCubeProvider dataCubeProvider, Plugin algorithm) {
        List<Plugin> algorithms = new ArrayList<Plugin>();
        algorithms.add(algorithm);
        return createPipeline(dataCubeProvider, algorithms);
    }

    @Override
    public Pipeline createPipeline(Plugin... algorithm) {
        // Arrays.asList gives a fixed-size list backed by the array, and the pipeline keeps that
        // list; passing no plugins gives an empty list and an IllegalArgumentException.
        return createPipeline(Arrays.asList(algorithm));
    }

    @Override
    public Pipeline createPipeline(DataCubeProvider dataCubeProvider, Plugin... algorithm) {
        return createPipeline(dataCubeProvider, Arrays.asList(algorithm));
    }

    @Override
    public Pipeline createPipeline(List<Plugin> algorithms) {
        return new PipelineDefault(algorithms);
    }

    @Override
    public Pipeline createPipeline(DataCubeProvider dataCubeProvider, List<Plugin> algorithms) {
        return new PipelineDefault(algorithms, dataCubeProvider);
    }
}
