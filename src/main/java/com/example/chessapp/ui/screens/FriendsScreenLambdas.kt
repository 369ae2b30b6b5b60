/*
 * Holds the friends screen's labels, including the battery-gate ones, as top-level composable
 * lambdas. Their RowScope receiver fits row-style slots such as button content.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

private val BATTERY_GATE_RECHECK_TEXT: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.battery_gate_recheck), color = Color.White)
}

private val MESH_JOIN_GAME_TEXT: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.mesh_join_game), color = Color.White)
}
/**
 * Only this label in the file sets titleMedium, so it shows larger than the recheck label.
 */
private val BATTERY_GATE_OPEN_TEXT: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.battery_gate_open), style = MaterialTheme.typography.titleMedium, color =
        Color.White)
}
