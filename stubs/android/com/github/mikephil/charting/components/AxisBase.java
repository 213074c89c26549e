// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Written from the app's calls only: it keeps what the app sets and draws a plain line chart.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** An axis: its grid line colour, an optional fixed minimum/maximum and its label formatter. */
public abstract class AxisBase extends ComponentBase {

    private int gridColor = Color.LTGRAY;
    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;
    private ValueFormatter valueFormatter = new ValueFormatter() { };

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
        customMinimum = true;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float axisMaximum) {
        this.axisMaximum = axisMaximum;
        customMaximum = true;
    }

    /** True once a minimum was set; otherwise the chart takes the data's minimum. */
    public boolean isAxisMinimumCustom() {
        return customMinimum;
    }

    /** True once a maximum was set; otherwise the chart takes the data's maximum. */
    public boolean isAxisMaximumCustom() {
        return customMaximum;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter == null ? new ValueFormatter() { } : valueFormatter;
    }
}
