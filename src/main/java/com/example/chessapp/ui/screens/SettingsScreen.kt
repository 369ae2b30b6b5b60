/*
 * Builds the About/settings screen from stacked glass cards: app title and version, a tappable
 * source-code link, a network-status row that opens the permissions screen, and the radio and
 * sound-effect switches, with the bottom navigation bar last. Each switch keeps a local state
 * copy, seeded from SoundManager, and writes every change to both that copy and SoundManager. The
 * network status is re-read every three seconds: a LaunchedEffect loop bumps a counter, and that
 * counter is the key of the remembered check. SettingToggle supplies the shared title, subtitle
 * and switch layout for both toggles.
 */
package com.example.chessapp.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.audio.RadioState
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.network.NetworkRequirements
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.theme.chessGreen
import kotlinx.coroutines.delay

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onHomeClick: () -> Unit,
    onFriendsClick: () -> Unit,
    onOpenPermissions: () -> Unit
) {
    // The SoundManager value is read only on the first composition. After that the local state
    // changes only through the switch callbacks, which update SoundManager in the same step.
    var musicEnabled by remember { mutableStateOf(SoundManager.musicEnabled) }
    var sfxEnabled by remember { mutableStateOf(SoundManager.sfxEnabled) }

    val context = LocalContext.current
    // The version is looked up once per composition lifetime. A thrown lookup error and a null
    // versionName both fall back to the dash, so the version line never shows "null".
    val version = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "—"
        } catch (e: Exception) { "—" }
    }

    val sync = remember { SyncSettings(context) }

    // Mevcut ağ durumu — sürekli güncel (her 3 sn kontrol)
    var statusTick by remember { mutableStateOf(0) }
    // Using statusTick as the remember key re-runs NetworkRequirements.check whenever the counter
    // changes. Without the key, the status would be computed once and would go stale.
    val status = remember(statusTick) { NetworkRequirements.check(context) }
    // The Unit key starts the loop only once. The loop is cancelled when the screen leaves
    // composition, and delay is the suspension point where that cancellation takes effect.
    LaunchedEffect(Unit) {
        while (true) {
            delay(3000)
            // Each increment, for example from 0 to 1 after three seconds, changes the key above
            // and triggers a fresh check.
            statusTick++
        }
    }

    GlassScaffold(
        title  = stringResource(R.string.nav_about),
        onBack = onBack
    ) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.app_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.settings_description), color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.settings_version, version), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
        }
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The link opens in whatever external app handles ACTION_VIEW for that URI,
                    // started from the composition's context.
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://source.example/chessapp")
                        )
                    )
                }
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Source code", color = Color.White, style = MaterialTheme.typography.titleMedium)
                Text("›", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.titleLarge)
            }
        }

        // ── Ağ durumu / bağlantı izinleri ──
        // Dokununca izinler ekranı açılır.
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            // The click handler sits on the Row rather than the card, so taps on the card's
            // padding outside the row do not open the permissions screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenPermissions() },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all leftover width, so the arrow stays at the
                // far end and long status text wraps instead of pushing the arrow out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.permissions_card_title),
                        color = Color.White, style = MaterialTheme.typography.titleMedium
                    )
                    // The message and its color both follow status.onlineBlocked, so they flip
                    // together whenever a periodic check changes the result.
                    Text(
                        stringResource(
                            if (status.onlineBlocked) R.string.permissions_card_blocked
                            else R.string.permissions_card_ok
                        ),
                        color = if (status.onlineBlocked) Color(0xFFFF6B6B) else Color(0xFF7BE495),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text("›", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.titleLarge)
            }
        }

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            // The lambda updates local state so the switch recomposes, and also updates
            // SoundManager so playback follows. Setting only one would let the UI and the audio
            // disagree.
            SettingToggle(
                title = stringResource(R.string.settings_radio),
                subtitle = stringResource(R.string.settings_radio_subtitle),
                checked = musicEnabled,
                onCheckedChange = { musicEnabled = it; SoundManager.musicEnabled = it }
            )
            // Streaming durumu — sadece radyo açıkken göster. Bağlanıyor / hata mesajı için.
            val radioState by SoundManager.radioState.collectAsState()
            // radioState is collected whether or not music is on, but a status line appears only
            // while the radio toggle is enabled. Only CONNECTING and ERROR produce text; every
            // other state shows nothing.
            if (musicEnabled) {
                when (radioState) {
                    RadioState.CONNECTING -> Text(
                        stringResource(R.string.settings_radio_connecting),
                        color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    RadioState.ERROR -> Text(
                        stringResource(R.string.settings_radio_error),
                        color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    else -> Unit
                }
            }
            Spacer(Modifier.height(12.dp))
            SettingToggle(
                title = stringResource(R.string.settings_sfx),
                subtitle = stringResource(R.string.settings_sfx_subtitle),
                checked = sfxEnabled,
                onCheckedChange = { sfxEnabled = it; SoundManager.sfxEnabled = it }
            )
        }

        // Ayarlar da bir alt nav sekmesi — alt bar'ı göster.
        AppBottomBar(
            active      = BottomTab.ABOUT,
            onHomeClick = onHomeClick,
            onFriends   = onFriendsClick,
            onAbout     = {}
        )
    }
}

/**
 * Stateless toggle row. The caller owns the checked value and must update it in onCheckedChange,
 * or the switch snaps back. A null subtitle drops the second text line.
 */
@Composable
private fun SettingToggle(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The column has no weight, so it sizes to its text. SpaceBetween then pushes the switch
        // to the row's right edge.
        Column {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = chessGreen,
                uncheckedThumbColor = Color.White.copy(alpha = 0.7f),
                uncheckedTrackColor = Color.White.copy(alpha = 0.15f)
            )
        )
    }
}
