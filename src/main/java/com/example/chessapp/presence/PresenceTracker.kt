package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.mesh.MeshRegistry
import java.text.DateFormat
import java.util.Date

enum class PresenceState { ONLINE, RECENT, OFFLINE }

/** [lastSeenAt] is 0 for a user never seen. */
data class Presence(val state: PresenceState, val lastSeenAt: Long)

/**
 * A user is ONLINE while the mesh hears them (a fresh peer or announcement with their userId),
 * RECENT for [RECENT_MS] after that, then OFFLINE. The last time seen is kept in preferences, so
 * it outlives a restart.
 */
class PresenceTracker(context: Context) {
    private val prefs = context.getSharedPreferences("presence", Context.MODE_PRIVATE)

    fun presenceOf(userId: String): Presence {
        val heard = MeshRegistry.peers.value.filter { it.userId == userId }.map { it.lastSeenAt } +
            MeshRegistry.freshAnnouncements().filter { it.userId == userId }.map { it.receivedAt }
        val stored = prefs.getLong(userId, 0L)
        val lastSeenAt = maxOf(stored, heard.maxOrNull() ?: 0L)
        if (lastSeenAt > stored) prefs.edit().putLong(userId, lastSeenAt).apply()
        val age = System.currentTimeMillis() - lastSeenAt
        val state = when {
            age < ONLINE_MS -> PresenceState.ONLINE
            age < RECENT_MS -> PresenceState.RECENT
            else -> PresenceState.OFFLINE
        }
        return Presence(state, lastSeenAt)
    }

    companion object {
        const val ONLINE_MS = MeshRegistry.STALE_AFTER_MS
        const val RECENT_MS = 15 * 60_000L

        fun formatLastSeen(millis: Long): String =
            if (millis <= 0L) "—" else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(millis))
    }
}
