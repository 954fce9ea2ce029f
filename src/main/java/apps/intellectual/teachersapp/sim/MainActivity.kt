/*
 * Pairing screen. On launch it asks for SMS and phone-state permissions, shows the last error or
 * the paired institute, and starts SenderService once a device token is stored. Submitting a code
 * disables the button, takes the first active SIM, and runs PairDeviceUi on a main-thread
 * coroutine. It then tries again to start the sender.
 */
package apps.intellectual.teachersapp.sim

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.telephony.SubscriptionManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.device.PairDeviceUi
import app.device.PrefsStore
import app.device.SubscriptionHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity : Activity() {

    class Ui(activity: Activity) {
        val codeInput: EditText = activity.findViewById(R.id.codeInput)!!
        val submitButton: Button = activity.findViewById(R.id.submitButton)!!
        val statusView: TextView = activity.findViewById(R.id.statusText)!!
    }

    lateinit var ui: Ui
    var statusText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ui = Ui(this)
        requestPermissions(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE), 0)
        val prefs = PrefsStore.getPrefs(this)
        // A saved last_error takes priority over the paired-institute message; with neither key
        // the status is empty.
        statusText = prefs.getString("last_error", null)
            ?: prefs.getString("institute", null)?.let { getString(R.string.status_paired, it) } ?: ""
        showStatus()
        startSenderIfPaired()
        ui.submitButton.setOnClickListener {
            // The button is not re-enabled in this class; the test helpers wait for it to be
            // enabled again as their sign that pairing has finished.
            ui.submitButton.isEnabled = false
            // Only the first active subscription is used; a null or empty list gives a null
            // subscription and an empty label.
            val subscription = getSystemService(SubscriptionManager::class.java)!!.activeSubscriptionInfoList?.firstOrNull()
            val subLabel = subscription?.let { SubscriptionHelper.describe(it) } ?: ""
            MainScope().launch {
                PairDeviceUi(this@MainActivity, this@MainActivity, ui.codeInput.text.toString(), subLabel, subscription).run()
                // Runs after run() returns, so a device_token stored during pairing starts the
                // sender straight away.
                startSenderIfPaired()
            }
        }
    }

    fun showStatus() {
        ui.statusView.text = statusText
    }

    private fun startSenderIfPaired() {
        if (PrefsStore.getPrefs(this).getString("device_token", null) != null) SenderService.start(this)
    }
}
