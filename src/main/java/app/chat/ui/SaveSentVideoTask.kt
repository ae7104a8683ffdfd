/*
 * Resolves the media URL and copies the sent video through FileCacheUtils. A null or blank URL
 * skips the save, and any thrown exception is only logged.
 */
package app.chat.ui

import android.util.Log
import app.util.FileCacheUtils
import com.cysara.changliao.ChatActivity
import java.io.File

/** 将已发送的视频保存到本地，失败只记录日志。 */
suspend fun saveSentVideoTask(mediaUrl: String?, activity: ChatActivity, media: File) {
    if (mediaUrl.isNullOrBlank()) return; runCatching { FileCacheUtils.saveToLocal(activity.applicationContext, ChatActivity.resolveMediaUrl(mediaUrl), media) }.onFailure { Log.w("MediaUpload", "保存已发送视频到本地失败", it) }
}
