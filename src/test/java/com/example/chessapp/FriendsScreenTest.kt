package com.example.chessapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.example.chessapp.mesh.MeshPeer
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.mesh.MeshSource
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class FriendsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val played = 1_767_225_600_000L
    private val twoFriends = """[{"userId":"u1","name":"Anna","elo":1540,"lastPlayedMs":$played},
        {"userId":"u2","name":"Boris","elo":1710,"lastPlayedMs":0}]"""

    @After
    fun tearDown() = resetApp()

    private fun text(text: String) = rule.onNodeWithText(text, substring = true)

    private fun sendDatagram(json: String) = DatagramSocket().use {
        val bytes = json.toByteArray()
        it.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), MeshService.udpPort))
    }

    /** A BLE result advertising the app's service, with the userId as service data when given. */
    private fun bleResult(address: String, userId: String?): ScanResult {
        val uuid = MeshService.SERVICE_UUID.uuid
        val le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        var bytes = byteArrayOf(17, 0x07) + le
        if (userId != null) bytes += byteArrayOf((17 + userId.length).toByte(), 0x21) + le + userId.toByteArray()
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, bytes),
        )
        return ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), record, -50, 0L)
    }

    private fun startMeshOnScreen() {
        exemptFromBatteryOptimisation()
        grantMeshPermissions()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        launch()
        text("The mesh is off").assertExists()
        rule.onNodeWithText("Refresh").performClick()
        text("Searching").assertExists()
    }

    private fun scanFinds(result: ScanResult) = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        .scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsFriendsOrTheEmptyState() {
        exemptFromBatteryOptimisation()
        launch().use { text("No friends yet").assertExists() }
        writeFriends(twoFriends)
        launch()
        text("Anna").assertExists()
        text("Elo 1540 · last played " + DateFormat.getDateInstance(DateFormat.SHORT).format(Date(played))).assertExists()
        text("Elo 1710 · last played —").assertExists()
        text("No friends yet").assertDoesNotExist()
    }

    @Test
    fun showsPresenceFromTheMesh() {
        val seen = System.currentTimeMillis() - 3 * 3_600_000L
        MeshRegistry.recordPeer(MeshPeer("10.0.0.2", "Anna", "u1", MeshSource.WIFI, System.currentTimeMillis()))
        MeshRegistry.recordPeer(MeshPeer("10.0.0.3", "Boris", "u2", MeshSource.WIFI, seen))
        exemptFromBatteryOptimisation()
        writeFriends(twoFriends)
        launch()
        text("🟢 В сети").assertExists()
        val lastSeen = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(seen))
        text("⚪ Последняя активность: $lastSeen").assertExists()
    }

    @Test
    fun friendDetailOpensAndCloses() {
        exemptFromBatteryOptimisation()
        writeFriends(twoFriends)
        launch()
        text("Anna").performClick()
        text("Elo: 1540").assertExists()
        text("Last played: " + DateFormat.getDateInstance(DateFormat.SHORT).format(Date(played))).assertExists()
        Espresso.pressBack()
        text("Elo: 1540").assertDoesNotExist()
    }

    @Test
    fun batteryGateAloneUntilExempt() {
        launch()
        text("Battery optimisation is on").assertExists()
        text("Nearby players").assertDoesNotExist()
        text("Open settings").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals(Uri.parse("package:com.example.chessapp"), intent.data)
        exemptFromBatteryOptimisation()
        text("Retry").performClick()
        text("Nearby players").assertExists()
    }

    @Test
    fun showsNearbyPlayersHeardOverWifiAndBluetooth() {
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.40; time = 1L }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        startMeshOnScreen()
        sendDatagram("""{"userId":"u7","name":"Vera","elo":1810,"hostingGame":true,"latitude":52.53,"longitude":13.40}""")
        sendDatagram("""{"userId":"u8","name":"Clara","elo":1400,"hostingGame":true,"relayed":true}""")
        waitFor("Vera")
        scanFinds(bleResult("AA:BB:CC:DD:EE:01", null))
        waitFor("Clara")
        text("Elo 1810").assertExists()
        text("1.1 km away").assertExists()
        text("Wi-Fi").assertExists()
        text("Relay").assertExists()
        text("Unknown player").assertExists()
        text("Bluetooth").assertExists()
        rule.onAllNodesWithText("Join").assertCountEquals(1)
        assertEquals(listOf("u7", null), MeshRegistry.peers.value.map { it.userId })
    }

    @Test
    fun joinHandsOnTheBluetoothPeer() {
        startMeshOnScreen()
        scanFinds(bleResult("AA:BB:CC:DD:EE:02", "u9"))
        sendDatagram("""{"userId":"u9","name":"Dina","elo":1500,"hostingGame":true,"relayed":true}""")
        waitFor("Dina")
        text("Join").performClick()
        assertEquals("Joining AA:BB:CC:DD:EE:02 over Bluetooth", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshRestartsTheMeshAndPrunesStalePeers() {
        MeshRegistry.recordPeer(MeshPeer("10.0.0.9", "Old phone", null, MeshSource.WIFI, 0L))
        exemptFromBatteryOptimisation()
        launch()
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Refresh").performClick()
        rule.mainClock.advanceTimeBy(100)
        text("Refreshing…").assertExists()
        assertTrue(MeshRegistry.running.value)
        assertTrue(MeshRegistry.peers.value.isEmpty())
        rule.mainClock.advanceTimeBy(1_300)
        text("Refreshing…").assertDoesNotExist()
        rule.onNodeWithText("Refresh").performClick()
        rule.mainClock.advanceTimeBy(100)
        assertTrue(MeshRegistry.running.value)
    }
}
