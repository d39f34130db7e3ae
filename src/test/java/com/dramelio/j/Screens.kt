package com.dramelio.j

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias JRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val JRule.state get() = ViewModelProvider(activity)[JViewModel::class.java]

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

fun ComposeTestRule.signIn(login: String, password: String) {
    onNodeWithText("Login").performTextReplacement(login)
    onNodeWithText("Password").performTextReplacement(password)
    click("Sign in")
}

fun ComposeTestRule.assertSignedInAs(name: String) {
    waitForText("Your workspace")
    onNodeWithText("Talk to J…").assertExists()
    onNodeWithText("Settings").performClick()
    onNodeWithText(name).assertExists()
}
