package pages

/**
 * A screen that started another one for a result and reloads when it returns
 * (androidx.media3.exoplayer.trackselection.SharedCallback, any kind other than 5 to 8).
 */
interface ResultHost {
    fun handleActivityResult()
}
