/*
 * Splits the email-code screen into a presenter, which takes the entered email and code, and a
 * view, which the presenter drives through step, error, navigation and spinner calls.
 */
package com.ixvebex.swap.ui.EmailCodeActivity

interface EmailContract {

    interface Presenter{
        fun sendEmail(email: String)
        fun checkCode(code: String)
        fun invalidEmail()
    }

    interface View{
        fun showAlertDialog(title: String, message:String)
        fun showNextStep()
        fun showPreviousStep()
        fun showErrorEmail()
        fun showErrorCode()
        fun goToPinScreen()
        fun goToConfirmOTP(code: String)
        fun goToWelcomeScreen()
        fun animateSome()
        fun stopAnimate()
    }
}
