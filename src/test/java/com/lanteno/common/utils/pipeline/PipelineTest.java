/*
 * Tests pipelines built by the default service. Plugins run in the order given, each on the result
 * of the one before, optionally starting from a cube a provider creates. The tests also cover
 * per-plugin params, persistence after each plugin, listener callbacks in a fixed order, and a
 * failing plugin stopping the run. Step names its result after its input plus its id, so a final
 * name such as "in>a>b" spells the order in which plugins ran. The last test covers PluginParams
 * equality and its JSON form.
 */
package com.lanteno.common.utils.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.pipeline.impl.PipelineAdapter;
import com.lanteno.common.utils.pipeline.impl.PipelineServiceDefault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

class PipelineTest {

    /**
     * Service instance shared by every test; each test builds its own pipelines from it.
     */
    private final PipelineService service = PipelineServiceDefault.getInstance();

    /**
     * Names its result after its input and its id, and reports half its progress on the way.
     */
    static class Step implements Plugin {
        final String id;
        /**
         * One entry is added per execute call, null included, so tests can check how often a
         * plugin ran and with which params.
         */
        final List<PluginParams> params = new ArrayList<>();
        /**
         * When set, execute reports progress 0.5 through this pipeline, and that report must reach
         * the listener tagged with the running plugin.
         */
        Pipeline pipeline;

        Step(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public DataCube execute(DataCube dataCube, PluginParams params) {
            this.params.add(params);
            if (pipeline != null) {
                pipeline.algorithmProgress(0.5f);
            }
            return new DataCube(dataCube.getName() + ">" + id);
        }
    }

    /**
     * Always starts from a cube named "in", keeps the params it was given, and logs each persisted
     * result as "id:cube name".
     */
    static class Provider implements DataCubeProvider {
        final List<String> persisted = new ArrayList<>();
        PipelineParams params;

        @Override
        public DataCube createDataCube(Pipeline pipeline, PipelineParams params) {
            this.params = params;
            return new DataCube("in");
        }

        @Override
        public void persistDataCube(Pipeline pipeline, Plugin algorithm, DataCube dataCube, PluginParams params) {
            persisted.add(algorithm.getId() + ":" + dataCube.getName());
        }
    }

    /**
     * Logs each callback as one string holding the plugin id, the cube name, and the current index
     * or throwable; an absent throwable prints as "null".
     */
    static class Events extends PipelineAdapter {
        final List<String> heard = new ArrayList<>();

        @Override
        public void pipelineRunStarted(Pipeline pipeline, DataCube dataCube, PipelineParams params) {
            heard.add("started " + dataCube.getName());
        }

        @Override
        public void algorithmAboutExecute(Pipeline pipeline, Plugin algorithm, DataCube dataCube, PluginParams params) {
            heard.add("about " + algorithm.getId() + " " + dataCube.getName() + " " + pipeline.getCurrentAlgorithmIndex());
        }

        @Override
        public void algorithmProgress(Pipeline pipeline, Plugin algorithm, float progress) {
            heard.add("progress " + algorithm.getId() + " " + progress);
        }

        @Override
        public void algorithmExecuted(Pipeline pipeline, Plugin algorithm, DataCube dataCube, PluginParams params, Throwable throwable) {
            heard.add("executed " + algorithm.getId() + " " + dataCube.getName() + " " + throwable);
        }

        @Override
        public void pipelineRunFinished(Pipeline pipeline, DataCube dataCube, PipelineParams params, Throwable throwable) {
            heard.add("finished " + dataCube.getName() + " " + throwable);
        }
    }

    @Test
    void everyOverloadRunsThePluginsInOrderOnThePreviousResult() {
        Step a = new Step("a");
        Step b = new Step("b");
        DataCube in = new DataCube("in");

        // The first three overloads take the input cube at run time, while the last three get it
        // from a provider. The order of the plugins given decides the run order, so b, a yields
        // "in>b>a".
        assertEquals("in>a", service.createPipeline(a).run(in).getName());
        assertEquals("in>a>b", service.createPipeline(a, b).run(in).getName());
        assertEquals("in>b>a", service.createPipeline(Arrays.<Plugin>asList(b, a)).run(in).getName());
        assertEquals("in>a", service.createPipeline(new Provider(), a).run().getName());
        assertEquals("in>b>a", service.createPipeline(new Provider(), b, a).run().getName());
        assertEquals("in>a>b", service.createPipeline(new Provider(), List.<Plugin>of(a, b)).run().getName());
        // A pipeline with no plugins is refused, whether it is built from an empty list or an
        // empty argument list.
        assertThrows(IllegalArgumentException.class, () -> service.createPipeline(new ArrayList<Plugin>()));
        assertThrows(IllegalArgumentException.class, () -> service.createPipeline());
    }

