package com.dramelio.j.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramelio.j.JViewModel

private val panel = Color(0xFF1D1E2B)
private val secondaryText = Color(0xFFB6B8C9)

/**
 * A static card with no click handling.
 */
@Composable private fun EmptyPanel(title:String, detail:String) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = panel) {
        Column(Modifier.padding(20.dp)) { Text(title, fontWeight = FontWeight.Medium); Text(detail, color=secondaryText, fontSize=12.sp, modifier=Modifier.padding(top=5.dp)) }
    }
}

@Composable private fun SettingsScreen(state: JViewModel) {
    // Padding comes after verticalScroll, so it sits inside the scrolling content and scrolls with
    // it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp)) {
        Text("Your J", fontSize=26.sp, fontWeight=FontWeight.Bold); Spacer(Modifier.height(12.dp))
        // In preview the fixed label replaces displayName, so the account name never shows there.
        EmptyPanel(if (state.preview) "Offline interface preview" else state.displayName, "Your identity and conversations will sync across authorized J devices.")
        Spacer(Modifier.height(20.dp)); Text("Platform", fontWeight=FontWeight.SemiBold)
        Text("Native Android app • Google Credential Manager • Android Keystore", color=secondaryText, fontSize=12.sp, modifier=Modifier.padding(vertical=9.dp))
        // Text and color both follow api.configured, so the status line reads green when
        // configured and amber when pending.
        Text(if (state.api.configured) "Backend configured" else "Backend integration pending", color=Color(if (state.api.configured) 0xFF9AD8BB else 0xFFFFD49E), fontSize=12.sp)
        Spacer(Modifier.height(16.dp)); Text("Account security", fontWeight=FontWeight.SemiBold)
        Text("Google, Facebook, email and username login will share one J account only after server verification and explicit linking.", color=secondaryText, fontSize=12.sp, lineHeight=18.sp, modifier=Modifier.padding(vertical=8.dp))
        // The same logout action ends both a preview and a real session, so only the button label
        // differs between the two.
        Spacer(Modifier.height(25.dp)); OutlinedButton(onClick=state::logout, modifier=Modifier.fillMaxWidth()) { Text(if (state.preview) "Exit preview" else "Sign out") }
    }
}
