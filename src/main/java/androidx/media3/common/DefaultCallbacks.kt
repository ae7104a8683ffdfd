/*
 * Supplies fallback implementations for many listener and factory interfaces at once. Most
 * overrides do nothing or return a fixed value, and the track-output methods throw. A few methods
 * do real work: they log profile-install results, lazily build one shared message cache database,
 * create and start a MediaCodec, look up camcorder profiles, and build the Intent that opens
 * UserDetailActivity. In u, the codec is created through D, then configured and started, each
 * inside its own trace section, and it is released if any step throws.
 */
package androidx.media3.common

import android.content.Context
import android.content.Intent
import android.media.CamcorderProfile
import android.media.MediaCodec
import android.os.Build
import android.os.Trace
import android.util.Log
import android.view.Surface
import android.view.View
import androidx.media3.exoplayer.N_2
import androidx.media3.exoplayer.mediacodec.j
import androidx.media3.exoplayer.mediacodec.k_2
import androidx.media3.exoplayer.source.d0_2
import camera.DeviceCallback
import com.cysara.changliao.UserDetailActivity
import com.cysara.changliao.data.cache.MessageCacheDatabase
import decoding.InputBuffer
import envelope.Envelope
import imaging.ImageLoadCallback
import imaging.ImageResult
import insets.InsetsCallback
import io.sentry.d1_2
import io.sentry.h_2
import io.sentry.j1_2
import io.sentry.clientreport.d_2
import io.sentry.clientreport.f_2
import persistence.DatabaseFactory
import profileinstall.ProfileInstallerCallback
import progress.BufferingListener
import progress.ProgressListener
import session.SessionInfo
import session.SessionListener
import storage.LocalDatabase
import surface.SurfaceListener
import tracks.TrackListener
import tracks.TrackRequest
import tracks.TrackSink
import app.model.UserCard
import java.io.IOException
import java.io.Serializable

open class DefaultCallbacks : V0_2, k_2, d0_2, ProfileInstallerCallback, ImageLoadCallback, f_2, ProgressListener, BufferingListener, SessionListener, TrackListener, SurfaceListener, InsetsCallback, DeviceCallback {
	/**
	 * Returns false whatever session is passed.
	 */
	override fun onSessionOpened(session: SessionInfo?): Boolean {
		return false
	}
	
	override fun onSessionClosed(session: SessionInfo?, allClosed: Boolean) {
	}
	
	/**
	 * Code 7, for example, logs "RESULT_IO_EXCEPTION" as an error, and code 3 logs
	 * "RESULT_UNSUPPORTED_ART_VERSION" at debug level. An unknown code logs an empty message at
	 * debug level.
	 */
	override fun onProfileInstallResult(code: Int, data: Serializable?) {
		val MESSAGE: String = when (code) {
		    1 -> "RESULT_INSTALL_SUCCESS"
		    2 -> "RESULT_ALREADY_INSTALLED"
		    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
		    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
		    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
		    4 -> "RESULT_NOT_WRITABLE"
		    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
		    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
		    7 -> "RESULT_IO_EXCEPTION"
		    8 -> "RESULT_PARSE_EXCEPTION"
		    else -> ""
		}
		// For codes 6, 7 and 8 the data argument is cast to Throwable, so callers must pass null
		// or a Throwable for those codes.
		if (code == 6 || code == 7 || code == 8)
			Log.e("ProfileInstaller", MESSAGE, data as Throwable?)
		else
			Log.d("ProfileInstaller", MESSAGE)
	}
	
	open fun alwaysOne(value: Float): Float {
		return 1f
	}
	
	// Lazily creates the shared message cache database, guarded by double-checked locking.
	open fun messageCacheDatabase(context: Context): MessageCacheDatabase {
		// This fast path takes no lock once the instance is set.
		val cached: MessageCacheDatabase? = MessageCacheDatabase.instance
		if (cached != null) {
			return cached
		}
		synchronized(MessageCacheDatabase::class.java) {
			// The check is repeated inside the lock so that two threads which both saw null build
			// only one database.
			val existing: MessageCacheDatabase? = MessageCacheDatabase.instance
			if (existing != null) {
				return existing
			}
			// The builder gets the application context, so the long-lived singleton does not hold
			// the passed context, which may be an activity.
			val database: LocalDatabase = DatabaseFactory.messageCacheBuilder(context.applicationContext).build()
			MessageCacheDatabase.instance = database as MessageCacheDatabase
			return database
		}
	}
	
