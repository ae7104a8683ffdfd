package app.model

/**
 * uploadUrl takes the raw bytes with PUT; url is where the file is served afterwards.
 */
data class UploadUrlResponse(
    val uploadUrl: String = "",
    val url: String = ""
)
