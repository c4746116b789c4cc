/*
 * Drives the charger screen through the HeadUnit host under Robolectric, with the data server
 * replaced by JSON files on disk. Each test starts a session, lets queued work and the main looper
 * settle, then matches the printed screen, toasts and navigation intents.
 */
package my.dorlalix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class ChargerScreenTest {
    private val host = HeadUnit()
    private val data = File("target/data")
    private val fix = "3.157,101.712"

    /**
     * JUnit builds a new instance for every test, so the fixture is copied over target/data again
     * with overwrite, undoing files an earlier test deleted. The property makes Repo read those
     * files through a file: URI.
     */
    init {
        File("stubs/server").copyRecursively(data, true)
        System.setProperty("dorlalix.server", data.toURI().toString())
    }

    private fun start(location: String?, navApp: Boolean = false) = host.run { start(location, navApp, 4); show() }

    private fun assertHas(screen: String, vararg parts: String) = parts.forEach { assertTrue(screen, it in screen) }

    @Test
    fun firstScreenListsNearestDcChargersWithBrokenLast() {
        // Holding the single executor thread back delays the screen's first load, so text read
        // before countDown shows the loading state. The 9-second await only bounds a hang.
        val gate = CountDownLatch(1)
        Repo.executor.execute { gate.await(9, SECONDS) }
        host.start(fix, false, 4)
        val loading = host.text()
        gate.countDown()
        assertEquals("# Pengecas DC berdekatan\nloading\n", loading)
        assertEquals("""
            # Pengecas DC berdekatan
            1 YELLOW Pavilion KL: DC 120 kW · 900 m · Dilapor beratur / VoltKita
            2 GREEN Bangsar & Co: DC · 5.4 km / CasLaju
            3 GREEN Mid Valley: DC 50 kW · 5.8 km · Dilapor OK / CasLaju
            4 RED Suria KLCC: DC 60 kW · 100 m · DILAPOR ROSAK / VoltKita
            anchor BLUE: 3.157,101.712
            current location on
            actions: Semua, Muat semula
            """.trimIndent() + "\n", host.show())
    }

    @Test
    fun toggleAddsAcChargers() {
        start(fix)
        assertHas(host.tap("Semua"), "# Semua", "2 BLUE Sogo: AC 11 kW · 1.2 km / KuasaAC\n3 BLUE Pasar Seni: AC 22 kW · 2.1 km\n4 GREEN Bangsar & Co: DC · 5.4 km / CasLaju\nanchor", "DC sahaja,")
    }

    @Test
    fun reloadShowsChangedDataOrTheFailure() {
        start(fix)
        // With statuses gone, the reload still succeeds and rows lose their reported status. With
        // chargers gone, it fails and the list shows only its empty message.
        File(data, "statuses.json").delete()
        assertHas(host.tap("Muat semula"), "1 GREEN Suria KLCC: DC 60 kW · 100 m / VoltKita\n")
        File(data, "chargers.json").delete()
        assertHas(host.tap("Muat semula"), "empty: Gagal muat data pengecas.")
    }

    @Test
    fun tappingARowNavigatesOrToasts() {
        start(null)
        assertHas(host.tap("1"), "toast: Tiada app navigasi")
        start(null, true)
        assertHas(host.tap("1"), "navigate: geo:3.1306,101.6712?q=3.1306,101.6712(Bangsar%20%26%20Co)")
    }

    @Test
    fun withoutAFixDistancesAreFromKualaLumpur() {
        val screen = start(null)
        assertHas(screen, "1 GREEN Bangsar & Co: DC · 2.0 km", "toast: Buka DorlaLix")
        assertTrue(screen, "anchor" !in screen && "current" !in screen)
        // "none" grants permission without a fix: the current-location layer turns on while
        // distances still use the fallback.
        assertHas(start("none"), "Co: DC · 2.0 km", "current location on", "toast: Lokasi belum ada.")
    }
}
