/*
 * Labels a SIM by display name and 1-based slot, so slot index 0 reads "SIM 1".
 */
package app.device

import android.telephony.SubscriptionInfo

object SubscriptionHelper {
    fun describe(info: SubscriptionInfo) = "${info.displayName} (SIM ${info.simSlotIndex + 1})"
}
