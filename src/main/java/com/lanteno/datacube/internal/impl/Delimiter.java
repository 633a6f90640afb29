/*
 * Maps each supported field separator to the one-character string that getLabel returns.
 */
package com.lanteno.datacube.internal.impl;

public enum Delimiter {
    COMA(","),
    TAB("\t"),
    WHITE_SPACE(" "),
    SEMICOLON(";");

    private final String label;

    private Delimiter(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
