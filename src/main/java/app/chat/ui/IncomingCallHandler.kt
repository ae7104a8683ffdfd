package app.chat.ui

import com.cysara.changliao.IncomingCallActivity

internal suspend fun IncomingCallActivity.incomingCallHandler() {
        // Failures from syncing or notifying are discarded rather than thrown to the caller.
        runCatching { syncAndNotify() }
    }
