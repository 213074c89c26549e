// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Written from the app's calls only: it keeps what the app sets and draws a plain line chart.
package com.github.mikephil.charting.components;

/** The legend: when enabled, the chart writes each data set's label in its colour. */
public class Legend extends ComponentBase {
}
