/*
 * Compose UI tests for the About screen, its cards and switches, and the bottom bar. Each test
 * launches MainActivity through openSettings. Nodes are found by text or by their position among
 * toggleable nodes. Effects are checked through Robolectric shadows of the application, the main
 * looper and MediaPlayer.
 */
package com.example.chessapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.chessapp.audio.RadioState
import com.example.chessapp.audio.SoundManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * A 1200dp-tall screen lets the lower cards be composed and found without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class SettingsScreenTest {
    /**
     * An empty rule starts no activity; the launch call inside openSettings does.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = resetApp()

    private fun openSettings() {
        // Set before launch so the activity starts already exempt.
        exemptFromBatteryOptimisation()
        launch()
        rule.tab("About")
    }

    /**
     * Switches are picked by position among toggleable nodes: index 0 is the radio and index 1 the
     * sound effects.
     */
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index]

    @Test
    fun aboutCardShowsTheManifestVersion() {
        openSettings()
        rule.onNodeWithText("Chess").assertExists()
        rule.onNodeWithText("Play chess with friends", substring = true).assertExists()
        rule.onNodeWithText("Version 1.0.0").assertExists()
    }

    @Test
    fun sourceCodeCardOpensTheAddress() {
        openSettings()
        rule.onNodeWithText("Source code", substring = true).performClick()
        // The tap should have started a view intent for the source address.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://source.example/chessapp"), intent.data)
    }

    @Test
    fun permissionsCardTurnsGreenOnceGranted() {
        openSettings()
        rule.onNodeWithText("Permissions missing", substring = true).assertExists()
        grantMeshPermissions()
        // Permissions are granted after the card is already shown, so it must refresh within three
        // seconds of test clock time.
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("All permissions granted", substring = true).assertExists()
    }

    @Test
    fun radioSwitchDrivesThePlayer() {
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        // Prepares the radio URL with zero duration and a 500 ms preparation delay. The idleFor
        // call below lets that delay pass before PLAYING is checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SoundManager.RADIO_URL), ShadowMediaPlayer.MediaInfo(0, 500))
        openSettings()
        switch(0).performClick()
        rule.onNodeWithText("Connecting…").assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        rule.onNodeWithText("Connecting…").assertDoesNotExist()
        assertEquals(RadioState.PLAYING, SoundManager.radioState.value)
        // A simulated player error should surface as the failure message.
        player!!.invokeErrorListener(1, 0)
        rule.onNodeWithText("The radio stream failed").assertExists()
        switch(0).performClick()
        // Turning the switch off should release the player and set the state to OFF.
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        assertEquals(RadioState.OFF, SoundManager.radioState.value)
    }

    @Test
    fun soundEffectsSwitchIsKept() {
        openSettings()
        switch(1).performClick()
        assertFalse(SoundManager.sfxEnabled)
        // Leaving the tab and returning shows that the switch value is kept, not just drawn once.
        rule.tab("Friends")
        rule.tab("About")
        switch(1).assertIsOff()
    }

    @Test
    fun bottomBarLeadsToFriends() {
        openSettings()
        rule.tab("Home")
        rule.onNodeWithText("Nearby players").assertExists()
        rule.tab("About")
        rule.tab("Friends")
        rule.onNodeWithText("Nearby players").assertExists()
    }
}
