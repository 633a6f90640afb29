/*
 * A rectangle bounded by integer ranges of retention time and mass/charge. Equality compares all
 * four bounds, so rectangles with the same bounds match in sets and maps.
 */
package com.lanteno.common.model.experiment;

public class MSRectItem{

    /**
     * Start Retention time
     */
    public int startRt;

    /**
     * End Retention time
     */
    public int endRt;

    /**
     * Start Mass/charge
     */
    public int startMz;

    /**
     * End Mass/charge
     */
    public int endMz;

    public MSRectItem() {
    }

    /**
     * Arguments run start then end retention time, then start then end mass/charge; nothing checks
     * that start is below end.
     */
    public MSRectItem(int startRt, int endRt, int startMz, int endMz) {
        this.startRt = startRt;
        this.endRt = endRt;
        this.startMz = startMz;
        this.endMz = endMz;
    }

    @Override
    public String toString() {
        return "MSRectItem{" +
                "startRt=" + startRt +
                ", endRt=" + endRt +
                ", startMz=" + startMz +
                ", endMz=" + endMz +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MSRectItem)) return false;

        MSRectItem that = (MSRectItem) o;

        if (endMz != that.endMz) return false;
        if (endRt != that.endRt) return false;
        if (startMz != that.startMz) return false;
        if (startRt != that.startRt) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the bounds in field order with multiplier 31, e.g. (1,2,3,4): 1*31+2=33,
        // 33*31+3=1026, 1026*31+4=31810; large values wrap silently in int arithmetic.
        int result = startRt;
        result = 31 * result + endRt;
        result = 31 * result + startMz;
        result = 31 * result + endMz;
        return result;
    }
}
