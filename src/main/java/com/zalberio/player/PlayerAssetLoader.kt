/*
 * Holds an encryption key and a scheme as a Parcelable value for Android bundles and intents, with
 * content-based equality for the key bytes.
 */
package com.zalberio.player

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class PlayerAssetLoader(
    val encryptionKey: ByteArray,
    val scheme: String,
) : Parcelable {
    // Arrays are compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PlayerAssetLoader

        if (!encryptionKey.contentEquals(other.encryptionKey)) return false
        if (scheme != other.scheme) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the key's content hash, so two loaders with equal key bytes and scheme get equal
        // hashes, as equals requires.
        return encryptionKey.contentHashCode() * 31 + scheme.hashCode()
    }
}
