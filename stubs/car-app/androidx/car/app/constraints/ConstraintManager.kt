// Stand-in for the Car App Library's ConstraintManager.
package androidx.car.app.constraints

/**
 * getContentLimit ignores its type and gives one limit for every list kind, unlike the real
 * manager, which answers per type.
 */
class ConstraintManager(private val limit: Int?) {
    /** The host's list limit; throws when the host gives none. */
    fun getContentLimit(type: Int) = checkNotNull(limit)

    companion object { const val CONTENT_LIMIT_TYPE_PLACE_LIST = 2 }
}
