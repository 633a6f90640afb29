/*
 * Stores a data cube as one ZIP archive by handing the real work to a folder-based persister that
 * runs over a temporary directory. To write, persist has that persister fill a fresh temp folder,
 * zips the folder into zipFile, then deletes the folder. To read, each DataCube-returning read
 * method wraps its matching delegate call in a small operation object and passes it to
 * readFromArchive. readFromArchive unpacks the whole archive into a fresh temp folder, runs the
 * operation there and deletes the folder afterwards. createDataCubePersister is the single place
 * that picks the folder persister, so writing and reading use the same layout, and no temp folder
 * is shared between calls.
 */
package com.lanteno.datacube.internal.impl;

import com.google.common.io.Files;
import com.lanteno.common.io.ZipUtil;
import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.datacube.internal.DataCubePersister;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

public class ZipDataCubePersister implements DataCubePersister {

    private static final Logger LOGGER = Logger.getLogger(ZipDataCubePersister.class);

    /**
     * Archive path that persist writes to and that every archive read unpacks from.
     */
    private final File zipFile;

    public ZipDataCubePersister(File zipFile) {
        this.zipFile = zipFile;
    }

    @Override
    public void persist(DataCube dataCube) {
        File tempFolder = Files.createTempDir();
        if (!tempFolder.exists()) {
            throw new RuntimeException("Cannot create temp folder at: " + tempFolder.getAbsolutePath());
        }
        // The delegate writes the cube in its own folder layout, and the archive only packs that
        // layout, so reads must unpack it with the same kind of persister.
        DataCubePersister persister = createDataCubePersister(tempFolder);

        try {
            persister.persist(dataCube);
            LOGGER.debug("Zipping data cube from " + tempFolder.getAbsolutePath() + " into ZIP file: " + zipFile.getAbsolutePath());
            // Zipping runs only after the delegate has finished writing, so if persist throws,
            // this method never starts writing zipFile.
            ZipUtil.zipDirectory(tempFolder, zipFile);
            LOGGER.debug("Zipping complete.");
        } catch (IOException e) {
            LOGGER.error("Error zipping data cube into ZIP file at: " + zipFile.getAbsolutePath(), e);
            // persist has no throws clause, so the IOException is wrapped unchecked after it is
            // logged with the archive path.
            throw new RuntimeException(e);
        } finally {
            // The temp folder goes whether or not the archive was written; a failed cleanup only
            // logs a warning, so it never replaces the result or its exception.
            try {
                FileUtils.deleteDirectory(tempFolder);
            } catch (IOException e) {
                LOGGER.warn("Cannot delete temp folder at: " + tempFolder.getAbsolutePath(), e);
            }
        }
    }

    @Override
    public DataCube readAll() {
        // Each anonymous operation captures the method's final arguments and forwards them
        // unchanged to a persister built for the unpacked folder.
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readAll();
            }
        });
    }

    @Override
    public DataCube read(@Nullable final SortedSet<Long> rowIds, @Nullable final SortedSet<Long> columnIds) {
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.read(rowIds, columnIds);
            }
        });
    }

    @Override
    public DataCube read(@Nullable final List<Long> rowIds, @Nullable final List<Long> columnIds, final boolean readMatrices) {
        // Nullable id lists and the readMatrices flag are passed through untouched; any null
        // handling belongs to the delegate.
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.read(rowIds, columnIds, readMatrices);
            }
        });
    }

    @Override
    public DataCube read(final int startRowIndex, final int endRowIndex) {
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.read(startRowIndex, endRowIndex);
            }
        });
    }

    @Override
    public DataCube readAll(final Set<String> rowAnnotationColumnNames, final Set<String> columnAnnotationColumnNames, final boolean readMatrices) {
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readAll(rowAnnotationColumnNames, columnAnnotationColumnNames, readMatrices);
            }
        });
    }

    @Override
    public DataCube read(final SortedSet<Long> rowIds, final SortedSet<Long> columnIds, final Set<String> rowAnnotationColumnNames,
                         final Set<String> columnAnnotationColumnNames, final boolean readMatrices) {
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.read(rowIds, columnIds, rowAnnotationColumnNames, columnAnnotationColumnNames, readMatrices);
            }
        });
    }

    @Override
    public DataCube readTrimmed(final SortedSet<Long> rowIds, final SortedSet<Long> columnIds) {
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readTrimmed(rowIds, columnIds);
            }
        });
    }

    @Override
    public DataCube read(@Nullable final List<Long> rowIds, @Nullable final List<Long> columnIds) {
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.read(rowIds, columnIds);
            }
        });
    }

    @Override
    public DataCube readTrimmed(@Nullable final List<Long> rowIds, @Nullable final List<Long> columnIds) {
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readTrimmed(rowIds, columnIds);
            }
        });
    }

    @Override
    public DataCube readTrimmed(@Nullable final List<Long> rowIds, @Nullable final List<Long> columnIds, final boolean readMatrices) {
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readTrimmed(rowIds, columnIds, readMatrices);
            }
        });
    }

    @Override
    public DataCube readTrimmedByIndexes(@Nullable final List<Integer> rowIndexes, @Nullable final List<Integer> columnIndexes, final boolean readMatrices) {
        return readFromArchive(new DataCubeReadOperation() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readTrimmedByIndexes(rowIndexes, columnIndexes, readMatrices);
            }
        });
    }

    @Override
    public int[] readSortedIndexes() {
        throw new NotImplementedException("Method not implemented yet");
    }

    /**
     * Creates its own temp folder on every call, so concurrent reads on one instance never share
     * unpacked files. The finally block deletes the folder after operation.read returns but before
     * the caller gets the cube, so the folder persister must return a cube that no longer needs
     * those files.
     */
    private DataCube readFromArchive(DataCubeReadOperation operation) {
        File tempFolder = Files.createTempDir();
        if (!tempFolder.exists()) {
            throw new RuntimeException("Cannot create temp folder at: " + tempFolder.getAbsolutePath());
        }
        LOGGER.debug("Unzipping the data cube from archive at: " + zipFile.getAbsolutePath() + ". Using temp folder: " + tempFolder.getAbsolutePath());
        try {
            LOGGER.debug("Unpacking data cube data from " + zipFile.getAbsolutePath() + " into temp folder: " + tempFolder.getAbsolutePath());
            // The full archive is extracted even for narrow row or column reads, so a small read
            // still pays for a complete unzip.
            ZipUtil.unzipDirectory(zipFile.getAbsolutePath(), tempFolder.getAbsolutePath());
            return operation.read(tempFolder);
        } catch (IOException e) {
            // An unzip IOException is rethrown unchecked; the finally block still removes the
            // partly filled temp folder.
            throw new RuntimeException(e);
        } finally {
            try {
                FileUtils.deleteDirectory(tempFolder);
            } catch (IOException e) {
                // A failed cleanup is logged at debug level and swallowed, so it cannot replace
                // the returned cube or an exception already in flight.
                LOGGER.debug("Cannot delete temp folder at: " + tempFolder.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Overridable hook; persist and all archive reads go through it, so a subclass that changes
     * the folder format changes writing and reading together.
     */
    protected DataCubePersister createDataCubePersister(File folder) {
        return new LocalDataCubePersister(folder);
    }

    /**
     * Lets readFromArchive share one unzip-and-cleanup path across all the read overloads.
     */
    private static interface DataCubeReadOperation {
        DataCube read(File folder);
    }
}
