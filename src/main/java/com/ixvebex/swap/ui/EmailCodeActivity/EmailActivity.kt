/*
 * Runs a two-step sign-in screen. The user first enters an email, which goes to the presenter's
 * sendEmail, and then a code, which goes to its checkCode. The presenter answers through the View
 * methods below. The current step is not kept in a field: both click handlers read the emailTitle
 * text and treat emailTitle2 as the code step. animateSome raises an overlay and spinner before
 * each presenter call, and showNextStep or goToPinScreen lowers them again.
 */
package com.ixvebex.swap.ui.EmailCodeActivity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ixvebex.swap.R
import com.ixvebex.swap.WelcomeActivity
import com.ixvebex.swap.ui.CheckOtpActivity
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.PinActivity.PinActivity

import kotlinx.android.synthetic.main.activity_email.*

class EmailActivity : AppCompatActivity(),
EmailContract.View{

    lateinit var presenter: EmailContract.Presenter
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email)

        // Masking uiMode leaves only the night bits. If the result is neither YES nor NO (for
        // example UNDEFINED), no branch runs and the back icon from the layout stays.
        val nightModeFlags: Int? = resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        when (nightModeFlags) {
            Configuration.UI_MODE_NIGHT_YES -> {
                val backButton = findViewById<ImageView>(R.id.back_button)
                backButton.setImageDrawable(resources.getDrawable(R.drawable.ic_arrow_back_grey))
            }

            Configuration.UI_MODE_NIGHT_NO -> {
                val backButton = findViewById<ImageView>(R.id.back_button)
                backButton.setImageDrawable(resources.getDrawable(R.drawable.ic_arrow_back_black))
            }
        }

        // The presenter receives this activity twice and calls back into the View methods of this
        // class.
        presenter = EmailPresenter(this, this)
        sharedPreferences = getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)

        // On the code step, back returns to the email step. On the email step it opens
        // WelcomeActivity.
        back_button.setOnClickListener{

            val emailState = findViewById<TextView>(R.id.emailTitle)
            if (emailState.text == resources.getString(R.string.emailTitle2)){
                showPreviousStep()
                } else {
                goToWelcomeScreen()
                }
            }

        sendCode.setOnClickListener() {
            val emailState = findViewById<TextView>(R.id.emailTitle)
            // The email check only requires an "@" and a "." anywhere in the text. For example,
            // "a.b@c" passes, while "ab@c" fails and shows the email error without calling the
            // presenter.
            if(emailState.text.equals(resources.getString(R.string.emailTitle))){
                if (emailEnter.text.contains("@") && emailEnter.text.contains(".")) {
                    presenter.sendEmail(emailEnter.text.toString())
                    animateSome()
                    Log.i("Email is: ", "${emailEnter.text}")
                    } else {
                    showErrorEmail()
                    }
                } else {
                // The code is passed as typed, even when empty. The spinner stays up until the
                // presenter calls a method that hides it.
                animateSome()
                    presenter.checkCode(codeEnter.text.toString())
                }
            }
    }

    // Changing the title here is what moves later button presses onto the code branch. The email
    // field is disabled and set to TYPE_NULL so it cannot be edited during the code step.
    override fun showNextStep(){
        stopAnimate()
        emailTitle.text = resources.getString(R.string.emailTitle2)
        emailDesc.text = resources.getString(R.string.emailDesc2)
        error_text_email.visibility = View.GONE
        // The email underline turns grey and the code underline appears, marking which field is
        // active.
        red_line_email.setBackground(resources.getDrawable(R.color.lightGrey))

        red_line_code.visibility = View.VISIBLE
        sendCode.text = resources.getString(R.string.emailButt2)
        // The envelope icon follows the same night-mode choice as the back button in onCreate.
        val nightModeFlags: Int? = resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        when (nightModeFlags) {
            Configuration.UI_MODE_NIGHT_YES -> {
                val envelope = findViewById<ImageView>(R.id.img_envOrLock)
                envelope.setImageDrawable(resources.getDrawable(R.drawable.ic_oi_envelope_closed))
            }

            Configuration.UI_MODE_NIGHT_NO -> {
                val envelope = findViewById<ImageView>(R.id.img_envOrLock)
                envelope.setImageDrawable(resources.getDrawable(R.drawable.ic_envelope_black))
            }
        }
        codeEnter.visibility = View.VISIBLE
        img_locker.visibility = View.VISIBLE
        emailEnter.isEnabled = false
        emailEnter.inputType = InputType.TYPE_NULL

    }

    // Resets every view that showNextStep changed. Both fields are cleared so the user starts
    // over, and the code error is hidden.
    override fun showPreviousStep() {

        emailTitle.text = resources.getString(R.string.emailTitle)
        emailDesc.text = resources.getString(R.string.emailDesc)
        emailEnter.text.clear()
        emailEnter.hint = resources.getString(R.string.emailHint)
        // Unlike showNextStep, this envelope icon does not depend on night mode.
        img_envOrLock.setImageResource(R.drawable.ic_envelope_red)
        sendCode.text = resources.getString(R.string.emailButt)
        codeEnter.visibility = View.GONE
        img_locker.visibility = View.GONE
        red_line_code.visibility = View.GONE
        error_text_code.visibility = View.GONE
        codeEnter.text.clear()
        emailEnter.isEnabled = true
        // Restores the email keyboard type that showNextStep replaced with TYPE_NULL.
        emailEnter.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        red_line_email.setBackground(resources.getDrawable(R.color.red_line))
    }

    override fun showAlertDialog(title: String, message: String) {
        TODO("not implemented")

    }

    // The email error is hidden again only by showNextStep.
    override fun showErrorEmail() {
        error_text_email.visibility = View.VISIBLE
    }

    // The code error is hidden again only by showPreviousStep.
    override fun showErrorCode() {
        error_text_code.visibility = View.VISIBLE
    }

    // This activity is not finished, so it stays on the back stack under PinActivity.
    override fun goToPinScreen() {
        stopAnimate()
        startActivity(Intent(this, PinActivity::class.java))
        Log.i("GoToPinScreen: ", "ok")
    }

    // CheckOtpActivity receives the code under the extra key "code".
    override fun goToConfirmOTP(code: String) {
        val intent = Intent(this, CheckOtpActivity::class.java)
        intent.putExtra("code", code)
        startActivity(intent)
    }

    override fun goToWelcomeScreen() {
        startActivity(Intent(this, WelcomeActivity::class.java))
    }

    // The overlay is faded to half opacity over the form, and the spinner is shown with it.
    override fun animateSome(){

        tempView.visibility = View.VISIBLE
        tempView.animate().alpha(0.5F).start()
        progress_circular.visibility = View.VISIBLE

    }

    // Visibility becomes GONE in the same call that starts the fade to 0, so the overlay
    // disappears without the fade being seen.
    override fun stopAnimate(){
        tempView.animate().alpha(0.0F).start()
        tempView.visibility = View.GONE
        progress_circular.visibility = View.GONE

    }
}
