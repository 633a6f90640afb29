/*
 * Two kinds of date field, chosen through the type element of EntityDateField.
 */
package com.lanteno.datacube.internal.impl.annotation;

public enum DateFieldType {
    DATE, TIMESTAMP
}
