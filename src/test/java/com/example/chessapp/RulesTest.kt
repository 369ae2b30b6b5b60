/*
 * Checks the rules behind presence, mesh ageing, datagram parsing, fallbacks on broken input and
 * distances. Most tests feed the shared MeshRegistry directly with entries timed relative to one
 * `now`. One test starts MeshService and sends real UDP datagrams over loopback instead. tearDown
 * resets the shared objects after each test, since they keep their state between tests.
 */
package com.example.chessapp

import android.os.Looper
import com.example.chessapp.audio.RadioState
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.location.LocationProvider
import com.example.chessapp.mesh.MeshAnnouncement
import com.example.chessapp.mesh.MeshPeer
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.presence.Presence
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.components.decodeChatImage
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val now = System.currentTimeMillis()
    /**
     * One millisecond beyond the staleness window, so entries stamped with this time are already
     * too old when pruned or filtered.
     */
    private val stale = now - MeshRegistry.STALE_AFTER_MS - 1

    private fun announcement(userId: String, at: Long) = MeshAnnouncement(userId, userId, 1500, false, null, null, at)

    @After
    fun tearDown() = resetApp()

    @Test
    fun presenceFollowsWhenTheMeshLastHeardAUser() {
        // p1, heard five minutes ago, should read RECENT, while p2, announced just now, should
        // read ONLINE.
        MeshRegistry.recordPeer(MeshPeer("10.0.0.4", "Rita", "p1", MeshSource.WIFI, now - 5 * 60_000L))
        MeshRegistry.recordAnnouncement(announcement("p2", now))
        val tracker = PresenceTracker(app)
        assertEquals(PresenceState.RECENT, tracker.presenceOf("p1").state)
        assertEquals(PresenceState.ONLINE, tracker.presenceOf("p2").state)
        assertEquals(Presence(PresenceState.OFFLINE, 0L), tracker.presenceOf("never-seen"))
        assertEquals("—", PresenceTracker.formatLastSeen(0L))
        // A new tracker is still expected to report p2 online after resetApp has aged every mesh
        // entry.
        resetApp()
        assertEquals(PresenceState.ONLINE, PresenceTracker(app).presenceOf("p2").state)
    }

    @Test
    fun staleEntriesAgeOut() {
        MeshRegistry.recordPeer(MeshPeer("old", "Old", null, MeshSource.BLUETOOTH, stale))
        MeshRegistry.recordPeer(MeshPeer("new", "New", null, MeshSource.BLUETOOTH, now))
        MeshRegistry.recordAnnouncement(announcement("old", stale))
        MeshRegistry.recordAnnouncement(announcement("new", now))
        MeshRegistry.pruneStale()
        assertEquals(listOf("new"), MeshRegistry.peers.value.map { it.address })
        assertEquals(listOf("new"), MeshRegistry.freshAnnouncements().map { it.userId })
    }

    @Test
    fun malformedDatagramsAreIgnored() {
        MeshService.restart(app)
        // Sends text that is not JSON, JSON lacking elo, and a complete record; only the last
        // should be accepted.
        DatagramSocket().use { socket ->
            listOf("not json", """{"userId":"x1","name":"No elo"}""", """{"userId":"x2","name":"Zoe","elo":1600}""")
                .forEach {
                    val bytes = it.toByteArray()
                    socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), MeshService.udpPort))
                }
        }
        // Runs posted main-looper work up to 50 times and sleeps 100 ms while nothing fresh has
        // arrived, so the wait is bounded near five seconds.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (MeshRegistry.freshAnnouncements().isEmpty()) Thread.sleep(100)
        }
        // The accepted datagram should yield both a peer and an announcement for x2.
        assertEquals(listOf("x2"), MeshRegistry.peers.value.map { it.userId })
        assertEquals(listOf("x2"), MeshRegistry.freshAnnouncements().map { it.userId })
    }

    @Test
    fun brokenStoreImageOrStreamGiveTheFallback() {
        FriendsStore.init(app)
        // Unparseable text and an entry lacking fields both give an empty list.
        writeFriends("not json")
        assertTrue(FriendsStore.list().isEmpty())
        writeFriends("""[{"userId":"u1"}]""")
        assertTrue(FriendsStore.list().isEmpty())
        assertNull(decodeChatImage("%% not base64"))
        // No media info is registered for the radio URL here, so enabling music should end in
        // ERROR.
        SoundManager.musicEnabled = true
        assertEquals(RadioState.ERROR, SoundManager.radioState.value)
    }

    @Test
    fun distancesAndLocation() {
        assertNull(LocationProvider.lastKnown(app))
        // A step of 0.01° in latitude is about 1112 m, and the assertion allows 5 m either way.
        assertEquals(1112f, LocationProvider.distanceMeters(52.52, 13.40, 52.53, 13.40), 5f)
        // 350 stays in metres, while 1234 is shown as kilometres with one decimal.
        assertEquals("350 m", LocationProvider.formatDistance(350f))
        assertEquals("1.2 km", LocationProvider.formatDistance(1234f))
    }
}
