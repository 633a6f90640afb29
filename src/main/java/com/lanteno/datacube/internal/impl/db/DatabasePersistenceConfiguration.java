/*
 * Immutable holder for database persistence settings: the entity classes for row and column
 * annotations and the DataSource. All three are set once in the constructor, are never checked for
 * null and are only read back through getters.
 */
package com.lanteno.datacube.internal.impl.db;

import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import javax.sql.DataSource;

public class DatabasePersistenceConfiguration {
    /**
     * Both class fields are bounded by AnnotationEntity, so only entity types that expose a
     * primary id can be configured here.
     */
    private final Class<? extends AnnotationEntity> rowAnnotationClass;
    private final Class<? extends AnnotationEntity> columnAnnotationClass;
    private final DataSource dataSource;

    public DatabasePersistenceConfiguration(Class<? extends AnnotationEntity> rowAnnotationClass,
                                            Class<? extends AnnotationEntity> columnAnnotationClass,
                                            DataSource dataSource) {
        this.rowAnnotationClass = rowAnnotationClass;
        this.columnAnnotationClass = columnAnnotationClass;
        this.dataSource = dataSource;
    }

    public Class<? extends AnnotationEntity> getRowAnnotationClass() {
        return rowAnnotationClass;
    }

    public Class<? extends AnnotationEntity> getColumnAnnotationClass() {
        return columnAnnotationClass;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
