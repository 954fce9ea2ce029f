/*
 * Sends queued SMS jobs. Each start command fetches up to 20 jobs, passing the cached push token,
 * sends them through the saved or the default SIM, and acknowledges the per-job results. A mutex
 * keeps cycles from overlapping when starts pile up. After a cycle the service waits the returned
 * delay and starts again through SenderServiceStarter; a null delay stops it instead. Every
 * failure is written to last_error.
 */
package apps.intellectual.teachersapp.sim

import android.app.Service
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import app.device.ApiResult
import app.device.DeviceApi
import app.device.PrefsStore
import app.device.SenderServiceStarter
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import report.SendResult

/** Each start runs one fetch-send-acknowledge cycle, one at a time. */
class SenderService : Service() {

    private val scope = MainScope()
    private val busy = Mutex()

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            // withLock makes a second start wait until the running cycle ends. A null wait calls
            // stopSelf and ends this coroutine before any restart.
            val wait = busy.withLock { cycle() } ?: return@launch stopSelf()
            delay(wait)
            SenderServiceStarter(this@SenderService).run()
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    /** How long to wait for the next cycle; null stops the service. */
    private suspend fun cycle(): Long? = when (val result = DeviceApi.fetchJobs(this, 20, FcmService.cachedToken)) {
        is ApiResult.Ok -> {
            val batch = result.value
            // If the portal's minimum version is above the installed version code, the cycle
            // returns null, so the service stops and shows an update message.
            if (batch.minVersion > packageManager.getPackageInfo(packageName, 0).longVersionCode) {
                failed("Please update the app: the portal needs a newer version", null)
            } else {
                if (batch.enabled) {
                    // The SIM saved at pairing, else the default one.
                    val prefs = PrefsStore.getPrefs(this)
                    val sms = getSystemService(SmsManager::class.java)!!
                        .let { if (prefs.contains("sub_id")) it.createForSubscriptionId(prefs.getInt("sub_id", 0)) else it }
                    // Caps the batch: with 2 jobs and 0 remaining, nothing is sent, but
                    // acknowledge is still called with an empty list.
                    val jobs = batch.dailyRemaining?.let { batch.jobs.take(it) } ?: batch.jobs
                    // mapIndexed is inline, so delay can suspend inside it. Sends run one after
                    // another, minGapMs apart, with no wait before the first.
                    DeviceApi.acknowledge(this, jobs.mapIndexed { index, job ->
                        if (index > 0) delay(batch.minGapMs)
                        try {
                            // No sent or delivery intents are passed, so sent=true only means this
                            // call did not throw.
                            sms.sendTextMessage(job.phone, null, job.text, null, null)
                            SendResult(job.id, true, null)
                        } catch (e: Exception) {
                            // A throwing send becomes a failed result carrying the exception text,
                            // so the rest of the batch still goes out.
                            SendResult(job.id, false, e.toString())
                        }
                    })
                }
                // Returned even when sending is disabled, so a disabled device keeps polling.
                batch.pollAfterMs
            }
        }
        is ApiResult.Transient -> failed(result.message, 60_000L)
        is ApiResult.Unpaired -> failed(result.message, null)
        is ApiResult.Failed -> failed(result.message, null)
    }

    private fun failed(message: String, wait: Long?): Long? {
        PrefsStore.setLastError(this, message)
        return wait
    }

    override fun onDestroy() {
        // Cancels a pending delay or cycle so that no restart runs after the service is gone.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, SenderService::class.java))
        }
    }
}
