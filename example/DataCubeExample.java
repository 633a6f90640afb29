/*
 * Builds a three-gene, two-sample cube whose ids are given out of order, then writes that same
 * cube to a folder, a ZIP file and CSV files, and last hands it to a two-step pipeline. After each
 * step it prints the outcome: the folder and ZIP stores are read back, and the CSV files are
 * printed as text. The print helper shows the row and column ids, the "symbol" and "sample"
 * annotation columns and, for a non-empty cube, the "expression" sheet. All files go to a fresh
 * temporary folder.
 */
import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.common.utils.columnset.IdentityDataContainer;
import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.datacube.LineDataType;
import com.lanteno.common.utils.datacube.Matrix;
import com.lanteno.common.utils.pipeline.Pipeline;
import com.lanteno.common.utils.pipeline.PipelineParams;
import com.lanteno.common.utils.pipeline.Plugin;
import com.lanteno.common.utils.pipeline.PluginParams;
import com.lanteno.common.utils.pipeline.impl.PipelineServiceDefault;
import com.lanteno.datacube.internal.impl.LocalDataCubePersister;
import com.lanteno.datacube.internal.impl.LocalDataCubeToCSVPersister;
import com.lanteno.datacube.internal.impl.ZipDataCubePersister;
import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayObjectList;