    @Test
    void paramsProviderAndEventsFollowTheRun() {
        Step a = new Step("a");
        Step b = new Step("b");
        Provider provider = new Provider();
        Events events = new Events();
        Pipeline pipeline = service.createPipeline(provider, a, b);
        pipeline.setPipelineEvent(events);
        b.pipeline = pipeline;
        PluginParams forA = new PluginParams();
        forA.addParam("factor", 2);
        PipelineParams params = new PipelineParams();
        // Params are keyed by plugin id, and only a gets an entry.
        params.addAlgorithmParam("a", forA);

        DataCube out = pipeline.run(params);

        assertEquals("in>a>b", out.getName());
        // The provider receives the very PipelineParams object that was passed to run.
        assertSame(params, provider.params);
        assertEquals(List.of(forA), a.params);
        // b has no entry, so it runs once with null params.
        assertEquals(Arrays.asList((PluginParams) null), b.params);
        assertEquals(List.of("a:in>a", "b:in>a>b"), provider.persisted);
        // The expected order is: started with the input; then, for each plugin, about with its
        // input and zero-based index, any progress from inside execute, and executed with its
        // output and no throwable; then finished with the final output. After the run, the index
        // is back at -1.
        assertEquals(List.of("started in", "about a in 0", "executed a in>a null", "about b in>a 1", "progress b 0.5",
                "executed b in>a>b null", "finished in>a>b null"), events.heard);
        assertEquals(-1, pipeline.getCurrentAlgorithmIndex());
    }

    @Test
    void aFailingPluginIsReportedAndRethrownAndStopsTheRun() {
        IllegalStateException failure = new IllegalStateException("broken");
        // Throws one fixed exception instance, so the test can check that the same object comes
        // back as the cause.
        Plugin failing = new Step("fail") {
            @Override
            public DataCube execute(DataCube dataCube, PluginParams params) {
                throw failure;
            }
        };
        Step last = new Step("last");
        Events events = new Events();
        Pipeline pipeline = service.createPipeline(new Step("a"), failing, last);
        pipeline.setPipelineEvent(events);

        RuntimeException thrown = assertThrows(RuntimeException.class, () -> pipeline.run(new DataCube("in")));

        assertSame(failure, thrown.getCause());
        assertEquals(List.of(), last.params);
        // executed for the failing plugin reports the cube it received, in>a, together with the
        // exception. finished reports that last good cube, and last is never started.
        assertEquals(List.of("started in", "about a in 0", "executed a in>a null", "about fail in>a 1",
                "executed fail in>a " + failure, "finished in>a " + failure), events.heard);
        assertEquals(-1, pipeline.getCurrentAlgorithmIndex());
    }

    @Test
    void pluginParamsCompareByValueAndTravelAsOneJsonMap() throws Exception {
        // Builds equal params in two ways, through the map constructor and through addParam, both
        // with a key mapped to null.
        Map<String, Object> values = new HashMap<>();
        values.put("name", "x");
        values.put("empty", null);
        PluginParams params = new PluginParams(values);
        PluginParams same = new PluginParams();
        same.addParam("name", "x");
        same.addParam("empty", null);
        PluginParams other = new PluginParams();
        other.addParam("name", "x");
        other.addParam("missing", null);

        assertEquals(params, same);
        assertEquals(1, new HashSet<>(List.of(params, same)).size());
        // A key mapped to null counts as present: "empty" mapped to null differs from "missing"
        // mapped to null, and both differ from no params at all.
        assertFalse(params.equals(other));
        assertFalse(params.equals(new PluginParams()));

        ObjectMapper mapper = new ObjectMapper();
        // The JSON is one object whose only field, "params", holds the map including its null
        // value, and reading it back gives equal params.
        String json = mapper.writeValueAsString(params);
        Map<?, ?> tree = mapper.readValue(json, Map.class);
        assertEquals(Set.of("params"), tree.keySet());
        assertEquals(values, tree.get("params"));
        assertEquals(params, mapper.readValue(json, PluginParams.class));
    }
}
