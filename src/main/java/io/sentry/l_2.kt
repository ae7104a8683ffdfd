/*
 * Acts as a FilenameFilter for its side effects. Kind 0 defers to the target's a(name). Other
 * kinds record each timestamp-named .jpg file in the target's X collection and reject every file.
 */
package io.sentry

import io.sentry.android.replay.i
import io.sentry.android.replay.j
import java.io.File
import java.io.FilenameFilter

class l_2(
    private val kind: Int,
    private val target: Any
) : FilenameFilter {

    override fun accept(file: File, name: String): Boolean {
        return when (kind) {
            0 -> (target as n_2).a(name)
            else -> {
                val cache = target as i
                if (name.endsWith(".jpg")) {
                    val orientedProbe = File(file, name)

                    // A name like 1700000000000.jpg yields that number as the timestamp. A
                    // non-numeric base name rejects the file without recording it.
                    val timeStampMillis = orientedProbe.nameWithoutExtension.toLongOrNull()
                        ?: return false

                    cache.X.add(j(orientedProbe, timeStampMillis, null))
                }
                // Even recorded files return false, so the listing itself stays empty and X holds
                // the results.
                false
            }
        }
    }
}
