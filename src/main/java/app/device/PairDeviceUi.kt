/*
 * Runs pairing from the main screen and shows the outcome. It awaits PairDeviceAction on the IO
 * dispatcher, then re-enables the submit button and sets the status text from the result.
 */
package app.device

import android.content.Context
import android.telephony.SubscriptionInfo
import apps.intellectual.teachersapp.sim.MainActivity
import apps.intellectual.teachersapp.sim.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PairDeviceUi(
    private val activity: MainActivity,
    private val context: Context,
    private val code: String,
    private val subLabel: String,
    private val subscription: SubscriptionInfo?
) {
    /**
     * Must be called from a coroutine on the main thread, because the lines after withContext
     * update views.
     */
    suspend fun run() {
        // The pairing runs on the IO dispatcher. The code after this block then touches views.
        val result = withContext(Dispatchers.IO) {
            PairDeviceAction(context, code, subLabel, subscription).run()
        }
        activity.ui.submitButton.isEnabled = true
        val msg = when (result) {
            is ApiResult.Ok -> {
                val name = result.value.second
                // The code field is cleared only on success. After a failure the typed code stays
                // in the field.
                activity.ui.codeInput.setText("")
                activity.getString(R.string.status_paired, name)
            }
            is ApiResult.Transient -> activity.getString(R.string.status_pair_offline)
            is ApiResult.Unpaired -> result.message
            is ApiResult.Failed -> result.message
        }
        activity.statusText = msg
        activity.showStatus()
    }
}
