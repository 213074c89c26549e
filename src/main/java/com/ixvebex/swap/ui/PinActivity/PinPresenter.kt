/*
 * Presenter for a PIN screen: clickButtonV opens the app's private preferences and hands the value
 * to the view's createPin, while the other contract methods accept a PIN and do nothing.
 */
package com.ixvebex.swap.ui.PinActivity

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.ixvebex.swap.ui.Constants

class PinPresenter (view: PinContract.View , ctx: Context) : PinContract.Presenter {

    var mView = view
    var mCtx = ctx
    /**
     * Assigned only inside clickButtonV, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences

    override fun clickButtonV(value: String) {
        sharedPreferences = this.mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
       mView.createPin(value)
        Log.i("create Pin: ", "works")
    }

     override fun checkForEnter(pin: String) {
    }

    override fun checkRepeat(pin: String) {
    }

    override fun savePin(pin: String) {
    }

    override fun finallySave(pin: String) {
    }
}
