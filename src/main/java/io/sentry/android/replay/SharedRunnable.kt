/*
 * Runs one of fourteen numbered deferred jobs, or a fallback job, chosen by kind, and reads each
 * job's inputs from three untyped slots cast where they are used. The jobs include a PixelCopy
 * window capture, guarded task execution, writing a trace, cache and renderer helpers, and file
 * caching with waiter notification. They also include conversation-list updates for messages and
 * room events, retrofit2 callback delivery, camera listener registration, surface callbacks and
 * removal of a finished pending request. The class keeps no state beyond its four constructor
 * values, so the caller must pair each kind with values of the right types in the slot order its
 * branch reads. A mismatched slot raises ClassCastException when the job runs, not when the
 * runnable is built.
 */
package io.sentry.android.replay

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.net.Uri
import android.util.ArrayMap
import android.util.Log
import android.view.PixelCopy
import android.view.Surface
import android.view.View
import android.view.Window
import callbacks.CallbackRelay
import camera.CameraSession
import camera.RequestListener
import filecache.FileCache
import filecache.WaiterNotifier
import io.sentry.B1_2
import io.sentry.K0_2
import io.sentry.P1_2
import io.sentry.R1_2
import io.sentry.l1_2
import listeners.StateListener
import app.model.MessageEvent
import app.model.RoomEventPayload
import monitor.RequestMonitor
import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame
import preview.ImagePreviewIntents
import request.PendingRequest
import retrofit2.P_2
import session.StateCallbackAdapter
import app.data.CacheDao
import app.chat.ui2.ConversationListFragment
import app.chat.ui2.ConversationUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.jvm.functions.Function1

/**
 * Runnable bodies selected by [kind]. [first], [second] and [third] are the captured values,
 * cast at the use site.
 */
class SharedRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Each branch casts first, second and third to its own types. Any kind without a branch of its own reaches the
     * RequestMonitor case, so a wrong kind fails on a cast rather than being skipped.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val window = second as Window
                val decorView = third as View
                val recorder = first as x_2

                try {
                    recorder.p0.set(false)
                    // Per PixelCopy.request(Window, Bitmap, listener, Handler), the window is the
                    // source and recorder.Z the destination bitmap. The listener built from
                    // recorder and decorView is invoked on the handler recorder.w.a when the copy
                    // finishes.
                    PixelCopy.request(
                        window,
                        recorder.Z,
                        io.sentry.android.core.internal.util.h_2(1, recorder, decorView),
                        recorder.w.a,
                    )
                } catch (e: Throwable) {
                    // Any Throwable from scheduling the copy is logged at WARNING and swallowed
                    // here, so a failed capture does not leave run() through this path.
                    recorder.v.logger.t(
                        l1_2.WARNING,
                        "Failed to capture replay recording",
                        e,
                    )
                    // In case the PixelCopy task fails to be scheduled, reset the flag.
                    recorder.r0.set(false)
                }
            }
            1 -> {
                // Any Throwable from the task is logged at ERROR with the name in third and swallowed,
                // so a failing task never propagates to the thread running it.
                try {
                    (first as Runnable).run()
                } catch (e: Throwable) {
                    (second as B1_2).logger.t(
                        l1_2.ERROR,
                        "Failed to execute task ${third as String}",
                        e,
                    )
                }
            }
            2 -> {
                // With no trace in second, one is built from the q of third and its Z is set to "auto".
                // Either way the result is written to "trace.json".
                if (second == null) {
                    val context = (first as io.sentry.cache.f_2)
                    val opt = (third as K0_2).q
                    val trace = P1_2(
                        opt.v as io.sentry.protocol.t_2,
                        opt.w_3 as R1_2,
                        "default",
                        null,
                        null,
                    )
                    trace.Z = "auto"
                    context.l(trace, "trace.json")
                } else {
                    (first as io.sentry.cache.f_2).l(second as P1_2, "trace.json")
                }
            }
            3 -> {
                CacheDao.runForKey(
                    (first as CacheDao),
                    second as Function1<Any?, Any?>,
                    third as String,
                )
            }
            4 -> {
                // Kinds 4 and 5 differ only in which EglRenderer helper runs and whether third is
                // a FrameListener or a RenderListener. Both pass the CountDownLatch from second,
                // and third may be null.
                EglRenderer.f(
                    (first as EglRenderer),
                    (second as CountDownLatch),
                    (third as EglRenderer.FrameListener?),
                )
            }
            5 -> {
                EglRenderer.b(
                    (first as EglRenderer),
                    (second as CountDownLatch),
                    (third as EglRenderer.RenderListener?),
                )
            }
            6 -> {
                // The I420 buffer and the frame are both cast as nullable, so null in either slot
                // reaches the helper as given.
                VideoFileRenderer.d((first as VideoFileRenderer), second as VideoFrame.I420Buffer?, third as VideoFrame?)
            }
            7 -> {
                val context = first as Context
                val cacheKey = second as String
                val pair = third as Pair<File, Uri?>
                var cachedFile: File? = null
                // busyCount is read before waiting on the lock, so a thread that already sees a
                // busy count skips the timed wait of up to 15 seconds.
                if (FileCache.busyCount.get() <= 0) {
                    val acquired =
                        runCatching {
                            // runCatching turns an InterruptedException from the timed wait into
                            // false. An interrupted thread skips caching but still notifies the
                            // waiters below.
                            FileCache.cacheLock.tryLock(15L, TimeUnit.SECONDS)
                        }.getOrDefault(false)

                    if (acquired) {
                        try {
                            // busyCount is checked again under the lock because it may have risen
                            // while this thread waited. If it did, cachedFile stays null.
                            if (FileCache.busyCount.get() <= 0) {
                                cachedFile = FileCache.cacheFile(context, cacheKey, pair.first, pair.second)
                            }
                        } finally {
                            // unlock is reached only on the acquired path, so this branch never
                            // releases a lock it does not hold.
                            FileCache.cacheLock.unlock()
                        }
                    }
                }

                // Notify everyone waiting on this key, even when nothing was cached.
                val waiters =
                    synchronized(FileCache.waitersLock) {
                        // Removing the list under waitersLock hands it to one runnable only. A
                        // later run for the same key finds no entry and posts nothing.
                        FileCache.pendingWaiters.remove(cacheKey) ?: emptyList()
                    }

                if (waiters.isNotEmpty()) {
                    // Waiters are notified on the main handler. They receive null when busyCount
                    // was positive, the lock timed out or the wait was interrupted.
                    FileCache.mainHandler.post(WaiterNotifier(waiters, cachedFile, 0))
                }
            }
            8 -> {
                val fragment = first as ConversationListFragment
                val payload = second as MessageEvent
                val type = third as String

                val message = payload.message
                // A message without a timestamp is stamped with the current time, so it counts as
                // newer than any row whose lastMessageTs is earlier.
                val ts = message.timestamp ?: System.currentTimeMillis()
                val existingRoom =
                    fragment.conversations.find {
                        it.roomId == payload.roomId
                    }

                val sender = message.sender
                var rawName = message.senderName

                // A message with no body gets a bracketed placeholder chosen by msgtype, and an
                // unknown msgtype gives an empty string, so content is never null.
                val content =
                    message.body ?: when (message.msgtype) {
                        "m.image" -> {
                            "[图片]"
                        }

                        "m.video" -> {
                            "[视频]"
                        }

                        "m.audio" -> {
                            "[语音]"
                        }

                        "m.album" -> {
                            "[相册]"
                        }

                        "m.gif" -> {
                            "[GIF 动态图]"
                        }

                        else -> {
                            ""
                        }
                    }

                // The sender name is shown only for a room found in conversations that is not
                // direct. A room missing from that list gets false.
                val showName = existingRoom != null && !existingRoom.direct

                val preview =
                    fragment.formatSenderName(
                        sender,
                        rawName,
                        content,
                        showName,
                    )

                // The count goes up only for a "message" event from someone other than the current
                // user in a room other than ImagePreviewIntents.currentRoomId. Any other type
                // value adds nothing.
                val unreadIncrement =
                    if (type == "message" &&
                        !fragment.repository.isCurrentUser(sender) &&
                        ImagePreviewIntents.currentRoomId != payload.roomId
                    ) {
                        1
                    } else {
                        0
                    }

                val adapter = fragment.adapter

                val roomId = payload.roomId
                val eventId = message.eventId
                val items = adapter.items

                val index = items.indexOfFirst { it.id == roomId }

                // A room with no row in the adapter triggers a reload instead of a row being
                // inserted here.
                if (index < 0) {
                    fragment.loadConversations(false)
                } else {
                    val old = items[index]

                    // An event the row already shows only refreshes the preview text. The row is
                    // redrawn only when that text changed, and its time, unread count and position
                    // are left alone.
                    if (old.lastEventId == eventId) {
                        if (old.preview != preview) {
                            items[index] =
                                old.copy(preview = preview)

                            adapter.notifyItemChanged(index)
                        }
                    } else if (ts > old.lastMessageTs) {
                        // Only an event strictly newer than the row's lastMessageTs moves the row.
                        // A different event with an equal or older timestamp changes nothing.
                        val updated =
                            old.copy(
                                preview = preview,
                                lastMessage = ConversationUtils.formatTime(ts),
                                unreadCount =
                                    if (unreadIncrement != 0) {
                                        old.unreadCount + 1
                                    } else {
                                        old.unreadCount
                                    },
                                lastMessageTs = ts,
                                lastEventId = eventId,
                            )

                        // The row is removed before the insert index is computed, so its own
                        // pinned flag does not count in indexOfLast.
                        items.removeAt(index)

                        // Pinned items go first; others go right after the last pinned one.
                        val insertIndex =
                            if (updated.pinned) {
                                // A pinned row goes to the very top, ahead of rows that are
                                // already pinned.
                                0
                            } else {
                                (
                                    items.indexOfLast {
                                        it.pinned
                                    } + 1
                                        ).coerceAtLeast(0)
                            }

                        // For example, pinned flags [true, true, false] after removal give
                        // indexOfLast 1, so an unpinned row lands at index 2. With no pinned rows
                        // indexOfLast is -1 and the row lands at 0.
                        items.add(insertIndex, updated)

                        // A full refresh covers both the removal and the insert, since the row may
                        // have changed position.
                        adapter.notifyDataSetChanged()
                    }
                }
            }
            9 -> {
                // Drop a deleted room, otherwise reset the room's summary fields, then reload.
                val isDeleted = (second as String) == "room_deleted"
                val fragment = first as ConversationListFragment
                val payload = third as RoomEventPayload

                if (isDeleted) {
                    // Filtering by roomId drops every entry for the room, duplicates included.
                    fragment.conversations =
                        fragment.conversations.filter { it.roomId != payload.roomId }
                } else {
                    fragment.conversations =
                        fragment.conversations.map { existing ->
                            if (existing.roomId == payload.roomId) {
                                // Only the last-message fields and the unread count are reset;
                                // copy keeps every other field of the room.
                                existing.copy(
                                    lastMessage = null,
                                    lastMessageType = null,
                                    lastSender = null,
                                    unreadCount = 0,
                                )
                            } else {
                                existing
                            }
                        }
                }

                // refresh runs on the rewritten conversations before loadConversations(false) is
                // called.
                fragment.refresh()
                fragment.loadConversations(false)
            }
            10 -> {
                // The relay's target must be a retrofit2.m_2, or the cast fails before any
                // callback runs.
                val call = (first as CallbackRelay).target as retrofit2.m_2
                val canceled = call.v.y()
                val callback = second as retrofit2.g_2
                // When call.v.y() is true, the callback's m receives IOException("Canceled") and
                // the response in third is dropped.
                if (canceled) {
                    callback.m(call, IOException("Canceled"))
                } else {
                    callback.i(call, third as P_2)
                }
            }
            11 -> {
                // The Throwable in third goes to the callback's m with the call taken from the relay.
                val call = (first as CallbackRelay).target as retrofit2.m_2
                (second as retrofit2.g_2).m(
                    call,
                    third as Throwable,
                )
            }
            12 -> {
                // Register the listener together with the executor it is called on.
                val registry = (first as CameraSession).listenerRegistry
                val listener = third as StateListener?
                (registry.listeners as HashSet<StateListener?>).add(listener)
                (registry.executors as ArrayMap<StateListener?, Executor?>).put(
                    listener,
                    second as Executor?,
                )
            }
            13 -> {
                (first as StateCallbackAdapter).delegate.onSurfacePrepared(
                    second as CameraCaptureSession,
                    third as Surface,
                )
            }
            else -> {
                val monitor = first as RequestMonitor
                // second is used only in the log text. remove drops the first element equal to
                // third and does nothing when none matches.
                Log.d("RequestMonitor", "RequestListener " + (second as RequestListener?) + " done " + monitor)
                (monitor.pendingRequests as MutableList<PendingRequest?>).remove(third as PendingRequest?)
            }
        }
    }
}
