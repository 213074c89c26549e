// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Written from the app's calls only: it keeps what the app sets and draws a plain line chart.
package com.github.mikephil.charting.components;

/** The chart description; the app only switches it off, and the stand-in draws no text for it. */
public class Description extends ComponentBase {
}
