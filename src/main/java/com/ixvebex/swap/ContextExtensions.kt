/*
 * Hides the soft keyboard: the Fragment and Activity forms choose a View and hand it to the
 * Context form.
 */
package com.ixvebex.swap

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

fun Fragment.hideKeyboard() {
    // Does nothing when the fragment has no view or no activity.
    view?.let { activity?.hideKeyboard(it) }
}

fun Activity.hideKeyboard() {
    hideKeyboard(currentFocus ?: View(this))
}

fun Context.hideKeyboard(view: View) {
    val inputMethodMgr = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodMgr.hideSoftInputFromWindow(view.windowToken, 0)
}
