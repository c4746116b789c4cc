/*
 * Shows nearby EV chargers on an Android Auto map with a tappable list. load() does its work on
 * Repo.executor: it reads the newest last-known location, fetches chargers and report statuses,
 * builds a sorted Item list and a message, then asks the main executor to invalidate.
 * onGetTemplate, run on each invalidate, turns that state into a PlaceListMapTemplate trimmed to
 * the car's list limit. The fields items, loading, here, message and dcOnly are written by the
 * background task and read when the template is built. The action-strip buttons change dcOnly or
 * just call load() again, which repeats the cycle.
 */
package my.dorlalix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarLocation
import androidx.car.app.model.ItemList
import androidx.car.app.model.Metadata
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import java.util.Locale

/**
 * Skrin Android Auto: peta dan senarai pengecas berdekatan.
 */
class ChargerScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * Holds at most 30 entries and is replaced whole by each load; only the first maxItems() are
     * shown.
     */
    private var items: List<Item> = emptyList()
    /**
     * While true and items is empty the template is a spinner; on a reload with old items, the old
     * list stays visible.
     */
    private var loading = true
    private var here: Location? = null
    private var message: String? = null
    /**
     * The filter is applied inside load, so changing it only takes effect after another load.
     */
    private var dcOnly = true   // default DC sahaja

    init {
        // Starts the first fetch at construction, so the first template is the loading one.
        load()
    }

    private fun hasLocation(): Boolean =
        carContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            carContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Lokasi terakhir yang paling baru daripada semua pembekal lokasi yang aktif.
     */
    private fun lastLocation(): Location? {
        if (!hasLocation()) return null
        // Providers that throw are skipped, and maxByOrNull keeps the fix with the largest time;
        // the result is null if none has a fix.
        val lm = carContext.getSystemService(LocationManager::class.java) ?: return null
        return lm.getProviders(true)
            .mapNotNull {
                try { lm.getLastKnownLocation(it) } catch (e: Exception) { null }
            }
            .maxByOrNull { it.time }
    }

    private fun load() {
        loading = true
        // Redraws right away so the spinner can appear before the background work finishes.
        invalidate()
        Repo.executor.execute {
            try {
                val loc = lastLocation()
                here = loc
                val all = Repo.chargers()
                // status laporan — kalau gagal, teruskan tanpa status
                val statusByKey = try { Repo.statuses() } catch (e: Exception) { emptyMap() }
                // Tanpa lokasi, guna pusat Kuala Lumpur
                val lat = loc?.latitude ?: 3.139
                // Distances are still computed from this fallback point when there is no fix, so
                // the list is ordered around it.
                val lon = loc?.longitude ?: 101.6869
                // distanceBetween writes metres into res[0], which each Item copies before the
                // next element reuses the array.
                val res = FloatArray(1)
                items = all.asSequence()
                    .filter { !dcOnly || it.dc }
                    .map {
                        Location.distanceBetween(lat, lon, it.lat, it.lon, res)
                        Item(it, res[0], statusByKey[it.key])
                    }
                    .sortedWith(compareBy({ it.status == "charger_broken" }, { it.distM }))
                    .take(30)
                    .toList()
                // The permission case is checked first; a null location with permission granted
                // only means no fix yet.
                message = when {
                    loc == null && !hasLocation() ->
                        "Buka DorlaLix di telefon dan benarkan lokasi"
                    loc == null -> "Lokasi belum ada. Menunjukkan pengecas sekitar Kuala Lumpur."
                    else -> null
                }
            } catch (e: Exception) {
                // Any failure here empties the list, so the no-items message shows this text
                // instead.
                items = emptyList()
                message = "Gagal muat data pengecas. Semak internet telefon."
            }
            loading = false
            // Only the redraw is posted to the main thread; the fields above are set on the worker
            // thread.
            carContext.mainExecutor.execute { invalidate() }
        }
    }

    /** Had kandungan senarai tempat dari kereta; 6 kalau tidak dapat dibaca. */
    private fun maxItems(): Int = try {
        // If this lookup throws, the fallback of 6 is used.
        carContext.getCarService(ConstraintManager::class.java)
            .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_PLACE_LIST)
    } catch (e: Exception) {
        6
    }

    /**
     * Short distances are rounded down to 50 m, e.g. 437 gives "400 m"; 1234 gives "1.2 km".
     */
    private fun distText(m: Float): String =
        if (m < 1000) "${(m / 50).toInt() * 50} m"
        else String.format(Locale.US, "%.1f km", m / 1000)

    /**
     * Unknown or missing statuses give null, which listOfNotNull below drops from the row text.
     */
    private fun statusText(s: String?): String? = when (s) {
        "charger_broken" -> "DILAPOR ROSAK"
        "charger_queue" -> "Dilapor beratur"
        "charger_ok" -> "Dilapor OK"
        else -> null
    }

    private fun navigate(c: Charger) {
        try {
            // The name is URI-encoded so commas or parentheses in it cannot break the query label.
            val uri = Uri.parse("geo:${c.lat},${c.lon}?q=${c.lat},${c.lon}(${Uri.encode(c.name)})")
            carContext.startCarApp(Intent(CarContext.ACTION_NAVIGATE, uri))
        } catch (e: Exception) {
            CarToast.makeText(
                carContext,
                "Tiada app navigasi (Google Maps / Waze) dalam kereta",
                CarToast.LENGTH_LONG
            ).show()
        }
    }

    override fun onGetTemplate(): Template {
        val builder = PlaceListMapTemplate.Builder()
            .setTitle(if (dcOnly) "Pengecas DC berdekatan" else "Semua pengecas berdekatan")
            .setHeaderAction(Action.APP_ICON)

        // Once items exist, a reload keeps drawing them rather than the spinner.
        if (loading && items.isEmpty()) return builder.setLoading(true).build()

        val list = ItemList.Builder()
        items.take(maxItems()).forEach { item ->
            val c = item.c
            // A report status takes priority over type: broken is red, queue is yellow, then DC
            // green and AC blue.
            val marker = when {
                item.status == "charger_broken" -> CarColor.RED
                item.status == "charger_queue" -> CarColor.YELLOW
                c.dc -> CarColor.GREEN
                else -> CarColor.BLUE
            }
            // Baris: jenis, kuasa, jarak dan status laporan
            list.addItem(
                Row.Builder()
                    .setTitle(c.name)
                    .addText(
                        listOfNotNull(
                            buildString {
                                append(if (c.dc) "DC" else "AC")
                                // A power of 0 is treated as unknown and left out.
                                if (c.kw > 0) append(" ${c.kw} kW")
                                append(" · ").append(distText(item.distM))
                            },
                            statusText(item.status)
                        ).joinToString(" · ")
                    )
                    .apply { if (c.operator.isNotBlank() && c.operator != c.name) addText(c.operator) }
                    .setMetadata(
                        Metadata.Builder()
                            .setPlace(
                                Place.Builder(CarLocation.create(c.lat, c.lon))
                                    .setMarker(
                                        PlaceMarker.Builder()
                                            .setColor(marker)
                                            .build()
                                    )
                                    .build()
                            )
                            .build()
                    )
                    .setOnClickListener { navigate(c) }
                    .build()
            )
        }
        if (items.isEmpty()) {
            // message is still set here because the toast step below clears it only later in this
            // call.
            list.setNoItemsMessage(message ?: "Tiada pengecas dijumpai")
        }
        builder.setItemList(list.build())

        // Pin biru: kedudukan anda
        here?.let {
            // Uses the location from the last load, not a live one.
            builder.setAnchor(
                Place.Builder(CarLocation.create(it.latitude, it.longitude))
                    .setMarker(
                        PlaceMarker.Builder()
                            .setColor(CarColor.BLUE)
                            .build()
                    )
                    .build()
            )
        }
        if (hasLocation()) builder.setCurrentLocationEnabled(true)

        // Each toggle title names the mode a tap switches to, and both buttons start a fresh load.
        builder.setActionStrip(
            ActionStrip.Builder()
                .addAction(
                    Action.Builder()
                        .setTitle(if (dcOnly) "Semua" else "DC sahaja")
                        .setOnClickListener { dcOnly = !dcOnly; load() }
                        .build()
                )
                .addAction(
                    Action.Builder()
                        .setTitle("Muat semula")
                        .setOnClickListener { load() }
                        .build()
                )
                .build()
        )

        // A message is used once: as a toast when there are rows, otherwise only as the empty-list
        // text above; clearing it stops repeats on later redraws.
        message?.let {
            if (items.isNotEmpty()) CarToast.makeText(carContext, it, CarToast.LENGTH_SHORT).show()
            message = null
        }
        return builder.build()
    }

    /**
     * distM is in metres; status is the raw report key or null.
     */
    private data class Item(val c: Charger, val distM: Float, val status: String?)
}
