/*
 * Shared helpers used by both test classes to launch MainActivity, grant the mesh permissions,
 * seed the friends file and tap bottom-bar tabs.
 */
package com.example.chessapp

import android.Manifest
import android.app.Application
import android.os.PowerManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import java.io.File
import org.robolectric.Shadows.shadowOf

/** The phone's part in the tests, played through Robolectric's shadows, and the app's shared state reset. */
val app: Application get() = ApplicationProvider.getApplicationContext()

fun exemptFromBatteryOptimisation() =
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

fun grantMeshPermissions() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
)

/**
 * Overwrites friends.json in the app's files directory, so a test can hand FriendsStore broken
 * content.
 */
fun writeFriends(json: String) = File(app.filesDir, "friends.json").writeText(json)

fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/**
 * Matching on selectable as well as text keeps a tab apart from other text that uses the same
 * label.
 */
fun ComposeTestRule.tab(label: String) = onNode(hasText(label) and isSelectable()).performClick()

/** Objects keep their state between tests: stop the mesh, let all it heard go stale, and turn the radio off. */
fun resetApp() {
    MeshService.stop()
    // A last-seen time of 0 puts every peer outside the window, so pruneStale then drops them all.
    MeshRegistry.peers.value.forEach { MeshRegistry.recordPeer(it.copy(lastSeenAt = 0L)) }
    MeshRegistry.pruneStale()
    // Announcements are aged the same way, which leaves freshAnnouncements empty.
    MeshRegistry.freshAnnouncements().forEach { MeshRegistry.recordAnnouncement(it.copy(receivedAt = 0L)) }
    // Restores the defaults the tests expect: music off and sound effects on.
    SoundManager.musicEnabled = false
    SoundManager.sfxEnabled = true
}
