// Stand-in for the swipe button library (com.ebanx:swipe-button), which no registry here serves.
// Written from the app's calls only.
package com.ebanx.swipebtn;

/** Told when a swipe carries the handle to the end. */
public interface OnActiveListener {
    void onActive();
}
