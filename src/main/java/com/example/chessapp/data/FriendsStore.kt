package com.example.chessapp.data

import android.content.Context
import java.io.File
import org.json.JSONArray

data class FriendEntry(
    val userId: String,
    val name: String,
    val elo: Int,
    val lastPlayedMs: Long,
    val avatarBase64: String?,
    val backgroundBase64: String?,
)

/**
 * The friends list, kept as a JSON array in friends.json in the app's files folder. MainActivity
 * calls init before any screen reads it.
 */
object FriendsStore {
    private lateinit var file: File

    fun init(context: Context) {
        file = File(context.filesDir, "friends.json")
    }

    /** The stored friends; a missing or unreadable file gives none. */
    fun list(): List<FriendEntry> = try {
        val array = JSONArray(file.readText())
        List(array.length()) { i ->
            val o = array.getJSONObject(i)
            FriendEntry(
                userId = o.getString("userId"),
                name = o.getString("name"),
                elo = o.getInt("elo"),
                lastPlayedMs = o.optLong("lastPlayedMs"),
                avatarBase64 = o.optString("avatarBase64").ifEmpty { null },
                backgroundBase64 = o.optString("backgroundBase64").ifEmpty { null },
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}
