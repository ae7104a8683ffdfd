/*
 * Calls the API's deleteGif with the id given at construction and returns nothing.
 */
package app.data

internal class DeleteGifLambda(private val service: ChatService, private val id: String) {
    suspend fun invoke() {
        service.apiService.deleteGif(id = id)
    }
}
