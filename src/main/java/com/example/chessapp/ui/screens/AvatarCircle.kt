package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.chessGreen

/** The decoded picture clipped to a circle, or a plain green circle when there is none. */
@Composable
fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {
    val bitmap = remember(base64) { base64?.let { decodeChatImage(it) } }
    val circle = modifier.size(size).clip(CircleShape)
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), null, circle, contentScale = ContentScale.Crop)
    } else {
        Box(circle.background(chessGreen))
    }
}
