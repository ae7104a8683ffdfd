/*
 * Parcelable written by hand: writeToParcel and createFromParcel handle the six fields in the same
 * order, so any field added or reordered must be changed in both. On reading, avatarUrl may stay
 * null, while a null in any other string field becomes an empty string.
 */
package com.cysara.changliao

import android.os.Parcel
import android.os.Parcelable

/** Another user's balances as last loaded on the user card (amounts are decimal text). */
data class UserBalanceInfo(
    val userId: Long,
    val displayName: String,
    val avatarUrl: String?,
    val balance: String,
    val freezeBalance: String,
    val commission: String,
) : Parcelable {
    /**
     * 0 because no field is a file descriptor.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(userId)
        dest.writeString(displayName)
        dest.writeString(avatarUrl)
        dest.writeString(balance)
        dest.writeString(freezeBalance)
        dest.writeString(commission)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserBalanceInfo> {
            // The reads must follow writeToParcel exactly, because Parcel values carry no names.
            override fun createFromParcel(source: Parcel): UserBalanceInfo = UserBalanceInfo(
                source.readLong(),
                source.readString().orEmpty(),
                source.readString(),
                source.readString().orEmpty(),
                source.readString().orEmpty(),
                source.readString().orEmpty(),
            )

            override fun newArray(size: Int): Array<UserBalanceInfo?> = arrayOfNulls(size)
        }
    }
}
