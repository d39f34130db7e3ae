package com.dramelio.j.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.dramelio.j.JViewModel

private fun readLogin(state: MutableState<String>): String {
    return state.value
}

private fun writeLogin(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPassword(state: MutableState<String>): String {
    return state.value
}

private fun writePassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onLoginButtonClick(
    viewModel: JViewModel,
    login: MutableState<String>,
    password: MutableState<String>,
) {
    // Both fields are read at click time, so the latest typed text is sent.
    viewModel.passwordLogin(
        readLogin(login),
        readPassword(password),
    )
}

/**
 * The keyboard action submits exactly like the login button, so both paths send the same login and
 * password pair.
 */
private fun onLoginKeyboardAction(
    viewModel: JViewModel,
    login: MutableState<String>,
    password: MutableState<String>,
    keyboardActionScope: KeyboardActionScope,
) {
    viewModel.passwordLogin(
        readLogin(login),
        readPassword(password),
    )
}
