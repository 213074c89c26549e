/*
 * Runs the four-digit PIN screen, both for first-time setup and for unlocking. Keypad taps go to
 * the presenter, digits collect in the shared companion pin string, and createPin checks each full
 * entry against the hash saved in SharedPreferences, which also hold the fingerprint flags. With
 * no stored PIN, the first entry is saved and the screen switches to a repeat step. Later entries
 * that match either ask once about fingerprint use or open GeneralActivity. paintPoints shows the
 * entered length as red stars, and once enabled a biometric prompt can stand in for the PIN.
 */
package com.ixvebex.swap.ui.PinActivity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import com.ixvebex.swap.R
import com.ixvebex.swap.WelcomeActivity
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import kotlinx.android.synthetic.main.activity_pin.*
import java.security.MessageDigest
import java.util.concurrent.Executors

class PinActivity : AppCompatActivity(), PinContract.View {
    companion object {
        /**
         * The digits belong to the class rather than to one instance, so onResume clears them and
         * a returning or recreated screen starts empty.
         */
        var pin = ""
    }

    lateinit var sharedPreferences: SharedPreferences
    lateinit var presenter: PinContract.Presenter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)
        sharedPreferences = this.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        presenter = PinPresenter(this, this)

        // With fingerprint enabled (set by the yes answer in fingerDialog), the prompt opens at
        // once, and the finger button stays visible to reopen it after it is dismissed.
        if (sharedPreferences.getBoolean(Constants.APP_PREFERENCES_FINGER_ENABLE, false)) {
            showFingerprintPrompt()
            buttonFinger.visibility = View.VISIBLE
            buttonFinger.setOnClickListener {
                showFingerprintPrompt()
            }
        }

        // A stored PIN switches the screen to entry mode with a logout button; with no stored PIN
        // it stays in setup mode.
        setLogoutVisibility()
        clicker()
    }

    private fun showFingerprintPrompt() {
        // Each prompt gets a new single-thread executor, so the callbacks below, enter() included,
        // run on its thread and not on the main thread.
        val executor = Executors.newSingleThreadExecutor()

        val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
            }

            // A recognised fingerprint skips the PIN and opens the main screen directly.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                enter()
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()

            }
        })

        // The negative button closes the prompt and leaves the keypad for PIN entry.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Confirm fingerprint to continue")
                .setNegativeButtonText("Use password")
                .build()

        biometricPrompt.authenticate(promptInfo)
    }

    override fun onResume() {
        super.onResume()
        // enter() does not finish this activity, so coming back to it lands here and the stars are
        // reset.
        clearPoints()
    }

    override fun clearPoints() {
        pin = ""
        paintPoints(pin.length)
    }

    override fun goToRepeat() {
        clearPoints()
        // Only the texts change; the PIN saved from the first entry is now what createPin compares
        // the second entry with.
        this.pinTitle.text = resources.getString(R.string.repeatTitle)
        this.pinDesc.text = resources.getString(R.string.repeatDesc)
    }

    override fun deleteLastPoint(length: Int) {
        // The delete button passes pin.length, and this guard keeps substring from getting an end
        // index of -1 on an empty entry.
        if (length >= 1) {
            pin = pin.substring(0, pin.length - 1)
            paintPoints(pin.length)
        }
    }

    /**
     * Digits after the fourth are ignored. The stored PIN and fingerprint flags are read again on
     * every tap, so values written during setup apply to the next entry. Example: with nothing
     * stored, 1234 is hashed and saved, and goToRepeat clears the stars. Typing 1234 again matches
     * the saved hash, and since APP_FINGER_FIRST is still false, the fingerprint question appears.
     * After it is answered, a matching entry calls enter() directly, while a wrong one such as
     * 1235 shows error_text and clears the entry.
     */
    override fun createPin(value: String) {
        /*
        Если ты первый раз поставил пин
         */
        if (pin.length < 4) {
            pin += value
            paintPoints(pin.length)
            val pinCheck = sharedPreferences.getString(Constants.APP_PREFERENCES_PIN_TO_CHECK, "")
            val TouchID = sharedPreferences.getBoolean(Constants.APP_PREFERENCES_FINGER_ENABLE, false)
            val TouchIDregistered = sharedPreferences.getBoolean(Constants.APP_FINGER_FIRST, false)

            if (pin.length == 4) {
                /*
                    Проверяем: если пин не установлен, то ты его регистрируешь
                 */
                if (pinCheck.isNullOrEmpty()) {
                    // Only the PIN's SHA-256 hash is stored; typed PINs are compared by their hash,
                    // and a PIN stored in plain before hashing still opens.
                    sharedPreferences.edit().putString(Constants.APP_PREFERENCES_PIN_TO_CHECK, hash(pin)).putBoolean(Constants.APP_PREFERENCES_REGISTERED, true).apply()
                    presenter = PinPresenter(this, this)
                    goToRepeat()
                /*
                    Если ты вводишь свой пин
                 */
                } else if ((pinCheck == hash(pin) || pinCheck == pin) && !TouchIDregistered) {
                    fingerDialog()
                } else if (pinCheck == hash(pin) || pinCheck == pin) {
                    enter()
                } else {
                    // error_text stays visible until paintPoints(1) hides it on the next digit.
                    error_text.visibility = View.VISIBLE
                    clearPoints()
                }
            }
        }
    }

    /**
     * Hex-encodes the SHA-256 digest of the string's UTF-8 bytes as two lowercase digits per byte,
     * so each result is 64 characters, the same form createPin stores.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    override fun enter() {
        Log.i("We are: ", "entered! Need new Activity, bitch!")
        // This activity stays on the back stack under GeneralActivity.
        val intent: Intent = Intent(this, GeneralActivity::class.java)
        startActivity(intent)
    }

    private fun clicker() {
        // Each digit button sends its own label text to the presenter, so the digit entered is
        // whatever the layout shows on that button.
        buttonValueZero.setOnClickListener {
            presenter.clickButtonV(buttonValueZero.text.toString())
        }

        buttonValueOne.setOnClickListener {
            presenter.clickButtonV(buttonValueOne.text.toString())
        }

        buttonValueTwo.setOnClickListener {
            presenter.clickButtonV(buttonValueTwo.text.toString())
        }

        buttonValueThree.setOnClickListener {
            presenter.clickButtonV(buttonValueThree.text.toString())
        }

        buttonValueFour.setOnClickListener {
            presenter.clickButtonV(buttonValueFour.text.toString())
        }

        buttonValueFive.setOnClickListener {
            presenter.clickButtonV(buttonValueFive.text.toString())
        }

        buttonValueSix.setOnClickListener {
            presenter.clickButtonV(buttonValueSix.text.toString())
        }

        buttonValueSeven.setOnClickListener {
            presenter.clickButtonV(buttonValueSeven.text.toString())
        }

        buttonValueEight.setOnClickListener {
            presenter.clickButtonV(buttonValueEight.text.toString())
        }

        buttonValueNine.setOnClickListener {
            presenter.clickButtonV(buttonValueNine.text.toString())
        }

        // Delete does not go through the presenter; it trims the entry here.
        buttonDelete.setOnClickListener {
            deleteLastPoint(pin.length)
        }
    }

    override fun paintPoints(length: Int) {
        // The night-mode bits choose white or black for unfilled stars; if they are neither YES
        // nor NO, unfilled stars keep the drawable they had.
        val nightMode = resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        // The first length stars turn red and the rest stay empty, so length 2 gives two red and
        // two empty; values outside 0..4 change nothing.
        when (length) {
            0 -> {
                when (nightMode) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        imagePointOne.setImageDrawable(resources.getDrawable(R.drawable.ic_star_white))
                        imagePointTwo.setImageDrawable(resources.getDrawable(R.drawable.ic_star_white))
                        imagePointThree.setImageDrawable(resources.getDrawable(R.drawable.ic_star_white))
                        imagePointFour.setImageDrawable(resources.getDrawable(R.drawable.ic_star_white))
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        imagePointOne.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black))
                        imagePointTwo.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black))
                        imagePointThree.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black))
                        imagePointFour.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black))
                    }
                }
            }
            1 -> {
                imagePointOne.setImageDrawable(resources.getDrawable(R.drawable.ic_star_red))
                // Typing the first digit after a failed entry hides the error message.
                error_text.visibility = View.GONE

                when(nightMode) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        imagePointTwo.setImageDrawable(resources.getDrawable(R.drawable.ic_star_white))
                        imagePointThree.setImageDrawable(resources.getDrawable(R.drawable.ic_star_white))
                        imagePointFour.setImageDrawable(resources.getDrawable(R.drawable.ic_star_white))
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        imagePointTwo.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black))
                        imagePointThree.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black))
                        imagePointFour.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black))
                    }
                }
            }
            2 -> {
                imagePointOne.setImageDrawable(resources.getDrawable(R.drawable.ic_star_red))
                imagePointTwo.setImageDrawable(resources.getDrawable(R.drawable.ic_star_red))
                when(nightMode) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        imagePointThree.setImageDrawable(resources.getDrawable(R.drawable.ic_star_white))
                        imagePointFour.setImageDrawable(resources.getDrawable(R.drawable.ic_star_white))
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        imagePointThree.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black))
                        imagePointFour.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black))
                    }
                }
            }
            3 -> {
                imagePointOne.setImageDrawable(resources.getDrawable(R.drawable.ic_star_red))
                imagePointTwo.setImageDrawable(resources.getDrawable(R.drawable.ic_star_red))
                imagePointThree.setImageDrawable(resources.getDrawable(R.drawable.ic_star_red))
                when(nightMode) {
                    Configuration.UI_MODE_NIGHT_YES -> imagePointFour.setImageDrawable(resources.getDrawable(R.drawable.ic_star_white))
                    Configuration.UI_MODE_NIGHT_NO -> imagePointFour.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black))
                }
            }
            // All four stars are filled, so no night-mode check is needed.
            4 -> {
                imagePointOne.setImageDrawable(resources.getDrawable(R.drawable.ic_star_red))
                imagePointTwo.setImageDrawable(resources.getDrawable(R.drawable.ic_star_red))
                imagePointThree.setImageDrawable(resources.getDrawable(R.drawable.ic_star_red))
                imagePointFour.setImageDrawable(resources.getDrawable(R.drawable.ic_star_red))
            }
        }
    }

    private fun setLogoutVisibility() {
        val pinCheck = sharedPreferences.getString(Constants.APP_PREFERENCES_PIN_TO_CHECK, "")

        if (!pinCheck.isNullOrEmpty())
            showLogoutButt()
        else
            hideLogoutButt()
    }

    override fun hideLogoutButt() {
        this.logout_button.visibility = View.GONE
    }

    override fun showLogoutButt() {
        this.logout_button.visibility = View.VISIBLE
        // In entry mode, the title asks for the PIN and the setup description is hidden.
        this.pinTitle.text = getString(R.string.pin_to_enter)
        this.pinDesc.visibility = View.GONE
        logout_button.setOnClickListener {
            // Clears every stored preference, the PIN hash and fingerprint flags included, so the
            // next PIN screen starts in setup mode; the intent flags empty the task so Back cannot
            // return here.
            sharedPreferences.edit().clear().apply()
            val intent = Intent(this, WelcomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Both answers set APP_FINGER_FIRST, so createPin asks this only once. Yes also turns on the
     * fingerprint prompt for the next onCreate, and either answer then opens the main screen.
     */
    private fun fingerDialog() {
        val builder = AlertDialog.Builder(this)
        builder
                .setTitle("Touch ID")
                .setMessage(getString(R.string.finger_question))

                .setPositiveButton(getString(R.string._yes)) { dialog, id ->
                    sharedPreferences.edit().putBoolean(Constants.APP_FINGER_FIRST, true).apply()
                    sharedPreferences.edit().putBoolean(Constants.APP_PREFERENCES_FINGER_ENABLE, true).apply()
                    enter()
                }

                .setNegativeButton(getString(R.string._only_pin)) { dialog, id ->
                    sharedPreferences.edit().putBoolean(Constants.APP_FINGER_FIRST, true).apply()
                    sharedPreferences.edit().putBoolean(Constants.APP_PREFERENCES_FINGER_ENABLE, false).apply()
                    dialog.cancel()
                    enter()
                }

        val alert = builder.create()
        alert.show()
    }
}
