/*
 * Runs a small state machine over SophiaEngineState (IDLE, LISTENING, THINKING, SPEAKING), fed by
 * a text field, a speech recognizer and ApiClient.processSophiaAssistant. Typed text and tapped
 * chips go straight to ask. In voice mode, listen starts recognition and hands its final result to
 * ask with modality "VOICE". ask stores the reply, then speaks spoken_reply through
 * VoiceAssistantEngine and returns to IDLE when speaking ends or when there is nothing to speak. A
 * DisposableEffect stops recognition and speech when the sheet leaves composition.
 */
package com.velbelix.veltario.shared.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.SophiaData
import com.velbelix.veltario.shared.speech.SpeechToTextService
import com.velbelix.veltario.shared.theme.onErrorContainer
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.voice.VoiceAssistantEngine
import kotlinx.coroutines.launch

/**
 * Sophia's sheet: pick a persona, ask by keyboard or voice, read and hear the reply, tap one of
 * its chips to ask that next. [activeScreen] tells the assistant where the user is.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SophiaAmbientSheet(activeScreen: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Remembered, so the instance that startListening uses is the same one stopped in onDispose.
    val speech = remember { SpeechToTextService() }
    // Defaults to TEAMMATE. Its key goes with each question, so switching persona affects only the
    // next request.
    var persona by remember { mutableStateOf(SophiaPersona.TEAMMATE) }
    var engineState by remember { mutableStateOf(SophiaEngineState.IDLE) }
    var voiceMode by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    // Holds partial recognition text shown after "Listening...". It is cleared at the start of
    // each listen.
    var heard by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf<SophiaData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Blank questions are dropped with no state change. Otherwise the question is trimmed, state
    // moves to THINKING, and the old error clears. The previous reply stays on screen until a
    // successful answer replaces it.
    fun ask(question: String, modality: String) {
        if (question.isBlank()) return
        engineState = SophiaEngineState.THINKING
        error = null
        scope.launch {
            val res = ApiClient.processSophiaAssistant(question.trim(), persona.key, activeScreen, modality)
            val data = res.data
            // A false success or null data counts as failure. The server error, or the fallback
            // text, is shown, state returns to IDLE, and the earlier reply remains.
            if (!res.success || data == null) {
                error = res.error ?: "Sophia could not answer."
                engineState = SophiaEngineState.IDLE
                return@launch
            }
            reply = data
            val spoken = data.spoken_reply
            // With nothing to speak, state goes straight to IDLE. Otherwise it stays SPEAKING
            // until speak's completion callback sets IDLE.
            if (spoken.isNullOrBlank()) {
                engineState = SophiaEngineState.IDLE
            } else {
                engineState = SophiaEngineState.SPEAKING
                VoiceAssistantEngine.speak(spoken) { engineState = SophiaEngineState.IDLE }
            }
        }
    }

    // Cuts off any reply still being spoken before recognition starts. A final result moves on to
    // THINKING through ask, and an error shows its text and returns to IDLE.
    fun listen() {
        VoiceAssistantEngine.stopSpeaking()
        heard = ""
        error = null
        engineState = SophiaEngineState.LISTENING
        speech.startListening(
            onPartialResult = { heard = it },
            onResult = { ask(it, "VOICE") },
            onError = { error = it; engineState = SophiaEngineState.IDLE },
        )
    }

    // Keyed on Unit, so the cleanup runs only when the sheet leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            speech.stopListening()
            VoiceAssistantEngine.stopSpeaking()
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, dragHandle = SophiaSheetSlots.dragHandle) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(persona.icon, contentDescription = null, tint = persona.accentColor)
                Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                    Text("Sophia \u00b7 ${persona.title}", fontWeight = FontWeight.Bold)
                    Text(persona.tagline, style = appTypography.bodySmall, color = onSurfaceVariant)
                }
                IconButton(onClick = onDismiss, content = SophiaSheetSlots.closeIcon)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SophiaPersona.entries.forEach { p ->
                    FilterChip(selected = p == persona, onClick = { persona = p }, label = { Text(p.title) })
                }
            }
            // The status line is grey in IDLE and uses the persona accent colour in every other
            // state.
            Text(
                when (engineState) {
                    SophiaEngineState.IDLE -> if (voiceMode) "Tap the mic and speak" else "Type your question"
                    SophiaEngineState.LISTENING -> "Listening... $heard"
                    SophiaEngineState.THINKING -> "Thinking..."
                    SophiaEngineState.SPEAKING -> "Speaking..."
                },
                color = if (engineState == SophiaEngineState.IDLE) onSurfaceVariant else persona.accentColor,
                style = appTypography.labelMedium,
            )
            reply?.let { data ->
                data.spoken_reply?.let { Text(it, style = appTypography.bodyLarge) }
                // A reply whose action_type is "LOG_TIMESHEET" adds the logged label under the
                // spoken text.
                if (data.action_type == "LOG_TIMESHEET") SophiaSheetSlots.timesheetLoggedLabel()
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip re-asks its own text as a TEXT question.
                    data.interactive_chips.forEach { chip ->
                        SuggestionChip(onClick = { ask(chip, "TEXT") }, label = { Text(chip) })
                    }
                }
            }
            error?.let { Text(it, color = onErrorContainer, style = appTypography.bodySmall) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Toggling only swaps the input controls. It does not stop a recognition already
                // in progress.
                IconButton(
                    onClick = { voiceMode = !voiceMode },
                    content = if (voiceMode) SophiaSheetSlots.keyboardIcon else SophiaSheetSlots.voiceIcon,
                )
                if (voiceMode) {
                    // Disabled while LISTENING or THINKING but enabled while SPEAKING. Pressing it
                    // then stops the speech through listen.
                    Button(
                        onClick = ::listen,
                        enabled = engineState != SophiaEngineState.LISTENING && engineState != SophiaEngineState.THINKING,
                        modifier = Modifier.weight(1f),
                    ) { Text("Speak") }
                } else {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        placeholder = SophiaSheetSlots.inputPlaceholder,
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // ask receives the input value before the field is cleared, so clearing does
                    // not affect the question sent. The button is enabled only with non-blank
                    // input and outside THINKING.
                    IconButton(
                        onClick = { ask(input, "TEXT"); input = "" },
                        enabled = input.isNotBlank() && engineState != SophiaEngineState.THINKING,
                        colors = IconButtonDefaults.iconButtonColors(containerColor = persona.accentColor, disabledContainerColor = onSurfaceVariant),
                        content = SophiaSheetSlots.sendIcon,
                    )
                }
            }
        }
    }
}
