package com.lanteno.datacube.internal.impl;

import javax.annotation.Nullable;

import org.joda.primitives.list.PrimitiveList;

/**
 * Chooses one annotation column for the CSV export and may transform its values.
 */
public class AnnotationWrapper {

    private final String annotationName;
    private final Transformer transformer;

    public AnnotationWrapper(String annotationName) {
        this(annotationName, null);
    }

    public AnnotationWrapper(String annotationName, @Nullable Transformer transformer) {
        this.annotationName = annotationName;
        this.transformer = transformer;
    }

    public String getAnnotationName() {
        return annotationName;
    }

    @Nullable
    public Transformer getTransformer() {
        return transformer;
    }

    /**
     * Gives the values that are written in place of a column's values.
     */
    public interface Transformer {
        PrimitiveList transform(PrimitiveList data);
    }
}
