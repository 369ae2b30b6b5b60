/*
 * Holds fixed Compose content for the account screen as top-level lambda values. Because each is a
 * top-level val, one instance is created and passed on every recomposition instead of a new one.
 * Each lambda reads its text from string resources when it is composed, so the text follows the
 * current locale.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.chessapp.R

/**
 * The RowScope receiver means this fits a slot that lays out its children in a row, such as a
 * Material button's content.
 */
private val RESET_AVATAR_TEXT: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_reset_avatar), color = Color.White)
}
private val CHOOSE_LEVEL_TEXT: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_choose_level), color = Color.White) }
/**
 * Column content that shows a title, then a 6 dp gap, then a note drawn at 60% opacity so it reads
 * as secondary to the title.
 */
private val DRIVE_BACKUP_CONTENT: @Composable ColumnScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_drive_backup_title),
        style = MaterialTheme.typography.titleMedium,
        color = Color.White,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        text = stringResource(R.string.account_drive_backup_unavailable),
        style = MaterialTheme.typography.bodySmall,
        color = Color.White.copy(alpha = 0.6f),
    )
}
