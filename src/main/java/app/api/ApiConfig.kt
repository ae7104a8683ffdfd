package app.api

/**
 * The one server address setting (ends with '/'). It starts from the JVM system property
 * "changliao.api.base" when that is set, else from the built-in address.
 */
object ApiConfig {
    @JvmStatic
    var baseUrl: String = System.getProperty("changliao.api.base")?.takeIf { it.isNotBlank() } ?: "http://203.0.113.10:19086/"
}
