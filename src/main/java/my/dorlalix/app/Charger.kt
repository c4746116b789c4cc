package my.dorlalix.app

import java.util.Locale

/**
 * Satu pengecas EV: kedudukan, nama, operator, jenis (DC/AC) dan kuasa.
 */
data class Charger(
    val lat: Double,
    val lon: Double,
    val name: String,
    val operator: String,
    val dc: Boolean,
    val kw: Int,
) {
    /** Kunci yang sepadan dengan kunci peta status laporan. */
    val key: String get() = String.format(Locale.US, "%.4f,%.4f", lat, lon)
}
