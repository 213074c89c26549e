/*
 * Declares the View calls PinActivity implements to draw stars and navigate, and the Presenter
 * calls, of which PinActivity uses clickButtonV with each keypad digit.
 */
package com.ixvebex.swap.ui.PinActivity

interface PinContract {
    interface View {
        fun createPin(value: String)
        fun goToRepeat()
        fun clearPoints()
        fun deleteLastPoint(length: Int)
        fun paintPoints(length: Int)
        fun enter()
        fun hideLogoutButt()
        fun showLogoutButt()
    }

    interface Presenter {
        fun clickButtonV(value: String)
        fun checkForEnter(pin: String)
        fun savePin(pin: String)
        fun checkRepeat(pin: String)
        fun finallySave(pin: String)
    }
}
