package com.example.chessapp.settings

import android.content.Context

/** Created by the Settings screen, which calls nothing of it yet. */
class SyncSettings(@Suppress("UNUSED_PARAMETER") context: Context)
