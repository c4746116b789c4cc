// Stand-in for the Car App Library's core: the members that the app calls, on plain Android.
package androidx.car.app

import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.widget.Toast
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Template
import androidx.car.app.validation.HostValidator

/** [contentLimit] and [onInvalidate] come from the host. */
class CarContext(base: Context, val contentLimit: Int?, val onInvalidate: () -> Unit) : ContextWrapper(base) {
    fun <T> getCarService(serviceClass: Class<T>): T = serviceClass.cast(ConstraintManager(contentLimit))

    /**
     * Starts an ordinary activity with a new-task flag, whereas the real method hands the intent
     * to the car host, which opens the target app there.
     */
    fun startCarApp(intent: Intent) = startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    companion object { const val ACTION_NAVIGATE = "androidx.car.app.action.NAVIGATE" }
}

class CarToast(private val toast: Toast) {
    fun show() = toast.show()

    companion object {
        const val LENGTH_SHORT = 0
        const val LENGTH_LONG = 1
        fun makeText(carContext: CarContext, text: CharSequence, duration: Int) =
            CarToast(Toast.makeText(carContext, text, duration))
    }
}

abstract class Screen(val carContext: CarContext) {
    abstract fun onGetTemplate(): Template

    fun invalidate() = carContext.onInvalidate()
}

abstract class Session {
    /** Set by the host. */
    lateinit var carContext: CarContext

    abstract fun onCreateScreen(intent: Intent): Screen
}

abstract class CarAppService : Service() {
    abstract fun createHostValidator(): HostValidator

    abstract fun onCreateSession(): Session

    override fun onBind(intent: Intent?) = null
}
