package filecache

import java.io.File

/**
 * Posted to the main thread by the cache job: kind 0 hands [file] (null when nothing was cached) to
 * every waiter of the key, in registration order.
 */
class WaiterNotifier(
    val waiters: List<(File?) -> Unit>,
    val file: File?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> waiters.forEach { it(file) }
        }
    }
}
