package com.example.chessapp.mesh

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

enum class MeshSource { BLUETOOTH, WIFI }

/** A phone heard directly, at an address that a game can be joined at. */
data class MeshPeer(
    val address: String,
    val name: String,
    val userId: String?,
    val source: MeshSource,
    val lastSeenAt: Long,
)

/** What a player says of itself; it may reach us through a relay. */
data class MeshAnnouncement(
    val userId: String,
    val name: String,
    val elo: Int,
    val hostingGame: Boolean,
    val latitude: Double?,
    val longitude: Double?,
    val receivedAt: Long,
)

/** What the mesh has heard. MeshService records into it; the screens read it. */
object MeshRegistry {
    /** Peers and announcements not heard for this long are stale. */
    const val STALE_AFTER_MS = 60_000L

    private val mutablePeers = MutableStateFlow<List<MeshPeer>>(emptyList())
    val peers: StateFlow<List<MeshPeer>> = mutablePeers
    val running = MutableStateFlow(false)

    // Snapshot state, so that a screen reading freshAnnouncements() is recomposed when one arrives.
    private var announcements by mutableStateOf(mapOf<String, MeshAnnouncement>())

    fun recordPeer(peer: MeshPeer) =
        mutablePeers.update { list -> list.filter { it.address != peer.address } + peer }

    // Written in a snapshot of its own, which applies at once.
    fun recordAnnouncement(announcement: MeshAnnouncement) = Snapshot.withMutableSnapshot {
        announcements = announcements + (announcement.userId to announcement)
    }

    fun pruneStale() {
        val cutoff = System.currentTimeMillis() - STALE_AFTER_MS
        mutablePeers.update { list -> list.filter { it.lastSeenAt >= cutoff } }
    }

    fun freshAnnouncements(): List<MeshAnnouncement> {
        val cutoff = System.currentTimeMillis() - STALE_AFTER_MS
        return announcements.values.filter { it.receivedAt >= cutoff }
    }
}
