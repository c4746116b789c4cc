/*
 * Android Auto service that accepts any host package and, for each session, builds the first
 * screen from the car context the host gave that session.
 */
package my.dorlalix.app

import android.content.Intent
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** Pintu masuk Android Auto: setiap sesi bermula dengan skrin pengecas. */
class ChargerService : CarAppService() {
    override fun createHostValidator() = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession() = object : Session() {
        override fun onCreateScreen(intent: Intent) = ChargerScreen(carContext)
    }
}
