package com.example.chessapp.audio

import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class RadioState { OFF, CONNECTING, PLAYING, ERROR }

object SoundManager {
    /** The radio stream that music plays. */
    const val RADIO_URL = "https://radio.example/chess-lounge"

    private val mutableRadioState = MutableStateFlow(RadioState.OFF)
    val radioState: StateFlow<RadioState> = mutableRadioState
    private var player: MediaPlayer? = null

    /** On streams the radio; off stops it. */
    var musicEnabled = false
        set(value) {
            field = value
            if (value) startRadio() else stopRadio()
        }

    /** Read by the sound effects: they play only while it is on. */
    var sfxEnabled = true

    private fun startRadio() {
        stopRadio()
        mutableRadioState.value = RadioState.CONNECTING
        player = MediaPlayer().apply {
            setOnPreparedListener {
                it.start()
                mutableRadioState.value = RadioState.PLAYING
            }
            setOnErrorListener { _, _, _ ->
                mutableRadioState.value = RadioState.ERROR
                true
            }
            try {
                setDataSource(RADIO_URL)
                prepareAsync()
            } catch (e: Exception) {
                mutableRadioState.value = RadioState.ERROR
            }
        }
    }

    private fun stopRadio() {
        player?.release()
        player = null
        mutableRadioState.value = RadioState.OFF
    }
}
