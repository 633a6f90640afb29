/*
 * Runs a list of plugins in order, feeding each one's output cube to the next, and reports every
 * step to an optional PipelineEvent listener and to an optional DataCubeProvider. The index of the
 * running algorithm is kept in a field so that algorithmProgress can name the plugin that
 * reported; outside a run it is -1. A failure stops the chain, is still reported to the listener,
 * and is then rethrown wrapped in a RuntimeException. All the convenience run overloads end in
 * run(DataCube, PipelineParams).
 */
package com.lanteno.common.utils.pipeline.impl;

import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.pipeline.DataCubeProvider;
import com.lanteno.common.utils.pipeline.Pipeline;
import com.lanteno.common.utils.pipeline.PipelineEvent;
import com.lanteno.common.utils.pipeline.PipelineParams;
import com.lanteno.common.utils.pipeline.Plugin;
import com.lanteno.common.utils.pipeline.PluginParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PipelineDefault implements Pipeline {
    protected List<Plugin> algorithms;
    protected DataCubeProvider dataCubeProvider;
    /**
     * Values stored through setValue; run never clears them, so they outlive a run.
     */
    protected Map<String, Object> values;
    protected PipelineEvent pipelineEvent;
    /**
     * Zero-based index of the running algorithm, or -1 outside run.
     */
    private int currentAlgorithmIndex;

    public PipelineDefault() {
        algorithms = new ArrayList<>();
        values = new HashMap<>();
        currentAlgorithmIndex = -1;
    }

    /**
     * setAlgorithms replaces the empty list set up by this(); a null or empty list throws
     * IllegalArgumentException.
     */
    public PipelineDefault(List<Plugin> algorithms) {
        this();
        setAlgorithms(algorithms);
    }

    public PipelineDefault(List<Plugin> algorithms, DataCubeProvider dataCubeProvider) {
        this();
        setAlgorithms(algorithms);
        setDataCubeProvider(dataCubeProvider);
    }

    @Override
    public void setAlgorithms(List<Plugin> algorithms) {
        if (algorithms == null || algorithms.isEmpty())
            throw new IllegalArgumentException("Algorithms must be specified");
        // The caller's list is kept, not copied, so later changes to that list alter the pipeline.
        this.algorithms = algorithms;
    }

    @Override
    public void setDataCubeProvider(DataCubeProvider dataCubeProvider) {
        this.dataCubeProvider = dataCubeProvider;
    }

    @Override
    public void setPipelineEvent(PipelineEvent pipelineEvent) {
        this.pipelineEvent = pipelineEvent;
    }

    @Override
    public int algorithmsCount() {
        return algorithms.size();
    }

    @Override
    public int getCurrentAlgorithmIndex() {
        return currentAlgorithmIndex;
    }

    @Override
    public void algorithmProgress(float progress) {
        if (pipelineEvent != null) {
            // Call this only while run is executing an algorithm: at index -1, get throws
            // IndexOutOfBoundsException.
            pipelineEvent.algorithmProgress(this, algorithms.get(currentAlgorithmIndex), progress);
        }
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public DataCube run(DataCube dataCube, PipelineParams pipelineParams) {
        DataCube out = null;
        if (pipelineEvent != null) {
            pipelineEvent.pipelineRunStarted(this, dataCube, pipelineParams);
        }

        // Each algorithm works on the previous one's output; the first one gets the input cube.
        Throwable throwable = null;
        for (Plugin algorithm : algorithms) {
            // Incremented before use, so the first algorithm sees index 0.
            currentAlgorithmIndex++;
            // When there are no pipeline params, or no entry for this id, the algorithm gets null.
            PluginParams params = pipelineParams == null ? null : pipelineParams.getAlgorithmParams(algorithm.getId());
            if (pipelineEvent != null) {
                pipelineEvent.algorithmAboutExecute(this, algorithm, (out == null ? dataCube : out), params);
            }

            try {
                // A null output makes the next algorithm receive the original input again: if the
                // second of three algorithms returns null, the third gets the input cube.
                out = algorithm.execute((out == null ? dataCube : out), params);
                if (dataCubeProvider != null) {
                    dataCubeProvider.persistDataCube(this, algorithm, out, params);
                }
            } catch (Throwable t) {
                throwable = t;
            } finally {
                if (pipelineEvent != null) {
                    pipelineEvent.algorithmExecuted(this, algorithm, out, params, throwable);
                }
            }

            if (throwable != null) {
                break;
            }
        }

        // Reset before the finish callback, so listeners see -1 there.
        currentAlgorithmIndex = -1;

        if (pipelineEvent != null) {
            pipelineEvent.pipelineRunFinished(this, (out == null ? dataCube : out), pipelineParams, throwable);
        }

        if (throwable != null) {
            throw new RuntimeException(throwable);
        }

        return (out == null ? dataCube : out);
    }

    @Override
    public DataCube run(DataCube dataCube) {
        return run(dataCube, null);
    }

    @Override
    public DataCube run(DataCubeProvider dataCubeProvider, PipelineParams pipelineParams) {
        // The provider must not be null; the cube it returns, which may be null, becomes the
        // input.
        return run(dataCubeProvider.createDataCube(this, pipelineParams), pipelineParams);
    }

    @Override
    public DataCube run(DataCubeProvider dataCubeProvider) {
        return run(dataCubeProvider, null);
    }

    @Override
    public DataCube run(PipelineParams pipelineParams) {
        return run(this.dataCubeProvider, pipelineParams);
    }

    @Override
    public DataCube run() {
        return run(this.dataCubeProvider);
    }
}
