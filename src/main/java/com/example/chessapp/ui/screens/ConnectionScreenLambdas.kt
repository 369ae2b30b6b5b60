/*
 * Keeps the connection screen's fixed labels as top-level composable lambdas, with one instance
 * each, so they are not re-created on recomposition. Each one resolves its text from string
 * resources when it is composed.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * This one has no receiver, so it fits any plain composable slot, such as a text field label, and
 * it takes its style and color from the surrounding composition.
 */
private val LAN_MANUAL_LABEL: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.lan_manual_label),
    )
}
/**
 * Uses the same titleMedium style and white color as the join label below, so both read at equal
 * weight.
 */
private val CREATE_GAME_WAIT_TEXT: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.create_game_wait),
        style = MaterialTheme.typography.titleMedium,
        color = Color.White,
    )
}
private val JOIN_GAME_TEXT: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.join_game),
        style = MaterialTheme.typography.titleMedium,
        color = Color.White,
    )
}
private val REFRESH_TEXT: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.friends_refresh), color = Color.White)
}
private val GRANT_ACCESS_TEXT: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.grant_access), color = Color.White)
}
