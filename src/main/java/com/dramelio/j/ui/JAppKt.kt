package com.dramelio.j.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.dramelio.j.JViewModel

internal val accent: Color = Color(0xFFA8A2FF)

private val outline: Color = Color(0xFF343548)

internal val secondaryText: Color = Color(0xFFB6B8C9)

@Composable
internal fun LoginScreen(
  state: JViewModel,
  onGoogle: () -> Unit,
  onFacebook: () -> Unit,
) {
  // Plain remember keeps the typed values across recomposition but not when the activity is
  // recreated, so both fields start empty again.
  var login: String by remember { mutableStateOf("") }
  var password: String by remember { mutableStateOf("") }
  Column(
    Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 26.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.Start,
  ) {
    Spacer(Modifier.height(40.dp))
    Box(Modifier.size(68.dp).background(accent, RoundedCornerShape(22.dp)), contentAlignment = Alignment.Center) {
      Text("J", color = Color(0xFF15122C), fontSize = 43.sp, fontWeight = FontWeight.Black)
    }
    Spacer(Modifier.height(22.dp))
    Text(
      text = "Your AI, everywhere.",
      fontSize = 31.sp,
      lineHeight = 38.sp,
      fontWeight = FontWeight.Bold,
    )
    Text(
      text = "One J account across Android, desktop, web and iPhone.",
      Modifier.padding(top = 8.dp, bottom = 26.dp),
      color = secondaryText,
      fontSize = 14.sp,
    )
    OutlinedTextField(
      value = login,
      onValueChange = { login = it },
      Modifier.fillMaxWidth(),
      singleLine = true,
      label = { Text("Login") },
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
      shape = RoundedCornerShape(14.dp),
    )
    Spacer(Modifier.height(12.dp))
    // The Done action submits the same login and password as the Sign in button, but none of the
    // button's enabled conditions are checked first.
    OutlinedTextField(
      value = password,
      onValueChange = { password = it },
      Modifier.fillMaxWidth(),
      singleLine = true,
      label = { Text("Password") },
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
      keyboardActions = KeyboardActions(onDone = {
        state.signIn(login, password)
      }),
      shape = RoundedCornerShape(14.dp),
    )
    Spacer(Modifier.height(16.dp))
    // Login must hold a non-space character, while any non-empty password is accepted, including
    // one of only spaces. Sign-in also stays off while the backend is unconfigured or a request is
    // busy.
    Button(
      onClick = { state.signIn(login, password) },
      Modifier.fillMaxWidth().height(52.dp),
      enabled = state.api.configured && login.isNotBlank() && password.isNotEmpty() && !state.busy,
      shape = RoundedCornerShape(14.dp),
    ) {
      Text("Sign in", fontWeight = FontWeight.SemiBold)
    }
    Text(
      text = "or continue with",
      Modifier.fillMaxWidth().padding(vertical = 16.dp),
      color = secondaryText,
      fontSize = 12.sp,
      textAlign = TextAlign.Center,
    )
    OutlinedButton(
      onClick = onGoogle,
      Modifier.fillMaxWidth().height(50.dp),
      // Blank string here: Google sign-in stays disabled.
      enabled = state.api.configured && !"".isBlank() && !state.busy,
      shape = RoundedCornerShape(14.dp),
      border = BorderStroke(1.dp, outline),
    ) { Text("Continue with Google") }
    Spacer(Modifier.height(10.dp))
    // Facebook needs only a configured backend and no busy request; the typed fields play no part.
    OutlinedButton(
      onClick = onFacebook,
      Modifier.fillMaxWidth().height(50.dp),
      enabled = state.api.configured && !state.busy,
      shape = RoundedCornerShape(14.dp),
      border = BorderStroke(1.dp, outline),
    ) { Text("Continue with Facebook") }
    Spacer(Modifier.height(20.dp))
    // Every sign-in button already needs api.configured, so this notice and the preview link are
    // the only working actions until it is set.
    if (!state.api.configured) {
      Text(
        text = "Development backend not connected yet. Real sign-in stays disabled until J's secure mobile endpoints are ready.",
        color = Color(0xFFFFD49E),
        fontSize = 12.sp,
        lineHeight = 18.sp,
      )
      TextButton(onClick = state::openPreview, Modifier.fillMaxWidth()) { Text("Open the visual preview") }
    }
    Spacer(Modifier.height(35.dp))
  }
}
