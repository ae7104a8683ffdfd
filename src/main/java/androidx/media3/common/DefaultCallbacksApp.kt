package androidx.media3.common

// App part of the class in DefaultCallbacks.kt; that file keeps the library copies and is left
// out of the build.

import android.content.Context
import android.content.Intent
import com.cysara.changliao.UserDetailActivity
import com.cysara.changliao.data.cache.MessageCacheDatabase
import coil.request.ImageRequest
import persistence.DatabaseFactory
import storage.LocalDatabase
import app.model.UserCard

/**
 * An image-request listener whose callbacks are all no-ops; it also holds the message cache
 * database accessor and the user detail intent builder.
 */
open class DefaultCallbacks : ImageRequest.Listener {
	/**
	 * Returns 1 whatever value is passed.
	 */
	open fun alwaysOne(value: Float): Float {
		return 1f
	}
	
	// Lazily creates the shared message cache database, guarded by double-checked locking.
	open fun messageCacheDatabase(context: Context): MessageCacheDatabase {
		val cached: MessageCacheDatabase? = MessageCacheDatabase.instance
		if (cached != null) {
			return cached
		}
		synchronized(MessageCacheDatabase::class.java) {
			// Read again under the lock, because another thread may have set the instance after
			// the first check. Without this, two databases could be built.
			val existing: MessageCacheDatabase? = MessageCacheDatabase.instance
			if (existing != null) {
				return existing
			}
			// The application context is used so the long-lived database does not keep an Activity
			// alive.
			val database: LocalDatabase = DatabaseFactory.messageCacheBuilder(context.applicationContext).build()
			MessageCacheDatabase.instance = database as MessageCacheDatabase
			return database
		}
	}
	
	companion object {
		// Bits of mask select the default values of the optional arguments.
		@JvmStatic
		fun userDetailIntent(context: Context, user: UserCard, addTarget: String?, limitedProfile: Boolean, showPeerBalance: Boolean, mask: Int): Intent {
			UserDetailActivity.marker
			// A set bit picks the default. Bits 0x4 and 0x8 make fromContactCard and fromSearch
			// false, 0x10 drops addTarget, and 0x20 and 0x80 force false. For example, mask 0x14
			// gives fromContactCard false, fromSearch true and a null target.
			val fromContactCard: Boolean = (mask and 4) == 0
			val fromSearch: Boolean = (mask and 8) == 0
			val target: String? = if ((mask and 0x10) != 0) null else addTarget
			val limited: Boolean = if ((mask and 0x20) != 0) false else limitedProfile
			val showBalance: Boolean = if ((mask and 0x80) != 0) false else showPeerBalance
			// A null publicId is sent as an empty string, and can_add is always false.
			return Intent(context, UserDetailActivity::class.java).putExtra("from_contact_card", fromContactCard).putExtra(
				"from_search", fromSearch
			).putExtra("add_target", target).putExtra("username", user.userName).putExtra("public_id", user.publicId ?: "").putExtra("display_name", user.displayName).putExtra("user_id", user.userId).putExtra("avatar_url", user.avatar).putExtra(
				"privileged", user.privileged
			).putExtra("limited_profile", limited).putExtra("show_peer_balance", showBalance)
				.putExtra("can_add", false)
		}
	}
}
