/*
 * Names one experiment factor. Two items are equal exactly when their factor names are equal, and
 * two null names also count as equal, so items can act as hash keys by name.
 */
package com.lanteno.common.model.experiment;

public class FactorItem{

    /**
     * Factor name
     */
    public String factorName;

    public FactorItem(String factorName) {
        this.factorName = factorName;
    }

    public FactorItem() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FactorItem)) return false;

        FactorItem that = (FactorItem) o;

        if (factorName != null ? !factorName.equals(that.factorName) : that.factorName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which keeps this consistent with equals treating two null names
        // as equal.
        return factorName != null ? factorName.hashCode() : 0;
    }
}
