/*
 * Keeps the toolbar View that is passed in at construction.
 */
package com.ixvebex.swap

import android.view.View

class ToolbarController(val toolbar: View) {

    fun setTitle(title: String) {
    }
}