/**
 * Builds a small cube, persists it to a folder, reads part of it back, writes it as a ZIP file
 * and as CSV files, and runs a pipeline of two plug-ins over it.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DataCubeExample {

    /**
     * Multiplies every expression value of a sorted copy of the cube by the "factor" param.
     */
    static class Scale implements Plugin {
        @Override
        public String getId() {
            return "scale";
        }

        @Override
        public DataCube execute(DataCube cube, PluginParams params) {
            // Casting to Number lets main pass the int 10, which is boxed as an Integer, and still
            // get a double factor.
            double factor = ((Number) params.getParam("factor")).doubleValue();
            // The scaling is done on the cube that sort() returns, and that cube is what this
            // plug-in hands on.
            DataCube result = cube.sort();
            Matrix<Double> expression = result.getSheet("expression");
            for (int r = 0; r < expression.getRowCount(); r++) {
                for (int c = 0; c < expression.getColumnCount(); c++) {
                    // Each cell is replaced in place. With factor 10, a value of 3.0 becomes 30.0.
                    expression.setItem(r, c, expression.getItem(r, c) * factor);
                }
            }
            return result;
        }
    }

    /**
     * Keeps the genes whose first expression value reaches the "min" param.
     */
    static class Filter implements Plugin {
        @Override
        public String getId() {
            return "filter";
        }

        @Override
        public DataCube execute(DataCube cube, PluginParams params) {
            // The same Number cast as in Scale, so an int min such as 10 works.
            double min = ((Number) params.getParam("min")).doubleValue();
            List<Long> kept = new ArrayList<>();
            for (int r = 0; r < cube.getRowCount(); r++) {
                // Only column 0 of the "expression" sheet is tested, so which sample comes first
                // after sorting decides the outcome.
                if ((Double) cube.getSheet("expression").getItem(r, 0) >= min) {
                    // The id is taken from the same row position as the tested value, so ids are
                    // collected in row order.
                    kept.add((Long) cube.getRowsInfo().getIdColumn().get(r));
                }
            }
            return cube.trimByRowIds(kept);
        }
    }

    // Needs a "symbol" row column and a "sample" column column, because getColumn returns null for
    // a name it does not hold.
    static void print(String title, DataCube cube) {
        System.out.println(title + ": genes " + cube.getRowsInfo().getIdColumn()
                + " " + cube.getRowsInfo().getColumn("symbol").getData()
                + ", samples " + cube.getColumnsInfo().getIdColumn()
                + " " + cube.getColumnsInfo().getColumn("sample").getData());
        if (!cube.isEmpty()) {
            System.out.println("  expression " + Arrays.deepToString(cube.getSheet("expression").getMatrix()));
        }
    }

    public static void main(String[] args) throws Exception {
        File work = Files.createTempDirectory("datacube-example").toFile();

        // Genes 30, 10, 20 in rows and samples 200, 100 in columns, given out of order.
        IdentityDataContainer<AnnotationEntity> genes = new IdentityDataContainer<>();
        // Row ids in the order 30, 10, 20. Every row annotation column must list one value per id
        // in this same order, so "TP53" and length 1.2 belong to gene 30.
        genes.getIdColumn().addAll(new long[]{30, 10, 20});
        ArrayObjectList<String> symbols = new ArrayObjectList<>();
        symbols.addAll(List.of("TP53", "BRCA1", "EGFR"));
        genes.addColumn(new DataColumn("symbol", symbols));
        genes.addColumn(new DataColumn("length", new ArrayDoubleList(new double[]{1.2, 8.1, 3.5})));
        IdentityDataContainer<AnnotationEntity> samples = new IdentityDataContainer<>();
        // Column ids 200 and 100, so "treated" belongs to sample 200 and "control" to sample 100.
        samples.getIdColumn().addAll(new long[]{200, 100});
        ArrayObjectList<String> sampleNames = new ArrayObjectList<>();
        sampleNames.addAll(List.of("treated", "control"));
        samples.addColumn(new DataColumn("sample", sampleNames));

        // Matrix rows follow the gene id order and columns the sample order: row 0, {3.0, 1.5}, is
        // gene 30, and cell (1, 1), 0.25, is gene 10 in sample 100.
        DataCube<AnnotationEntity, AnnotationEntity> cube = new DataCube<>(
                Matrix.factory(new double[][]{{3.0, 1.5}, {0.5, 0.25}, {2.0, 4.0}}), "expression", genes, samples);
        cube.setName("example");
        cube.setRowsDataType(LineDataType.GENE);
        cube.setColumnsDataType(LineDataType.SAMPLE);
        print("Built cube", cube);

        File folder = new File(work, "cube");
        LocalDataCubePersister persister = new LocalDataCubePersister(folder);
        persister.persist(cube);
        System.out.println("Persisted to folder " + folder);
        // Only genes 20 and 30 and sample 100 are requested. Their stored values are 4.0 for gene
        // 20 and 1.5 for gene 30.
        print("Read back genes 20 and 30, sample 100", persister.readTrimmed(List.of(20L, 30L), List.of(100L)));

        File zipFile = new File(work, "cube.zip");
        ZipDataCubePersister zip = new ZipDataCubePersister(zipFile);
        zip.persist(cube);
        // The file length is read after persist has returned, so it is the size of the written
        // archive.
        System.out.println("Persisted to ZIP file " + zipFile + " (" + zipFile.length() + " bytes)");
        print("Read back from the ZIP file", zip.readAll());

        File csvFolder = new File(work, "csv");
        // Creates the CSV folder before the persister writes into it.
        csvFolder.mkdirs();
        new LocalDataCubeToCSVPersister(csvFolder).persist(cube);
        // One file is named after the "expression" sheet, and the two info files are named by the
        // persister's own constants.
        for (String name : List.of("expression.csv", LocalDataCubeToCSVPersister.ROWS_INFO_CSV, LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV)) {
            System.out.print("CSV " + name + ":\n" + Files.readString(new File(csvFolder, name).toPath()));
        }

        // Params are keyed by plug-in id: the keys "scale" and "filter" here must match what Scale
        // and Filter return from getId.
        PipelineParams params = new PipelineParams();
        PluginParams scale = new PluginParams();
        scale.addParam("factor", 10);
        params.addAlgorithmParam("scale", scale);
        PluginParams filter = new PluginParams();
        filter.addParam("min", 10);
        params.addAlgorithmParam("filter", filter);
        // Scale is given first and Filter second.
        Pipeline pipeline = PipelineServiceDefault.getInstance().createPipeline(new Scale(), new Filter());
        // With factor 10 and min 10, gene 10's values 0.5 and 0.25 become 5.0 and 2.5, both below
        // 10. Genes 20 and 30 reach at least 15 in either sample, so when the filter sees the
        // scaled values, only genes 20 and 30 remain.
        print("Pipeline scale x10, then keep genes with first value >= 10", pipeline.run(cube, params));
    }
}
