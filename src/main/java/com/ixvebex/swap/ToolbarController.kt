package com.ixvebex.swap

import android.view.View

class ToolbarController(val toobar: View) {

    fun setTitle(title: String) {
    }
}
