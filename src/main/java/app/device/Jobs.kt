/*
 * One job fetch: SMS jobs plus the portal's sending switch, pacing, daily allowance and minimum
 * app version.
 */
package app.device

data class SmsJob(val id: String, val phone: String, val name: String, val text: String)

data class JobBatch(
    val enabled: Boolean,
    val jobs: List<SmsJob>,
    val minGapMs: Long,
    val pollAfterMs: Long,
    val dailyRemaining: Int?,
    val minVersion: Int
)
