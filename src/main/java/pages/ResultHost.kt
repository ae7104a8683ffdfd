package pages

/**
 * A screen that started another one for a result and reloads when it returns
 * (androidx.media3.exoplayer.trackselection.c_2, any kind other than 5 to 8).
 */
interface ResultHost {
    fun handleActivityResult()
}
