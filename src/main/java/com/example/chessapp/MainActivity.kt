package com.example.chessapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.SettingsScreen

/** Starts on the Friends screen; Settings is the only other screen, and Back or Home leads from it to Friends. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FriendsStore.init(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                var settings by rememberSaveable { mutableStateOf(false) }
                val toFriends = { settings = false }
                BackHandler(enabled = settings, onBack = toFriends)
                if (settings) {
                    SettingsScreen(
                        onBack = toFriends,
                        onHomeClick = toFriends,
                        onFriendsClick = toFriends,
                        onOpenPermissions = {
                            startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            )
                        },
                    )
                } else {
                    FriendsScreen(
                        onBack = ::finish,
                        onJoinGame = { host, isBluetooth ->
                            val transport = getString(if (isBluetooth) R.string.mesh_via_bluetooth else R.string.mesh_via_wifi)
                            Toast.makeText(this, getString(R.string.join_toast, host, transport), Toast.LENGTH_SHORT).show()
                        },
                        onHomeClick = ::finish,
                        onSettingsClick = { settings = true },
                    )
                }
            }
        }
    }
}
