// Stand-in for the Car App Library's HostValidator.
package androidx.car.app.validation

class HostValidator(private val allowAll: Boolean) {
    /**
     * Takes a package-name string, where the library's method takes a HostInfo.
     */
    fun isValidHost(hostPackageName: String) = allowAll
    companion object { val ALLOW_ALL_HOSTS_VALIDATOR = HostValidator(true) }
}
