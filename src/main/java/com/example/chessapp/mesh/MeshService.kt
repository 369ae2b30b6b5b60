package com.example.chessapp.mesh

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.example.chessapp.network.NetworkRequirements
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Runs the mesh. Wi-Fi: listens on [udpPort] for announcement datagrams, each a JSON object
 * {"userId", "name", "elo", "hostingGame", "latitude"?, "longitude"?, "relayed"?}. Bluetooth: a BLE
 * scan for [SERVICE_UUID], whose service data carries the player's userId.
 */
object MeshService {
    var udpPort = 47474
    val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("6c1e0001-5a3b-4c2d-9e8f-0a1b2c3d4e5f")

    private var socket: DatagramSocket? = null
    private var listener: Thread? = null
    private var scanner: BluetoothLeScanner? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            MeshRegistry.recordPeer(
                MeshPeer(
                    address = device.address,
                    name = device.name ?: device.address,
                    userId = result.scanRecord?.getServiceData(SERVICE_UUID)?.toString(Charsets.UTF_8),
                    source = MeshSource.BLUETOOTH,
                    lastSeenAt = System.currentTimeMillis(),
                )
            )
        }
    }

    /** Stops what runs and starts the mesh anew. */
    fun restart(context: Context) {
        stop()
        socket = DatagramSocket(udpPort).also { s -> listener = thread(isDaemon = true, name = "mesh-udp") { listen(s) } }
        startScan(context)
        MeshRegistry.running.value = true
    }

    fun stop() {
        socket?.close()
        socket = null
        // The port is free only once the listener has left receive().
        listener?.join()
        listener = null
        scanner?.stopScan(scanCallback)
        scanner = null
        MeshRegistry.running.value = false
    }

    private fun startScan(context: Context) {
        if (NetworkRequirements.check(context).onlineBlocked) return
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        if (!adapter.isEnabled) return
        scanner = adapter.bluetoothLeScanner?.also {
            val filter = ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build()
            it.startScan(listOf(filter), ScanSettings.Builder().build(), scanCallback)
        }
    }

    private fun listen(socket: DatagramSocket) {
        val buffer = ByteArray(2048)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: IOException) {
                return // closed by stop()
            }
            val text = String(packet.data, 0, packet.length)
            val senderAddress = packet.address.hostAddress!!
            // Recorded on the main thread, as the Bluetooth scan results are, where the screens read them.
            mainHandler.post {
                try {
                    onDatagram(text, senderAddress)
                } catch (e: Exception) {
                    // A malformed datagram is ignored.
                }
            }
        }
    }

    private fun onDatagram(text: String, senderAddress: String) {
        val json = JSONObject(text)
        val now = System.currentTimeMillis()
        val announcement = MeshAnnouncement(
            userId = json.getString("userId"),
            name = json.getString("name"),
            elo = json.getInt("elo"),
            hostingGame = json.optBoolean("hostingGame"),
            latitude = if (json.has("latitude")) json.getDouble("latitude") else null,
            longitude = if (json.has("longitude")) json.getDouble("longitude") else null,
            receivedAt = now,
        )
        if (!json.optBoolean("relayed")) {
            MeshRegistry.recordPeer(MeshPeer(senderAddress, announcement.name, announcement.userId, MeshSource.WIFI, now))
        }
        MeshRegistry.recordAnnouncement(announcement)
    }
}
