/*
 * A named parameter map for one plugin, with Jackson annotations so that it maps to and from an
 * object holding a params property. Equality and hashing follow the map's contents.
 */
package com.lanteno.common.utils.pipeline;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

public class PluginParams {
    private Map<String, Object> params;

    public PluginParams() {
        this.params = new HashMap<>();
    }

    /**
     * Jackson uses this as the creator and binds the params property to it; the given map is kept,
     * not copied.
     */
    @JsonCreator
    public PluginParams(@JsonProperty("params") Map<String, Object> params) {
        this.params = params;
    }

    @JsonGetter
    public Map<String, Object> getParams() {
        return params;
    }

    @JsonSetter
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Left out of serialization so the key set is not written as an extra property.
     */
    @JsonIgnore
    public Set<String> getParamKeys() {
        return params.keySet();
    }

    public Object addParam(String key, Object value) {
        return params.put(key, value);
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public void removeParam(String key) {
        params.remove(key);
    }

    public boolean hasValues() {
        return !params.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // The classes must match exactly, so an instance of a subclass never equals a plain
        // PluginParams.
        if (getClass() != obj.getClass()) return false;
        PluginParams other = (PluginParams) obj;
        Map<String, Object> otherParams = other.getParams();
        if (this.params.size() != otherParams.size()) return false;
        // Needed besides the value loop: for {a=null} and {b=null} the sizes match and get returns
        // null for every key, yet the key sets differ, so the two are unequal.
        if (!this.params.keySet().equals(otherParams.keySet())) return false;
        for (String key : this.params.keySet()) {
            // Objects.equals lets a null value match another null value.
            if (!Objects.equals(this.params.get(key), otherParams.get(key))) return false;
        }
        return true;
    }

    /**
     * The map's hash, so params that are equal hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(params);
    }

    @Override
    public String toString() {
        return "PluginParams{" +
                "params=" + params +
                '}';
    }
}
