/*
 * Callback that a row tap reports to, with the tapped view and its position.
 */
package com.ixvebex.swap.ui.NavDrawer

import android.view.View

interface ClickListener {
    fun onClick(view: View, position: Int)
}
