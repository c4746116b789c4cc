// Stand-in for the Android Auto host, under Robolectric: runs the manifest's CarAppService and prints what it shows.
package my.dorlalix.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import androidx.car.app.CarAppService
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.PlaceListMapTemplate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.System.getProperty

@RunWith(RobolectricTestRunner::class)
class HeadUnit {
    private val app = RuntimeEnvironment.getApplication()
    private var toasts = ShadowToast.shownToastCount()
    private var dirty = false
    private lateinit var screen: Screen
    lateinit var template: PlaceListMapTemplate

    /** [location]: null, no permission; "none", permission and no fix; "LAT,LON", permission and that fix. */
    fun start(location: String?, navApp: Boolean, listLimit: Int?) {
        if (location != null) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        location?.split(",")?.takeIf { it.size == 2 }?.let { (lat, lon) ->
            val fix = Location(GPS_PROVIDER).apply { latitude = lat.toDouble(); longitude = lon.toDouble() }
            shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(GPS_PROVIDER, fix)
        }
        shadowOf(app).checkActivities(!navApp)
        val bind = Intent("androidx.car.app.CarAppService").setPackage(app.packageName)
        val name = app.packageManager.queryIntentServices(bind, 0).single().serviceInfo.name
        val service = Robolectric.setupService(Class.forName(name).asSubclass(CarAppService::class.java))
        // Checks the validator against the fixed name "host", while a real host is judged by its
        // own identity.
        check(service.createHostValidator().isValidHost("host"))
        val session = service.onCreateSession()
        session.carContext = CarContext(app, listLimit) { dirty = true }
        screen = session.onCreateScreen(bind)
    }

    /** Taps an action by its title, or a row by its number from 1. */
    fun tap(what: String): String {
        val row = what.toIntOrNull()?.let { template.itemList!!.items[it - 1] }
        (row?.onClickListener ?: template.actionStrip!!.actions.single { it.title == what }.onClickListener)!!.onClick()
        return show()
    }

    /** Lets the app's work finish; returns the screen, and any new toast and navigation. */
    fun show(): String {
        // Unlike a real head unit, this waits for Repo's executor to drain and for the main looper
        // to go idle before reading the screen, so every result is taken after pending work.
        Repo.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        val page = text()
        val toast = if (ShadowToast.shownToastCount() > toasts) "toast: ${ShadowToast.getTextOfLatestToast()}\n" else ""
        toasts = ShadowToast.shownToastCount()
        return page + toast + generateSequence { shadowOf(app).nextStartedActivity }.joinToString("") { "navigate: ${it.data}\n" }
    }

    /** The template, asked for anew if the screen was invalidated. */
    fun text() = buildString {
        // The template is fetched again only when text runs after an invalidation, whereas Android
        // Auto requests a new one on its own soon after invalidate.
        if (dirty) template = screen.onGetTemplate() as PlaceListMapTemplate
        dirty = false
        with(template) {
            appendLine("# $title")
            if (isLoading) appendLine("loading")
            itemList?.items?.forEachIndexed { i, row ->
                appendLine("${i + 1} ${row.metadata?.place?.marker?.color} ${row.title}: ${row.texts.joinToString(" / ")}")
            }
            itemList?.noItemsMessage?.let { appendLine("empty: $it") }
            anchor?.let { appendLine("anchor ${it.marker?.color}: ${it.location.latitude},${it.location.longitude}") }
            if (isCurrentLocationEnabled) appendLine("current location on")
            actionStrip?.let { appendLine("actions: ${it.actions.joinToString { a -> "${a.title}" }}") }
        }
    }

    @Test
    fun run() {
        start(getProperty("location"), getProperty("navApp") == "true", getProperty("listLimit")?.toInt())
        print(show())
        getProperty("taps")?.split(",")?.forEach { print("\n> tap $it\n" + tap(it)) }
    }
}
