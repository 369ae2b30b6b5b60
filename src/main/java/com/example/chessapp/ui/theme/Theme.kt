package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The app's dark backdrop; the screens draw white text on it and on the panels. */
val backdrop = Color(0xFF14211A)
val chessGreen = Color(0xFF3E9B5F)
val panelFill = Color(0xFF243A2D)
val panelBorder = Color.White.copy(alpha = 0.25f)
val uiCornerRadius = 16.dp

/** A dark, rounded panel that light text stands on. */
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(panelFill, shape)
