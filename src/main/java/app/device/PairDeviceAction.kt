/*
 * Performs pairing and saves its outcome. It collects model strings and the cached FCM token and
 * calls DeviceApi.pair. On Ok it stores the device token and institute name, saves the given SIM
 * subscription if there is one, and clears the last error. Other results are returned unchanged
 * and nothing is saved.
 */
package app.device

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionInfo
import apps.intellectual.teachersapp.sim.FcmService

/**
 * Pairing: swap a one-time code for a device token and remember which
 * institute this phone now serves.
 */
class PairDeviceAction(
    private val context: Context,
    private val code: String,
    private val subLabel: String,
    private val subscription: SubscriptionInfo?
) {
    suspend fun run(): ApiResult<Pair<String, String>> {
        // Falls back to "Phone" when Build.MODEL is null.
        val deviceModel = Build.MODEL ?: "Phone"
        val systemModel = Build.MANUFACTURER + " " + Build.MODEL
        val fcmToken = FcmService.cachedToken
        val result = DeviceApi.pair(context, code, deviceModel, systemModel, subLabel, fcmToken)
        if (result is ApiResult.Ok) {
            val (token, instituteName) = result.value
            PrefsStore.getPrefs(context).edit()
                .putString("device_token", token)
                .putString("institute", instituteName)
                .apply()
            if (subscription != null) {
                PrefsStore.saveSubscription(subscription.subscriptionId, context, SubscriptionHelper.describe(subscription))
            }
            PrefsStore.setLastError(context, null)
        }
        return result
    }
}
