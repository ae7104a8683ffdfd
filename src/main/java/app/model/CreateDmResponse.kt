/*
 * Gson reads the JSON field room_id into roomId.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class CreateDmResponse(
    @SerializedName("room_id") val roomId: String
)
