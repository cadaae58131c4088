/*
 * Renders the assistant conversation as a full-screen Compose view that keeps no state of its own.
 * Every list, text and flag comes from the caller, and every tap goes back out through the
 * callbacks. Messages carry process-unique ids that serve as list keys, and the list jumps to the
 * newest message whenever the message count changes.
 */
package com.velbelix.veltario.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.background
import com.velbelix.veltario.shared.theme.onPrimaryContainer
import com.velbelix.veltario.shared.theme.onSurface
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.theme.primary
import com.velbelix.veltario.shared.theme.primaryContainer
import com.velbelix.veltario.shared.theme.surfaceContainerLow
import com.velbelix.veltario.shared.voice.AssistantTaskOption
import java.util.concurrent.atomic.AtomicInteger

/**
 * Every AssistantChatMessage built in this process draws from this one counter, so each default id
 * is new. copy() carries the id over, so a copied message keeps its list key.
 */
private val nextMessageId = AtomicInteger()

/** One line of the voice conversation; its id keys it in the list, since texts repeat. */
data class AssistantChatMessage(
    val isUser: Boolean,
    val text: String,
    val tasks: List<AssistantTaskOption> = emptyList(),
    val id: Int = nextMessageId.incrementAndGet(),
)

/**
 * The voice prompt: the conversation with each reply's tasks (tap one to pick it), what is being
 * heard, the status, the quick replies, and the mic and close buttons. The mic grows with the
 * audio level (0 to 10).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VoiceAssistantDialog(
    messages: List<AssistantChatMessage>,
    quickChips: List<String>,
    statusMessage: String,
    spokenTextPreview: String,
    isListening: Boolean,
    isSpeaking: Boolean,
    audioLevel: Float,
    onClose: () -> Unit,
    onMicClick: () -> Unit,
    onChipClick: (String) -> Unit,
    onTaskClick: (AssistantTaskOption) -> Unit,
) {
    val listState = rememberLazyListState()
    // Keyed on the count, this reruns only when messages are added or removed, not when a
    // message's text changes. The guard skips an empty list, which has no last index. With 5
    // messages it scrolls to index 4.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
    Surface(modifier = Modifier.fillMaxSize(), color = background) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("VeltaRio Assistant", style = appTypography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
            }
            LazyColumn(state = listState, modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are addressed by position but keyed by message id, so two identical
                // replies such as "yes" stay distinct items.
                items(
                    messages.size,
                    key = ItemKeyLookup({ (it as AssistantChatMessage).id }, messages),
                    contentType = ItemContentTypeLookup(NullContentType, messages)
                ) { i ->
                    val message = messages[i]
                    // User lines use the primary container colours, and assistant lines use the
                    // low surface colour.
                    Surface(shape = RoundedCornerShape(12.dp), color = if (message.isUser) primaryContainer else surfaceContainerLow, modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(message.text, color = if (message.isUser) onPrimaryContainer else onSurface)
                            // Each offered task gets its own button, labelled with its index and
                            // title, for example "Task 2: Design review"; tapping it hands that
                            // option to onTaskClick.
                            message.tasks.forEach { task ->
                                TextButton(onClick = TaskClickInvoker(onTaskClick, task)) { Text("Task ${task.index}: ${task.title}") }
                            }
                        }
                    }
                }
            }
            // The live transcript appears only while it holds non-blank text, but the status line
            // is always laid out, even when it is empty.
            if (spokenTextPreview.isNotBlank()) Text(spokenTextPreview, color = onSurfaceVariant)
            Text(statusMessage, style = appTypography.bodySmall, color = onSurfaceVariant)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip passes its own label back, so the caller receives exactly the string
                // it supplied.
                quickChips.forEach { chip -> SuggestionChip(onClick = { onChipClick(chip) }, label = { Text(chip) }) }
            }
            // The button grows by 2 dp per audio level unit from a base of 48 dp: level 0 gives 48
            // dp, 5 gives 58 dp and 10 gives 68 dp. The level is used as given, with no clamping
            // here.
            IconButton(onClick = onMicClick, modifier = Modifier.align(Alignment.CenterHorizontally).size((48 + audioLevel * 2).dp)) {
                // A speaker icon shows while the assistant talks and the mic icon otherwise; only
                // the tint marks listening.
                Icon(
                    if (isSpeaking) Icons.AutoMirrored.Filled.VolumeUp else Icons.Filled.Mic,
                    contentDescription = "Microphone",
                    tint = if (isListening) primary else onSurfaceVariant
                )
            }
        }
    }
}
