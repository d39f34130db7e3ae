package com.dramelio.j.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dramelio.j.JViewModel

private val outline = Color(0xFF343548)

// ---------------------------------------------------------------------------
// Chat

@Composable
private fun ChatScreen(state: JViewModel) {
    var draft by remember { mutableStateOf("") }
    val scroll = rememberLazyListState()
    // Keep the newest message in view whenever the message count changes.
    LaunchedEffect(state.messages.size) {
        // The guard skips scrolling on an empty list, where lastIndex is -1. The effect restarts
        // only when the count changes, so a message whose content grows in place is not
        // re-scrolled.
        if (state.messages.isNotEmpty()) scroll.animateScrollToItem(state.messages.lastIndex)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (state.preview) {
            Text(
                "OFFLINE PREVIEW — not connected to J's AI",
                color = Color(0xFFE3DEFF), fontSize = 11.sp, textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF322E49))
                    .padding(10.dp),
            )
        }

        // The weight lets the list take all height left over, keeping the input row pinned at the
        // bottom.
        LazyColumn(
            state = scroll,
            verticalArrangement = Arrangement.spacedBy(15.dp),
            contentPadding = PaddingValues(horizontal = 15.dp, vertical = 22.dp),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            if (state.messages.isEmpty()) {
                item { EmptyState() }
            }
            // The empty-state item is added only when there are no messages, so message indices
            // match lazy-list indices and the scroll target above lands on the last message.
            items(state.messages) { msg ->
                MessageBubble(msg, maxWidth = LocalConfiguration.current.screenWidthDp.dp * 0.86f)
            }
        }

        HorizontalDivider(color = outline)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            OutlinedTextField(
                value = draft,
                // Input longer than the limit is truncated.
                onValueChange = { draft = it.take(6000) },
                enabled = !state.busy && !state.preview,
                placeholder = { Text("Talk to J…") },
                maxLines = 4,
                shape = RoundedCornerShape(17.dp),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(10.dp))
            // While busy, Cancel replaces Send, so a second message cannot be sent mid-request.
            if (state.busy) {
                TextButton(onClick = { state.cancelChat() }) { Text("Cancel") }
            } else {
                Button(
                    onClick = {
                        state.send(draft)
                        draft = ""
                    },
                    enabled = draft.isNotBlank() && !state.preview,
                    shape = RoundedCornerShape(13.dp),
                    contentPadding = PaddingValues(horizontal = 15.dp),
                ) { Text("Send") }
            }
        }
    }
}

@Composable
private fun EmptyState() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth().padding(top = 44.dp),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(76.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(JBrush),
        ) { Mascot(size = 40.dp) }
        Spacer(Modifier.height(14.dp))
        Text(
            "Meet J",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFFF9FAFB),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Your personal super-agent for life. Ask anything — J,\njournal, gaming, thinking, or learning. Just talk like a\nfriend.",
            fontSize = 13.sp,
            color = DIM,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun MessageBubble(msg: ChatMessage, maxWidth: Dp) {
    // Only JMessage carries blocks and cost text. Any other message with the J role shows just the
    // header.
    when (msg.role) {
        ChatRole.You -> Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.End,
        ) {
            Text(msg.content, fontSize = 14.sp, color = Color.White, lineHeight = 21.sp)
        }

        ChatRole.Meta -> Text(
            msg.content,
            fontSize = 12.sp,
            color = Color(0xFF9CA3AF),
        )

        ChatRole.J -> Column(
            verticalArrangement = Arrangement.spacedBy(7.dp),
            modifier = Modifier.widthIn(max = maxWidth),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Mascot(size = 11.dp)
                Text(
                    "J",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFFBFDBFE),
                )
                (msg as? ChatMessage.JMessage)?.costText?.let {
                    Text(it, fontSize = 10.sp, color = Color(0xFF6B7280))
                }
            }
            (msg as? ChatMessage.JMessage)?.let { j ->
                j.blocks.forEach { block -> BlockView(block) }
            }
        }
    }
}
