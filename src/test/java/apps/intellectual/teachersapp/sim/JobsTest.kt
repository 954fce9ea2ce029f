/*
 * Robolectric tests that run the app against the local Portal. They cover pairing from the screen,
 * sending fetched jobs through a chosen SIM with the push token, and the disabled, daily-limit,
 * version and stale-token paths. pairWithJobs pairs directly, queues two jobs with no gap and no
 * poll delay, and starts the service. runSender then runs that start until the service stops
 * itself or starts again.
 */
package apps.intellectual.teachersapp.sim

import android.telephony.SmsManager
import app.device.PairDeviceAction
import app.device.PrefsStore
import app.device.Settings
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import stubs.Portal
import stubs.pairOnScreen
import stubs.runSender

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = getApplication()
    /**
     * JUnit creates a new instance for each test, so every test gets its own Portal with an unused
     * pairing code.
     */
    private val portal = Portal("4711" to "Hill School")

    private fun prefs(key: String) = PrefsStore.getPrefs(app).getString(key, null)

    private fun pairWithJobs() = runBlocking {
        // Settings.baseUrl is global, so the URL of this test's Portal must be set before any API
        // call.
        Settings.baseUrl = portal.url
        PairDeviceAction(app, "4711", "", null).run()
        portal.addJob("5550001", "A")
        portal.addJob("5550002", "B")
        // A zero gap and a zero poll delay make the cycle and its restart immediate.
        portal.settings.put("minGapMs", 0).put("pollAfterMs", 0)
        SenderService.start(app)
    }

    @Test
    fun pairsWithAGoodCodeOnly() {
        // A wrong code shows the portal's error and stores no token.
        assertEquals("Unknown or used pairing code", pairOnScreen(portal.url, "0000").ui.statusView.text.toString())
        assertEquals(null, prefs("device_token"))
        val screen = pairOnScreen(portal.url, "4711")
        assertEquals("paired with Hill School", screen.ui.statusView.text.toString())
        assertEquals("", screen.ui.codeInput.text.toString())
        assertEquals("Hill School", prefs("institute"))
        assertNotNull(shadowOf(app).nextStartedService)
        // With no portal at this address, the offline message is shown; the code is already used,
        // but no request gets through.
        val offline = pairOnScreen("http://localhost:1", "4711")
        assertEquals(app.getString(R.string.status_pair_offline), offline.ui.statusView.text.toString())
    }

    @Test
    fun sendsJobsThroughTheSavedSimWithThePushToken() {
        val fcm = Robolectric.setupService(FcmService::class.java)
        fcm.onNewToken("push-1")
        pairWithJobs()
        // Saved after pairing and before runSender, so the cycle reads sub_id 7 and sends through
        // that SIM's SmsManager.
        PrefsStore.saveSubscription(7, app, "")
        val sim = shadowOf(runSender().getSystemService(SmsManager::class.java)!!.createForSubscriptionId(7))
        // Both jobs are acknowledged as sent in queue order, and the last SMS goes to the second
        // number.
        assertEquals("[{\"id\":\"job1\",\"sent\":true}, {\"id\":\"job2\",\"sent\":true}]", portal.results.toString())
        assertEquals("5550002", sim.lastSentTextMessageParams.destinationAddress)
        // The token from onNewToken reaches the portal, at pairing or through the job fetch.
        assertEquals("push-1", portal.fcmTokens.last())
        // A push message on its own queues a sender start.
        fcm.onMessageReceived(RemoteMessage())
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun sendsNothingWhenDisabledOrOutOfRoomAndStopsWhenTooOldOrUnpaired() {
        pairWithJobs()
        portal.settings.put("enabled", false)
        // Disabled: the cycle fetches but sends nothing, then restarts after pollAfterMs 0, which
        // lets runSender return.
        runSender()
        portal.settings.put("enabled", true)
        // dailyLimit 0 makes dailyRemaining 0, so zero jobs are taken and none are sent.
        portal.dailyLimit = 0
        runSender()
        // A required version above the installed one stops the service, and last_error asks for an
        // update.
        portal.settings.put("minVersion", 2)
        assertTrue(shadowOf(runSender()).isStoppedBySelf)
        assertTrue(prefs("last_error")!!.startsWith("Please update"))
        // The portal rejects a token it never issued with 401, which stops the service; the screen
        // then reads that error from last_error.
        PrefsStore.getPrefs(app).edit().putString("device_token", "stale").apply()
        // Queues a new start, because the service that stopped itself queued none.
        SenderService.start(app)
        assertTrue(shadowOf(runSender()).isStoppedBySelf)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Unknown device token", screen.ui.statusView.text.toString())
        // Empty acknowledgements add nothing, so none of these paths delivered a result to the
        // portal.
        assertEquals(0, portal.results.size)
    }
}
