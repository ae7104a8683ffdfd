package app.api

import com.google.gson.Gson

/**
 * The one Gson instance shared by the API client, the event stream and the screens.
 */
object JsonCodec {
    @JvmField
    val gson: Gson = Gson()
}
