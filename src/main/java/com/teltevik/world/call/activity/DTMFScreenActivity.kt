/*
 * An abstract call screen that adds a twelve-key DTMF keypad on top of BaseCallUIActivity.
 * initialiseUIComponents binds the keypad views, and setupListeners then gives each key a handler
 * that appends its symbol to numberTextView and sends it as a tone on the current call through
 * SipServiceCommand. Because the view fields are lateinit, setupListeners only works after
 * initialiseUIComponents has run. The keypad panel is shown by showDTMFScreen and hidden by the
 * back-to-call text, and both toggle only dtmfLayout's visibility.
 */
package com.teltevik.world.call.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.teltevik.world.R
import com.teltevik.world.user.UserModel
import com.teltevik.world.utils.SipUtils
import net.gotev.sipservice.SipServiceCommand

abstract class DTMFScreenActivity: BaseCallUIActivity() {
    /**
     * Subclasses must set this before any key is pressed, because sendDtmf dereferences it with !!
     * and a null value throws.
     */
    protected var user: UserModel? = null
    private lateinit var backToCallTextView: TextView
    private lateinit var numberTextView: TextView
    private lateinit var dtmfLayout: ConstraintLayout
    private lateinit var oneButton: LinearLayout
    private lateinit var twoButton: LinearLayout
    private lateinit var threeButton: LinearLayout
    private lateinit var fourButton: LinearLayout
    private lateinit var fiveButton: LinearLayout
    private lateinit var sixButton: LinearLayout
    private lateinit var sevenButton: LinearLayout
    private lateinit var eightButton: LinearLayout
    private lateinit var nineButton: LinearLayout
    private lateinit var zeroButton: LinearLayout
    private lateinit var starButton: LinearLayout
    private lateinit var hashButton: LinearLayout


    /**
     * The lateinit fields below are assigned here, and reading any of them earlier throws.
     */
    override fun initialiseUIComponents() {
        super.initialiseUIComponents()
        backToCallTextView = findViewById(R.id.backToCallTextView)
        numberTextView = findViewById(R.id.numberTextView)
        dtmfLayout = findViewById(R.id.dtmfLayout)
        oneButton = findViewById(R.id.oneButton)
        twoButton = findViewById(R.id.twoButton)
        threeButton = findViewById(R.id.threeButton)
        fourButton = findViewById(R.id.fourButton)
        fiveButton = findViewById(R.id.fiveButton)
        sixButton = findViewById(R.id.sixButton)
        sevenButton = findViewById(R.id.sevenButton)
        eightButton = findViewById(R.id.eightButton)
        nineButton = findViewById(R.id.nineButton)
        zeroButton = findViewById(R.id.zeroButton)
        starButton = findViewById(R.id.starButton)
        hashButton = findViewById(R.id.hashButton)
    }

    /**
     * Each key sends the string resource for its label, so the transmitted digit comes from those
     * resources.
     */
    override fun setupListeners() {
        super.setupListeners()
        setupNumPadListener(oneButton, getString(R.string.one))
        setupNumPadListener(twoButton, getString(R.string.two))
        setupNumPadListener(threeButton, getString(R.string.three))
        setupNumPadListener(fourButton, getString(R.string.four))
        setupNumPadListener(fiveButton, getString(R.string.five))
        setupNumPadListener(sixButton, getString(R.string.six))
        setupNumPadListener(sevenButton, getString(R.string.seven))
        setupNumPadListener(eightButton, getString(R.string.eight))
        setupNumPadListener(nineButton, getString(R.string.nine))
        setupNumPadListener(zeroButton, getString(R.string.zero))
        setupNumPadListener(starButton, getString(R.string.star))
        setupNumPadListener(hashButton, getString(R.string.hash))

        // This only hides the panel, so digits typed so far stay in numberTextView and reappear on
        // the next showDTMFScreen.
        backToCallTextView.setOnClickListener {
            dtmfLayout.visibility = View.GONE
        }
    }

    /**
     * The symbol is shown on screen before it is sent, so it still appears even when sendDtmf
     * sends nothing.
     */
    private fun setupNumPadListener(view: View, symbol: String) {
        view.setOnClickListener {
            writeValue(symbol)
            sendDtmf(symbol)
        }
    }

    private fun writeValue(symbol: String){
        // Symbols are appended and nothing here clears them; for example, "12" followed by "3"
        // gives "123".
        numberTextView.text = "${numberTextView.text}$symbol"
    }

    override fun showDTMFScreen() {
        dtmfLayout.visibility = View.VISIBLE
    }

    /**
     * When call.callId is null the tone is dropped silently, and otherwise it goes out on the SIP
     * account looked up from user's userName.
     */
    override fun sendDtmf(digit: String) {
        call.callId?.let {
            SipServiceCommand.sendDTMF(
                this, SipUtils.getSIPAccount(user!!.userName), it,digit
            )
        }
    }
}
