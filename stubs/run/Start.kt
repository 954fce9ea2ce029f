// The start (README): the app in Robolectric against the portal stand-in, printing what happens.
package stubs

import android.os.Looper
import android.telephony.SmsManager
import app.device.Settings
import apps.intellectual.teachersapp.sim.MainActivity
import apps.intellectual.teachersapp.sim.SenderService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper and its clock until [done], ten seconds at most. */
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

fun pairOnScreen(url: String, code: String): MainActivity {
    Settings.baseUrl = url
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.ui.codeInput.setText(code)
    activity.ui.submitButton.performClick()
    waitFor { activity.ui.submitButton.isEnabled }
    return activity
}

/** Runs the app's next service start until [done], a stop or the start after it. */
fun runSender(done: (SenderService) -> Boolean = { false }): SenderService {
    val app = shadowOf(getApplication())
    val service = Robolectric.buildService(SenderService::class.java, app.nextStartedService).create().startCommand(0, 1).get()
    waitFor { done(service) || shadowOf(service).isStoppedBySelf || app.peekNextStartedService() != null }
    return service
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val portal = Portal(System.getProperty("portal.code") to System.getProperty("institute"))
        val jobs = System.getProperty("jobs", "").split(";").filter { it.isNotBlank() }
        jobs.forEach { portal.addJob(it.substringBefore(":"), it.substringAfter(":")) }
        println("Screen: ${pairOnScreen(portal.url, System.getProperty("code")).ui.statusView.text}")
        runSender {
            val sms = shadowOf(it.getSystemService(SmsManager::class.java))
            sms.lastSentTextMessageParams?.let { params -> println("SMS to ${params.destinationAddress}: ${params.text}") }
            sms.clearLastSentTextMessageParams()
            portal.results.size == jobs.size
        }
        println("Portal received: ${portal.results}")
    }
}
