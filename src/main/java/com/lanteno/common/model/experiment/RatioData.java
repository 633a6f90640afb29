/*
 * A named ratio between a condition and its baseline condition, both held as long values; note the
 * constructor takes condition first.
 */
package com.lanteno.common.model.experiment;

public class RatioData{
    public long baselineCondition;
    public long condition;
    public String ratioName;

    public RatioData(long condition, long baselineCondition, String ratioName) {
        this.condition = condition;
        this.baselineCondition = baselineCondition;
        this.ratioName = ratioName;
    }

    public RatioData() {
    }
}
