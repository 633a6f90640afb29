package com.lanteno.common.utils.datacube;

/**
 * What the lines of a data cube describe: genes for rows, samples for columns.
 */
public enum LineDataType {
    GENE, SAMPLE
}
