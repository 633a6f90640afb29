/*
 * Holds one PluginParams per algorithm, keyed by algorithm id; PipelineDefault looks up each
 * plugin's entry with its getId().
 */
package com.lanteno.common.utils.pipeline;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PipelineParams {
    private Map<String, PluginParams> algorithmParams;

    public PipelineParams() {
        this.algorithmParams = new HashMap<>();
    }

    /**
     * Keeps the given map itself, so later changes to it show here.
     */
    public PipelineParams(Map<String, PluginParams> algorithmParams) {
        this.algorithmParams = algorithmParams;
    }

    public Map<String, PluginParams> getAlgorithmParams() {
        return algorithmParams;
    }

    public void setAlgorithmParams(Map<String, PluginParams> algorithmParams) {
        this.algorithmParams = algorithmParams;
    }

    /**
     * A view of the map's keys, so removing a key from it removes that entry.
     */
    public Set<String> getAlgorithmParamIds() {
        return algorithmParams.keySet();
    }

    /**
     * Returns the entry previously stored under the id, or null if there was none; a duplicate id
     * replaces the old entry.
     */
    public Object addAlgorithmParam(String algorithmId, PluginParams params) {
        return algorithmParams.put(algorithmId, params);
    }

    public PluginParams getAlgorithmParams(String algorithmId) {
        return algorithmParams.get(algorithmId);
    }

    public void removeAlgorithmParam(String algorithmId) {
        algorithmParams.remove(algorithmId);
    }

    public boolean hasValues() {
        return !algorithmParams.isEmpty();
    }
}
