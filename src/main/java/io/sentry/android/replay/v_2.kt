/*
 * Implements four one-argument callbacks chosen by c, with v and w as captured values. For c 0 it
 * masks one node by drawing rounded rectangles on the Canvas in w, in a colour sampled from the
 * image or taken from the text. For c 1 it runs all queued j tasks, then handles the given segment
 * and passes its end value to w. For c 2 it adds events at or after a date to a list, and for any
 * other c it handles a segment and then deletes a file.
 */
package io.sentry.android.replay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import io.sentry.android.replay.capture.h_2
import io.sentry.android.replay.capture.j
import io.sentry.android.replay.capture.l_2
import io.sentry.android.replay.capture.p_2
import io.sentry.android.replay.viewhierarchy.c_2
import io.sentry.android.replay.viewhierarchy.d_2
import io.sentry.android.replay.viewhierarchy.e_2
import io.sentry.rrweb.b_2
import preview.ImagePreviewIntents
import java.io.File
import java.util.Date
import kotlin.jvm.internal.Lambda

class v_2(
    @JvmField val c: Int,
    @JvmField val v: Any?,
    @JvmField val w: Any?,
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (c) {
            0 -> {
                val node = p1 as e_2
                // A node is masked only when node.d holds and node.a and node.b are both positive.
                // Otherwise nothing is drawn and true is still returned.
                if (node.d && node.a > 0 && node.b > 0) {
                    // A node without a box in node.e returns false, the only path in this branch
                    // that does.
                    val boundingBox = node.e ?: return false
                    val recorder = v as x_2

                    val rectsToMask = mutableListOf<Rect>()
                    var color = Color.BLACK

                    if (node is c_2) {
                        // for images, set their bounding box as masking area
                        rectsToMask.add(boundingBox)

                        // normalize the image into a single pixel
                        val source = Rect(boundingBox)
                        // The box is mapped through recorder.o0 and rounded back to integer
                        // bounds. Drawing that region into a 1x1 target leaves one pixel whose
                        // colour becomes the mask colour.
                        val scaled = RectF(source)
                        recorder.o0.value.mapRect(scaled)
                        scaled.round(source)
                        recorder.n0.value.drawBitmap(
                            recorder.Z,
                            source,
                            Rect(0, 0, 1, 1),
                            null,
                        )

                        // get the pixel's color
                        color = recorder.Y.value.getPixel(0, 0)
                    } else if (node is d_2) {
                        val layout = node.g
                        // The colour comes from the layout's j() first, then node.h, then black.
                        color = layout?.j() ?: node.h ?: Color.BLACK

                        // Without a layout the whole box is masked. With one, each line gets its
                        // own rectangle, so space outside the lines stays unpainted.
                        if (layout == null) {
                            rectsToMask.add(boundingBox)
                        } else {
                            for (i in 0 until layout.g()) {
                                val lineLeft = layout.q(i, layout.d(i)).toInt()
                                val ellipsisCount = layout.u(i)
                                var lineEnd = layout.n(i)
                                // For example, a line with n(i) = 10 and u(i) = 3 is measured at
                                // 10 - 3 + 1 = 8, and with no ellipsis at 10.
                                var lineRight =
                                    layout.q(i, lineEnd - ellipsisCount + (if (ellipsisCount > 0) 1 else 0)).toInt()
                                // A right edge of 0 on a line whose end offset is positive is
                                // measured again one offset earlier and widened by one pixel.
                                if (lineRight == 0 && lineEnd > 0) {
                                    // step back one character and measure up to it
                                    lineEnd--
                                    lineRight = layout.q(i, lineEnd).toInt() + 1
                                }

                                val lineTop = layout.p(i)
                                val lineBottom = layout.w(i)

                                // node.i and node.j shift each line from the box's corner, and the
                                // rectangle takes the line's measured width and height.
                                val left = boundingBox.left + node.i + lineLeft
                                val top = boundingBox.top + node.j + lineTop
                                rectsToMask.add(
                                    Rect(
                                        left,
                                        top,
                                        left + lineRight - lineLeft,
                                        top + lineBottom - lineTop,
                                    ),
                                )
                            }
                        }
                    } else {
                        rectsToMask.add(boundingBox)
                    }
                    // Every rectangle of this node shares one paint colour and is drawn with a
                    // corner radius of 10.
                    recorder.X.value.color = color

                    rectsToMask.forEach { rect ->
                        (w as Canvas).drawRoundRect(
                            RectF(rect),
                            10f,
                            10f,
                            recorder.X.value,
                        )
                    }
                }
                return true
            }
            1 -> {
                val segment = p1 as l_2
                val owner = v as h_2
                val taskQueue = owner.v

                // drain the queued segments before handling this one
                var segmentRecorderTask = taskQueue.removeFirstOrNull() as j?
                while (segmentRecorderTask != null) {
                    j.a(segmentRecorderTask, owner.s)
                    segmentRecorderTask = taskQueue.removeFirstOrNull() as j?
                    Thread.sleep(100)
                }

                // Only a j segment is handled and reported. Any other segment just returns Unit
                // after the queue is drained.
                if (segment is j) {
                    j.a(segment, owner.s)

                    // w receives segment.a.y0 only after j.a has run for this segment.
                    val endTimestamp = segment.a.y0
                    (w as m_2).invoke(endTimestamp)
                }
                return Unit
            }
            2 -> {
                // keep only events at or after the given date
                val event = p1 as b_2
                // For example, with a date of 5000 ms an event with v 4999 is dropped and one with
                // v 5000 is kept.
                if (event.v >= (v as Date).time) {
                    (w as ArrayList<b_2>).add(event)
                }
                return Unit
            }
            else -> {
                val segment = p1 as l_2
                if (segment is j) {
                    j.a(segment, (v as p_2).s)
                }
                // The file in w is deleted whether or not the segment was a j.
                ImagePreviewIntents.deleteFile(w as File)
                return Unit
            }
        }
    }
}
