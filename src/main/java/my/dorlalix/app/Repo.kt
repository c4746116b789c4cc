/*
 * Reads charger records and reported statuses as JSON from a base URL, fetching anew and blocking
 * the caller on each call.
 */
package my.dorlalix.app

import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.Executors

/** Pengecas dan status laporan dari pelayan data (`dorlalix.server`); a failure throws. */
object Repo {
    /**
     * One worker runs queued tasks in order; HeadUnit.show waits for it by submitting an empty
     * task.
     */
    val executor = Executors.newSingleThreadExecutor()

    private fun read(name: String) = URL(System.getProperty("dorlalix.server", "http://localhost:8080") + "/$name").readText()

    fun chargers(): List<Charger> {
        val array = JSONArray(read("chargers.json"))
        return (0 until array.length()).map { i ->
            with(array.getJSONObject(i)) {
                // A missing field or wrong type throws JSONException and fails the whole list.
                Charger(getDouble("lat"), getDouble("lon"), getString("name"), getString("operator"), getBoolean("dc"), getInt("kw"))
            }
        }
    }

    fun statuses(): Map<String, String> {
        val json = JSONObject(read("statuses.json"))
        return json.keys().asSequence().associateWith { json.getString(it) }
    }
}