	companion object {
		@JvmStatic
		@Throws(IOException::class)
		fun D(configuration: j): MediaCodec {
			val NAME: String = configuration.a.a
			// The trace section is named after the codec and covers only the codec's creation.
			Trace.beginSection("createCodec:$NAME")
			val CODEC: MediaCodec = MediaCodec.createByCodecName(NAME)
			Trace.endSection()
			return CODEC
		}
		
		// Bits of mask select the default values of the optional arguments.
		@JvmStatic
		fun userDetailIntent(context: Context, user: UserCard, addTarget: String?, limitedProfile: Boolean, showPeerBalance: Boolean, mask: Int): Intent {
			UserDetailActivity.marker
			// With mask 0x14, bit 4 is set, so fromContactCard is false. Bit 8 is clear, so
			// fromSearch is true. Bit 0x10 is set, so target is null, and the remaining arguments
			// pass through.
			val fromContactCard: Boolean = (mask and 4) == 0
			val fromSearch: Boolean = (mask and 8) == 0
			val target: String? = if ((mask and 0x10) != 0) null else addTarget
			val limited: Boolean = if ((mask and 0x20) != 0) false else limitedProfile
			val showBalance: Boolean = if ((mask and 0x80) != 0) false else showPeerBalance
			// A null publicUserId is sent as "", and can_add is always false.
			return Intent(context, UserDetailActivity::class.java).putExtra("from_contact_card", fromContactCard).putExtra(
				"from_search", fromSearch
			).putExtra("add_target", target).putExtra("username", user.username).putExtra("public_id", user.publicUserId ?: "").putExtra("display_name", user.displayName).putExtra("user_id", user.id).putExtra("avatar_url", user.avatarUrl).putExtra(
				"privileged", user.privileged
			).putExtra("limited_profile", limited).putExtra("show_peer_balance", showBalance)
				.putExtra("can_add", false)
		}
	}
	
	@Throws(IOException::class)
	override fun u(configuration: j): androidx.media3.exoplayer.mediacodec.l_2 {
		// The codec is declared outside the try so that both catch blocks can release it.
		var codec: MediaCodec? = null
		try {
			codec = D(configuration)
			Trace.beginSection("configureCodec")
			var flags: Int = 0
			val SURFACE: Surface? = configuration.d
			// Flags stay 0 unless there is no output surface, configuration.a.j is true and the
			// device runs SDK 35 or later.
			if (SURFACE == null && configuration.a.j && Build.VERSION.SDK_INT >= 35) {
				flags = 8
			}
			codec.configure(configuration.b, SURFACE, configuration.e, flags)
			Trace.endSection()
			Trace.beginSection("startCodec")
			codec.start()
			Trace.endSection()
			return j1_2(codec, configuration.f)
		} catch (e: IOException) {
			// Releasing here keeps a failed configure or start from leaking the codec. If D itself
			// throws, codec is still null and nothing is released. The exception is rethrown
			// unchanged.
			codec?.release()
			throw e
		} catch (e: RuntimeException) {
			codec?.release()
			throw e
		}
	}
	
	/**
	 * Ignores formatHolder and readFlags. Every call sets the buffer's flags to 4 and returns -4.
	 */
	override fun e(formatHolder: N_2?, buffer: InputBuffer, readFlags: Int): Int {
		buffer.flags = 4
		return -4
	}
	
	override fun h(reason: d_2?, category: h_2?) {
	}
	
	override fun m(reason: d_2?, envelope: Envelope?) {
	}
	
	override fun n(reason: d_2?, category: h_2?, count: Long) {
	}
	
	override fun q(reason: d_2?, item: d1_2?) {
	}
	
	/**
	 * Returns the envelope unchanged.
	 */
	override fun x(envelope: Envelope?): Envelope? {
		return envelope
	}
	
	override fun onImageResult(result: ImageResult?) {
	}
	
	override fun onViewAttached(view: View) {
	}
	
	override fun onViewDetached(view: View) {
	}
	
	override fun onViewRecycled(view: View) {
	}
	
	override fun getCamcorderProfile(cameraId: Int, quality: Int): CamcorderProfile? {
		// Both camcorder methods pass cameraId and quality straight to the CamcorderProfile
		// statics.
		return CamcorderProfile.get(cameraId, quality)
	}
	
	override fun hasCamcorderProfile(cameraId: Int, quality: Int): Boolean {
		return CamcorderProfile.hasProfile(cameraId, quality)
	}
	
	override fun onStart() {
	}
	
	/**
	 * Logs a fixed message at debug level, under the same tag that onProfileInstallResult uses.
	 */
	override fun onDiagnostic() {
		val MESSAGE: String = "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
		Log.d("ProfileInstaller", MESSAGE)
	}
	
	override fun j(): Boolean {
		return true
	}
	
	override fun k() {
	}
	
	/**
	 * Returns 0 for every position.
	 */
	override fun y(position: Long): Int {
		return 0
	}
	
	/**
	 * All three track methods throw, so this class cannot act as a track output or handle track
	 * requests.
	 */
	override fun finishTracks() {
		throw UnsupportedOperationException()
	}
	
	override fun createTrackOutput(id: Int, type: Int): TrackSink {
		throw UnsupportedOperationException()
	}
	
	override fun onTrackRequest(request: TrackRequest?) {
		throw UnsupportedOperationException()
	}
}
