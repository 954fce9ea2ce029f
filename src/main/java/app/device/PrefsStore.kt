/*
 * Wraps the app's private "device" preferences, where the pairing token and institute, the chosen
 * SIM and the last error are kept for the activity and the sender.
 */
package app.device

import android.content.Context

object PrefsStore {
    fun getPrefs(context: Context) = context.getSharedPreferences("device", Context.MODE_PRIVATE)!!

    fun saveSubscription(subId: Int, context: Context, description: String) {
        getPrefs(context).edit().putInt("sub_id", subId).putString("sub_description", description).apply()
    }

    fun setLastError(context: Context, message: String?) {
        getPrefs(context).edit().putString("last_error", message).apply()
    }
}
