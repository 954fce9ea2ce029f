/*
 * Starts SenderService through its start helper from a suspend call.
 */
package app.device

import apps.intellectual.teachersapp.sim.SenderService

class SenderServiceStarter(private val service: SenderService) {
    suspend fun run() {
        SenderService.start(service)
    }
}
