package ir.syvoza.b2b.driver.utils

/**
 * BASE_URL is read once, when the object is first used; later property changes have no effect.
 */
object ConfigUtils {
    /** the backend address; the system property driver.base_url points it elsewhere (the stand-in in stubs/) */
    val BASE_URL: String = System.getProperty("driver.base_url", "https://driver-api.example/admin/api/")
}
