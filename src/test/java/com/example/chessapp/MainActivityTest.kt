package com.example.chessapp

import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** The start and the Friends screen's bottom bar; the README's start command runs this test, which prints the first screen. */
    @Test
    fun startsOnFriendsAndNavigates() {
        exemptFromBatteryOptimisation()
        val scenario = launch()
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        rule.onNodeWithText("Nearby players").assertExists()
        rule.onNode(hasText("Friends") and isSelectable()).assertIsSelected()

        rule.tab("About")
        rule.onNodeWithText("Network permissions", substring = true).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.example.chessapp"), intent.data)
        rule.onNodeWithText("‹ Back").performClick()
        rule.onNodeWithText("Nearby players").assertExists()
        rule.onNode(hasText("Friends") and isSelectable()).assertIsSelected()

        rule.tab("About")
        rule.onNodeWithText("Version 1.0.0").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Nearby players").assertExists()
        rule.tab("Home")
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
