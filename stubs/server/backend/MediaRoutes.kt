// Part of the stand-in for the app's backend (see ChatServer.kt): uploaded files. POST
// api/media/upload-url hands out an upload URL (the app PUTs the raw bytes there) and the URL the
// file is served at afterwards (a plain GET answers the bytes with their content type), as the app's
// app.model.UploadUrlRequest / UploadUrlResponse read them.
package backend

/** An uploaded file; bytes stay null until the upload arrives. */
class MediaFile(val ownerId: Long, val fileName: String, val mimeType: String, var bytes: ByteArray? = null)

fun installMediaRoutes(router: Router, store: ChatStore) {
    router.post("api/media/upload-url") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        val fileName = body["fileName"]?.toString()?.trim().orEmpty()
        if (fileName.isEmpty()) throw badRequest("文件名不能为空")
        val mimeType = body["mimeType"]?.toString()?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        val id = synchronized(store) { store.newId("m").also { store.media[it] = MediaFile(user.id, fileName, mimeType) } }
        val base = "http://" + call.exchange.requestHeaders.getFirst("Host") + "/"
        mapOf("uploadUrl" to base + "api/media/upload/$id", "url" to base + "api/media/$id")
    }

    router.put("api/media/upload/{id}") { call ->
        val bytes = call.exchange.requestBody.readBytes()
        synchronized(store) {
            val file = store.media[call.param("id")] ?: throw notFound("上传地址无效")
            if (file.bytes != null) throw ApiException(409, "M_FORBIDDEN", "ALREADY_UPLOADED", "文件已上传")
            file.bytes = bytes
        }
    }

    router.get("api/media/{id}") { call ->
        val file = synchronized(store) { store.media[call.param("id")] }
        val bytes = file?.bytes ?: throw notFound("文件不存在")
        call.handled = true
        call.exchange.responseHeaders.set("Content-Type", file.mimeType)
        call.exchange.sendResponseHeaders(200, bytes.size.toLong())
        call.exchange.responseBody.write(bytes)
    }
}
