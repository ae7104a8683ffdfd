/*
 * Carries the server's reply to an app version check; Gson maps each JSON key through
 * SerializedName, and every field has a default value.
 */
package app.api

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
  @SerializedName("updateAvailable")
  val updateAvailable: Boolean = false,
  @SerializedName("version")
  val version: String = "",
  @SerializedName("downloadUrl")
  val downloadUrl: String = "",
  @SerializedName("notes")
  val notes: String = "",
  @SerializedName("forceUpdate")
  val forceUpdate: Boolean = false
)
