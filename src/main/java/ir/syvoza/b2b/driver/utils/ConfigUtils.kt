package ir.syvoza.b2b.driver.utils

object ConfigUtils {
    const val BASE_URL = "https://driver-api.example/admin/api/"
}
