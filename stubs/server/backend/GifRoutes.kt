// Part of the stand-in for the app's backend (see ChatServer.kt): each user's favourite GIFs
// (GET / POST / DELETE api/gifs), newest first, as app.model.GifFavorite reads them; the GIF itself
// is a file uploaded through MediaRoutes.kt.
package backend

fun installGifRoutes(router: Router, store: ChatStore) {
    router.get("api/gifs") { call ->
        val user = call.user
        synchronized(store) { store.gifs[user.id].orEmpty().toList() }
    }

    router.post("api/gifs") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        val mediaUrl = body["mediaUrl"]?.toString()?.trim().orEmpty()
        if (mediaUrl.isEmpty()) throw badRequest("表情地址不能为空")
        synchronized(store) {
            val gif = mapOf(
                "id" to store.newId("g"), "mediaUrl" to mediaUrl, "fileName" to body["fileName"]?.toString().orEmpty(),
                "createdAt" to java.time.Instant.now().toString(),
            )
            store.gifs.getOrPut(user.id) { ArrayList() }.add(0, gif)
            gif
        }
    }

    router.delete("api/gifs/{id}") { call ->
        val user = call.user
        synchronized(store) {
            if (store.gifs[user.id]?.removeIf { it["id"] == call.param("id") } != true) throw notFound("表情不存在")
        }
    }
}
