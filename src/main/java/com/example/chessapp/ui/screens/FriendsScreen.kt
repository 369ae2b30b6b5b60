/*
 * Draws the friends screen: a battery-optimisation gate, a list of nearby mesh players, the saved
 * friends with their presence, and a detail dialog for the tapped friend. One counter,
 * presenceTick, drives refreshes. It is bumped every 10 seconds, by the refresh button and by the
 * gate's retry button. Each bump recomputes the battery check, the last known location and each
 * friend's presence. Mesh peers and running state are collected from MeshRegistry flows. Fresh
 * announcements are merged with those peers by userId, and the peers left over are listed on their
 * own. Tapping a row stores that friend in detail, which opens FriendDetailDialog until it is
 * dismissed.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.location.LocationProvider
import com.example.chessapp.mesh.MeshPeer
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.network.BatteryOptimization
import com.example.chessapp.presence.Presence
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * «Друзья» — список друзей с уровнем, датой последней партии и онлайн-статусом.
 * Тап по другу открывает диалог с информацией (аватар, фон, elo).
 */
@Composable
fun FriendsScreen(
    onBack: () -> Unit,
    onJoinGame: (host: String, isBluetooth: Boolean) -> Unit,
    onHomeClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    val context = LocalContext.current
    // Read once with no key, so the list is kept across recompositions and only reloads when the
    // screen leaves composition and comes back.
    val friends = remember { FriendsStore.list() }
    // One tracker instance is kept for the screen's lifetime and reused for every presence lookup
    // below.
    val tracker = remember { PresenceTracker(context) }
    // Selected friend for the dialog: the dialog is shown while this is non-null, and dismissing
    // it resets it to null.
    val detail = remember { mutableStateOf<FriendEntry?>(null) }

    // Тик презенса заставляет пересчитать presence, проверку батареи и координаты.
    val presenceTick = remember { mutableStateOf(0) }
    // Keyed on the tick, so the battery exemption is checked again after each bump. This is what
    // lets the gate disappear once the user grants the exemption and taps retry, or after the next
    // 10-second tick.
    val batteryOk = remember(presenceTick.value) { BatteryOptimization.isIgnoring(context) }

    // BLE/Wi-Fi mesh-снимок пиров (для индикатора «видно через Bluetooth»).
    val meshPeers by MeshRegistry.peers.collectAsState()
    // Both flows are collected as Compose state, so any new peer snapshot or start/stop of the
    // mesh recomposes the nearby section.
    val meshRunning by MeshRegistry.running.collectAsState()

    // Текущие координаты для расчёта расстояния до игрока (best-effort).
    val myLocation = remember(presenceTick.value) { LocationProvider.lastKnown(context) }

    // Кнопка принудительного пинга/restart'а mesh.
    val scope = rememberCoroutineScope()
    // Guards against overlapping refreshes and switches the button label and the spinner.
    val refreshing = remember { mutableStateOf(false) }
    fun triggerRefresh() {
        // A tap during a running refresh returns here without starting a second restart.
        if (refreshing.value) return
        refreshing.value = true
        // The coroutine lives in the composition's scope, so it is cancelled if the screen leaves
        // composition.
        scope.launch {
            MeshService.restart(context)
            MeshRegistry.pruneStale()
            // Bumping after the restart and prune makes battery, location and presence recompute
            // against the fresh mesh state.
            presenceTick.value++
            delay(1200)
            // Cleared 1200 ms after the bump, so the "refreshing" label and spinner stay up at
            // least that long, even if the restart returns at once.
            refreshing.value = false
        }
    }

    // Отпечаток пира — его userId.
    fun peerFingerprint(peer: MeshPeer): String? = peer.userId

    // Light tickle, который дёргает обновление презенса каждые ~10 секунд.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts once, and the endless loop ends only when the effect is
        // cancelled as the screen leaves composition.
        while (true) {
            delay(10_000)
            presenceTick.value++
        }
    }

    GlassScaffold(title = stringResource(R.string.friends_title), onBack = onBack) {
        // Without the exemption only the gate is drawn. The return below skips the mesh section,
        // the friends list and the bottom bar.
        if (!batteryOk) {
            Text(
                stringResource(R.string.battery_gate_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.battery_gate_text),
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium,
            )
            GlassButton(
                onClick = { BatteryOptimization.openSettings(context) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.battery_gate_open_settings))
            }
            // Retry only bumps the tick, which reruns BatteryOptimization.isIgnoring and
            // re-evaluates batteryOk.
            GlassOutlinedButton(
                onClick = { presenceTick.value++ },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.battery_gate_retry))
            }
            // Leaves just the scaffold's lambda; the detail dialog check after the scaffold still
            // runs.
            return@GlassScaffold
        }

        // Кнопка обновления + список Wi-Fi/BT mesh-пиров.
        GlassOutlinedButton(onClick = { triggerRefresh() }, modifier = Modifier.fillMaxWidth()) {
            Text(
                if (refreshing.value) {
                    stringResource(R.string.friends_refreshing)
                } else {
                    stringResource(R.string.friends_refresh)
                },
                color = Color.White,
            )
        }
        if (refreshing.value) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                )
            }
        }

        Text(
            stringResource(R.string.mesh_nearby_title),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        // Three cases: the mesh is stopped, the mesh is running but no peers or fresh
        // announcements exist yet, or there is something to list.
        if (!meshRunning) {
            Text(
                stringResource(R.string.mesh_off_hint),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (meshPeers.isEmpty() && MeshRegistry.freshAnnouncements().isEmpty()) {
            Text(
                stringResource(R.string.mesh_searching),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Объединяем: пиры + их announce'ы.
            val announcements = MeshRegistry.freshAnnouncements()
            // The userIds that already get an announcement card, so the raw peer pass below does
            // not show the same player twice.
            val announcedFingerprints = announcements.map { it.userId }.toSet()
            // One card per fresh announcement. The saved friend and the live peer are both looked
            // up by userId, and either may be absent.
            announcements.forEach { ann ->
                val matchingFriend = friends.firstOrNull { it.userId == ann.userId }
                // The matching peer decides both the source label and whether a join button can be
                // offered.
                val matchingPeer = meshPeers.firstOrNull { p ->
                    p.userId == ann.userId
                }
                GlassCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AvatarCircle(matchingFriend?.avatarBase64, 40.dp)
                        Column(modifier = Modifier.weight(1f)) {
                            Text(ann.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                            // No direct peer means the announcement arrived by relay. Otherwise
                            // the peer's source picks Bluetooth, and any other source falls into
                            // the Wi-Fi label.
                            val sourceLabel = when {
                                matchingPeer == null -> stringResource(R.string.mesh_via_relay)
                                matchingPeer.source == MeshSource.BLUETOOTH ->
                                    stringResource(R.string.mesh_via_bluetooth)
                                else -> stringResource(R.string.mesh_via_wifi)
                            }
                            // The colour follows the same rule as the label: one colour for
                            // relay-only, another for a direct peer.
                            val srcColor = if (matchingPeer == null) Color(0xFFFFC46B) else Color(0xFF7BE495)
                            Text(sourceLabel, color = srcColor, style = MaterialTheme.typography.bodySmall)
                            Text(
                                stringResource(R.string.mesh_player_elo, ann.elo),
                                color = Color.White.copy(alpha = 0.65f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Расстояние считается, только если известны свои координаты и координаты из announce.
                            val distanceM = if (myLocation != null && ann.latitude != null && ann.longitude != null) {
                                // Only computed when our own location and both coordinates from
                                // the announcement are present. If any is null, no distance line
                                // is drawn.
                                LocationProvider.distanceMeters(
                                    myLocation.latitude, myLocation.longitude,
                                    ann.latitude, ann.longitude,
                                )
                            } else null
                            if (distanceM != null) {
                                Text(
                                    stringResource(
                                        R.string.mesh_player_distance,
                                        LocationProvider.formatDistance(distanceM),
                                    ),
                                    color = Color.White.copy(alpha = 0.65f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // Joining needs the peer's address, so an announcement that says it is
                        // hosting but has no direct peer gets no button. The Bluetooth flag tells
                        // the caller which transport the address belongs to.
                        if (ann.hostingGame && matchingPeer != null) {
                            GlassOutlinedButton(
                                onClick = {
                                    onJoinGame(matchingPeer.address, matchingPeer.source == MeshSource.BLUETOOTH)
                                },
                            ) { Text(stringResource(R.string.mesh_peer_join)) }
                        }
                    }
                }
            }
            // Показываем «raw» пиров, для user_id которых нет свежего announce.
            meshPeers
                .filter { peer -> peer.userId == null || peer.userId !in announcedFingerprints }
                .forEach { peer ->
            GlassCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // A card for each peer whose userId is null or has no fresh announcement. For
                // example, a peer with userId "a" is skipped here if "a" was already drawn above.
                // These cards have no avatar data and show a generic unknown-player line.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AvatarCircle(null, 40.dp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(peer.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                        // These peers were seen directly, so only Bluetooth or Wi-Fi applies and
                        // the relay case cannot occur.
                        val sourceLabel = if (peer.source == MeshSource.BLUETOOTH) {
                            stringResource(R.string.mesh_via_bluetooth)
                        } else {
                            stringResource(R.string.mesh_via_wifi)
                        }
                        // Always the direct-peer colour, matching the announcement cards that have
                        // a peer.
                        Text(sourceLabel, color = Color(0xFF7BE495), style = MaterialTheme.typography.bodySmall)
                        Text(
                            stringResource(R.string.mesh_unknown_player),
                            color = Color.White.copy(alpha = 0.55f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
                }
        }

        // An empty store shows a title and subtitle in place of rows.
        if (friends.isEmpty()) {
            Text(
                stringResource(R.string.friends_empty_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.friends_empty_subtitle),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            friends.forEach { friend ->
                // Тик presenceTick ниже заставляет Compose пересчитать presence.
                val presence = remember(friend.userId, presenceTick.value) {
                    // Keyed on userId and tick, so the tracker is queried again on each tick bump,
                    // not on every recomposition.
                    tracker.presenceOf(friend.userId)
                }
                // The tap stores the friend, and the dialog after the scaffold picks it up.
                FriendRow(friend = friend, presence = presence, onClick = { detail.value = friend })
            }
        }

        // onFriends does nothing, since this screen is already the friends tab.
        AppBottomBar(
            active = BottomTab.FRIENDS,
            onHomeClick = onHomeClick,
            onFriends = {},
            onAbout = onSettingsClick,
        )
    }

    // Placed after the scaffold so the dialog overlays the whole screen while a friend is
    // selected.
    detail.value?.let { friend ->
        FriendDetailDialog(friend = friend, onDismiss = { detail.value = null })
    }
}

/**
 * One clickable glass row per friend: avatar, name, elo with last-played date, and a presence line
 * whose text and colour both follow presence.state. Both `when` blocks are expressions over the
 * enum, so adding a PresenceState value means handling it in each block. Only the OFFLINE case
 * adds the time from presence.lastSeenAt, formatted by PresenceTracker.formatLastSeen.
 */
@Composable
private fun FriendRow(
    friend: FriendEntry,
    presence: Presence,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(shape)
            .border(1.dp, panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarCircle(friend.avatarBase64, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(friend.name, color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(R.string.friends_elo_and_date, friend.elo, formatDate(friend.lastPlayedMs)),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall,
            )
            val statusText = when (presence.state) {
                PresenceState.ONLINE -> "🟢 В сети"
                PresenceState.RECENT -> "🟡 Недавно был в сети"
                PresenceState.OFFLINE -> "⚪ Последняя активность: " +
                    PresenceTracker.formatLastSeen(presence.lastSeenAt)
            }
            val statusColor = when (presence.state) {
                PresenceState.ONLINE -> Color(0xFF7BE495)
                PresenceState.RECENT -> Color(0xFFFFD98F)
                PresenceState.OFFLINE -> Color.White.copy(alpha = 0.5f)
            }
            Text(statusText, color = statusColor, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Modal card for one friend. A 120 dp header shows the decoded background, or a plain panel fill,
 * under a dark overlay with the avatar centred on top. Below it are the name, elo and last-played
 * date. Tapping outside or pressing back calls onDismiss, which clears the caller's selection.
 */
@Composable
private fun FriendDetailDialog(
    friend: FriendEntry,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .clip(shape)
                .border(1.dp, panelBorder, shape),
        ) {
            // Фото/фон друга (или статичный блок).
            val bgBitmap = remember(friend.backgroundBase64) {
                // Decoded only when the Base64 string changes. A null string skips decoding, and a
                // null result from decodeChatImage also falls back to the panel fill.
                friend.backgroundBase64?.let { decodeChatImage(it) }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Children of a Box are stacked in order, so the image or fill comes first, then
                // the overlay, then the avatar on top.
                if (bgBitmap != null) {
                    androidx.compose.foundation.Image(
                        bitmap = bgBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                    )
                } else {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .background(panelFill),
                    )
                }
                // Затемняющий слой — чтобы аватар читался.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(Color.Black.copy(alpha = 0.35f)),
                )
                // Drawn after the overlay so it is not darkened.
                AvatarCircle(
                    friend.avatarBase64,
                    84.dp,
                    Modifier.align(Alignment.Center),
                )
            }
            Column(
                modifier = Modifier
                    .glass(shape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(friend.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text(
                    stringResource(R.string.friends_elo_value, friend.elo),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    stringResource(R.string.friends_last_played, formatDate(friend.lastPlayedMs)),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Values of zero or below are treated as no recorded game and give a dash. Any other value is
 * formatted as a short date in the default locale; for example, a timestamp from a recent game
 * shows as its short local date, while 0 shows "—".
 */
private fun formatDate(millis: Long): String {
    if (millis <= 0L) return "—"
    return DateFormat.getDateInstance(DateFormat.SHORT).format(Date(millis))
}
