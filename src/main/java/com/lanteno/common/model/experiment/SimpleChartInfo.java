/*
 * Mutable bean carrying a chart image string and two rectangles, each given as x, y, width and
 * height: the chart bounds and the data range. Every field has a plain getter and setter with no
 * validation, so callers must keep widths and heights consistent themselves.
 */
package com.lanteno.common.model.experiment;

public class SimpleChartInfo {

    /**
     * Stays null until setImage is called; all the doubles below start at 0.0 until their setters
     * are called.
     */
    private String image;
    /**
     * Chart bounds rectangle; this class fixes no unit or origin for these four values.
     */
    private double chartBoundsX;
    private double chartBoundsY;
    private double chartBoundsWidth;
    private double chartBoundsHeight;

    /**
     * Data range rectangle, stored with the same x, y, width, height layout as the chart bounds
     * but kept independent of them.
     */
    private double dataRangeX;
    private double dataRangeY;
    private double dataRangeWidth;
    private double dataRangeHeight;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getChartBoundsX() {
        return chartBoundsX;
    }

    public void setChartBoundsX(double chartBoundsX) {
        this.chartBoundsX = chartBoundsX;
    }

    public double getChartBoundsY() {
        return chartBoundsY;
    }

    public void setChartBoundsY(double chartBoundsY) {
        this.chartBoundsY = chartBoundsY;
    }

    public double getChartBoundsWidth() {
        return chartBoundsWidth;
    }

    public void setChartBoundsWidth(double chartBoundsWidth) {
        this.chartBoundsWidth = chartBoundsWidth;
    }

    public double getChartBoundsHeight() {
        return chartBoundsHeight;
    }

    public void setChartBoundsHeight(double chartBoundsHeight) {
        this.chartBoundsHeight = chartBoundsHeight;
    }

    public double getDataRangeX() {
        return dataRangeX;
    }

    public void setDataRangeX(double dataRangeX) {
        this.dataRangeX = dataRangeX;
    }

    public double getDataRangeY() {
        return dataRangeY;
    }

    public void setDataRangeY(double dataRangeY) {
        this.dataRangeY = dataRangeY;
    }

    public double getDataRangeWidth() {
        return dataRangeWidth;
    }

    public void setDataRangeWidth(double dataRangeWidth) {
        this.dataRangeWidth = dataRangeWidth;
    }

    public double getDataRangeHeight() {
        return dataRangeHeight;
    }

    public void setDataRangeHeight(double dataRangeHeight) {
        this.dataRangeHeight = dataRangeHeight;
    }

    @Override
    public String toString() {
        // Prints only the eight numeric fields; the image string is left out of the output.
        return "SimpleChartInfo{" +
                "chartBoundsX=" + chartBoundsX +
                ", chartBoundsY=" + chartBoundsY +
                ", chartBoundsWidth=" + chartBoundsWidth +
                ", chartBoundsHeight=" + chartBoundsHeight +
                ", dataRangeX=" + dataRangeX +
                ", dataRangeY=" + dataRangeY +
                ", dataRangeWidth=" + dataRangeWidth +
                ", dataRangeHeight=" + dataRangeHeight +
                '}';
    }
}
