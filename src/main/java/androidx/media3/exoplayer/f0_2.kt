/*
 * Packs a target object, an int code and a payload into a Runnable, so the call can be posted and
 * run later. Each branch of run casts w and x to the types its mode expects and forwards v to
 * them, so a caller must pair the mode with matching argument types or the cast throws. All four
 * fields are set once by the constructors and never change.
 */
package androidx.media3.exoplayer

import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.util.Pair
import androidx.media3.exoplayer.analytics.y_2
import androidx.media3.exoplayer.drm.n_2
import androidx.media3.exoplayer.drm.o_2
import androidx.media3.exoplayer.source.F_2
import camera.CaptureHolder
import camera.DeviceHolder
import capture.CameraCallbacks
import capture.CaptureFailureData
import captureinfo.CaptureResultData
import contracts.ResultHolder
import installer.ProfileInstallerHolder
import listeners.ListenerAction
import listeners.ListenerEntry
import profileinstall.ProfileInstallerCallback
import registry.ComponentRegistry
import results.RegistryEntry
import results.RegistryState
import results.ResultCallback
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet

// Runs one of several deferred callbacks, selected by c.
class f0_2(target: Any?, code: Int, payload: Any?, mode: Int) : Runnable {
	@JvmField
	val c: Int = mode
	@JvmField
	val w: Any? = target
	@JvmField
	val v: Int = code
	@JvmField
	val x: Any? = payload
	
	/**
	 * This constructor takes the payload before the code and ends with the same field values as
	 * the primary one.
	 */
	constructor(target: Any?, payload: Any?, code: Int, mode: Int) : this(target, code, payload, mode)
	
	override fun run() {
		when (c) {
		    0 -> {
		        // Mode 0 expects x to be a Pair of an Int and an F_2 or null, and passes v last.
		        val COLLECTOR: y_2 = (w as h0_2).v.i as y_2
		        val INDEX: Pair<*, *> = x as Pair<*, *>
		        COLLECTOR.I((INDEX.first as Int), (INDEX.second as F_2?), v)
		    }
		    1 -> {
		        val INFO: n_2 = w as n_2
		        val ID: Int = INFO.a
		        val LISTENER: o_2 = x as o_2
		        LISTENER.I(ID, INFO.b, v)
		    }
		    2 -> {
		        val TYPE: ResultHolder = x as ResultHolder
		        val registry: RegistryState = w as ComponentRegistry
		        // If no key is stored for request code v, the branch does nothing.
		        val HEADER: String? = registry.keysByRequestCode.get(v) as String?
		        if (HEADER != null) {
		            val CACHE: RegistryEntry? = registry.entriesByKey.get(HEADER) as RegistryEntry?
		            val CALLBACK: ResultCallback? = CACHE?.callback
		            val RESULT = TYPE.value
		            // With no callback registered, the result is moved into parsedResults under
		            // the key, and any pending entry is removed.
		            if (CALLBACK == null) {
		                registry.pendingResults.remove(HEADER)
		                registry.parsedResults.put(HEADER, RESULT)
		            } else {
		                val resultCallback: ResultCallback = CACHE!!.callback as ResultCallback
		                // The callback runs only if the key was in launchedKeys. Removing the key
		                // means one launch delivers at most one result.
		                if (registry.launchedKeys.remove(HEADER)) {
		                    resultCallback.onResult(RESULT)
		                }
		            }
		        }
		    }
		    3 -> {
		        // The SendIntentException is wrapped in an Intent and dispatched for request code
		        // v with result code 0, which is RESULT_CANCELED.
		        val CALLBACK: Intent = Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", x as IntentSender.SendIntentException?)
		        (w as ComponentRegistry).dispatchResult(v, 0, CALLBACK)
		    }
		    4 -> {
		        ((w as ProfileInstallerHolder).callback as ProfileInstallerCallback).onProfileInstallResult(v, x as Serializable?)
		    }
		    5 -> {
		        // Iterating a CopyOnWriteArraySet lets listeners change the set during dispatch
		        // without a ConcurrentModificationException. Released entries are skipped. A v of
		        // -1 adds no flag, but the action is still invoked.
		        for (entry: ListenerEntry in w as CopyOnWriteArraySet<ListenerEntry>) {
		            if (!entry.released) {
		                if (v != -1) {
		                    entry.flags.add(v)
		                }
		                entry.pendingEvent = true
		                (x as ListenerAction).invoke(entry.listener)
		            }
		        }
		    }
		    // Modes 6 and 7 forward v and the capture data, which may be null.
		    6 -> {
		        val TYPE: CaptureResultData? = x as CaptureResultData?
		        (w as CameraCallbacks).onCaptureCompleted(v, TYPE)
		    }
		    7 -> {
		        val TYPE: CaptureFailureData? = x as CaptureFailureData?
		        (w as CameraCallbacks).onCaptureFailed(v, TYPE)
		    }
		    // Mode 8 passes x as the session and v as the sequence id. Any mode above 8 falls
		    // through to the device error callback, with v as the error code.
		    8 -> {
		        ((w as CaptureHolder).callback as CameraCaptureSession.CaptureCallback).onCaptureSequenceAborted(x as CameraCaptureSession, v)
		    }
		    else -> {
		        ((w as DeviceHolder).callback as CameraDevice.StateCallback).onError(x as CameraDevice, v)
		    }
		}
	}
}
