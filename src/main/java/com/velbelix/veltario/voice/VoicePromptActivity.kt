/*
 * Runs a spoken conversation inside a Compose dialog. After the microphone permission is granted,
 * it either sends an intent-supplied query or plays a greeting through the conversation engine.
 * Each reply is shown and spoken. When speaking ends, reported by the engine's callback or by a
 * duration-based watchdog, the reply's flags decide whether the activity closes, reopens the mic
 * or waits for a tap. Recognizer results feed back into the same input path, and recoverable
 * errors or empty results trigger delayed restarts. Those restarts are gated by shouldAutoListen
 * and capped by silenceRetryCount.
 */
package com.velbelix.veltario.voice

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.velbelix.veltario.shared.voice.AssistantReply
import com.velbelix.veltario.shared.voice.VeltaRioAssistantConversationEngine
import com.velbelix.veltario.shared.voice.VoiceAssistantEngine
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VoicePromptActivity : ComponentActivity() {

    /**
     * Every coroutine here runs on the main dispatcher, so delayed restarts, the watchdog and
     * reply handling update Compose state on the UI thread. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Null until the first startListening call. Each startListening destroys the previous instance
     * before creating a fresh one, so at most one recognizer is held at a time.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    // --- UI state for the visualizer ---
    private val isListeningState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * These state holders are read inside setContent, so each write recomposes the dialog.
     */
    private val isSpeakingState: MutableState<Boolean> = mutableStateOf(false)
    private val statusMessageState: MutableState<String> = mutableStateOf("Initializing assistant...")
    private val spokenTextPreviewState: MutableState<String> = mutableStateOf("")
    /**
     * Holds the recognizer's RMS level, clamped to 0..10 in onRmsChanged, and drives the
     * visualizer.
     */
    private val audioRmsState: MutableFloatState = mutableFloatStateOf(0f)

    /**
     * The transcript only grows: user and assistant messages are appended, and nothing in this
     * class removes them.
     */
    private val messages = mutableStateListOf<AssistantChatMessage>()
    /**
     * Each displayed reply replaces the whole chip list with its own chips.
     */
    private val quickChipsState = mutableStateListOf<String>()

    // Loop logic controls
    private var shouldAutoListen = false
    /**
     * Counts consecutive recoverable errors or empty results. It is reset when speech begins, on
     * input, on a mic tap and on a reply that keeps listening.
     */
    private var silenceRetryCount = 0
    /**
     * The counter runs from 0 to 4 across retries. At 5, the next failure stops the loop and asks
     * for a tap, so there are at most five automatic restarts in a row.
     */
    private val maxSilenceRetries = 5

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. If permission is denied, the dialog stays open showing the
     * message and never listens.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            initiateAssistantConversation()
        } else {
            statusMessageState.value = "Microphone permission required"
        }
    }

    /**
     * Turns the screen on and shows over the lock screen, installs the dialog, then starts the
     * conversation directly or after the permission prompt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Wake screen and bypass lock screen if assistant is opened
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and above offers activity methods for this; older versions need the
            // equivalent window flags.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            )
        }

        // Setup Compose UI
        setContent {
            VoiceAssistantDialog(
                messages = messages,
                quickChips = quickChipsState,
                statusMessage = statusMessageState.value,
                spokenTextPreview = spokenTextPreviewState.value,
                isListening = isListeningState.value,
                isSpeaking = isSpeakingState.value,
                audioLevel = audioRmsState.floatValue,
                onClose = {
                    shouldAutoListen = false
                    stopListening()
                    VoiceAssistantEngine.stopSpeaking()
                    finish()
                },
                onMicClick = {
                    if (isListeningState.value) {
                        // shouldAutoListen is cleared before stopping, so a late error or empty
                        // result does not schedule a restart.
                        shouldAutoListen = false
                        stopListening()
                        statusMessageState.value = "Paused. Tap mic to speak."
                    } else {
                        // A manual tap gives the listening loop a fresh retry budget.
                        silenceRetryCount = 0
                        shouldAutoListen = true
                        startListening()
                    }
                },
                onChipClick = { chipText ->
                    handleUserSpeechInput(chipText)
                },
                onTaskClick = { task ->
                    handleUserSpeechInput("Task ${task.index}")
                }
            )
        }

        // Check permission and start
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // When permission is already granted, the conversation starts here; otherwise the
            // launcher callback starts it.
            initiateAssistantConversation()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * Initiates the assistant conversation flow. Handles a query passed via the intent
     * or starts with the initial greeting.
     */
    private fun initiateAssistantConversation() {
        // Auto-listen is enabled up front. Both branches end in displayAndSpeakReply, and the
        // reply then decides whether listening resumes.
        silenceRetryCount = 0
        shouldAutoListen = true

        // A missing or whitespace-only extra becomes an empty string, which falls through to the
        // greeting.
        val initialQuery = intent.getStringExtra("initial_query")?.trim().orEmpty()

        if (initialQuery.isNotBlank()) {
            // Pass the vocal query/command to conversation engine directly
            handleUserSpeechInput(initialQuery)
        } else {
            // Play the initial greeting
            val greeting = VeltaRioAssistantConversationEngine.startInitialGreeting()
            displayAndSpeakReply(greeting)
        }
    }

    /**
     * Updates chat elements and speaks out the reply text,
     * with a watchdog in case the speech-finished callback never arrives.
     */
    internal fun displayAndSpeakReply(reply: AssistantReply) {
        // Chat and chips are updated before speaking, so the text is visible while it is read out.
        messages.add(AssistantChatMessage(isUser = false, text = reply.displayMessage, tasks = reply.tasks))
        quickChipsState.clear()
        quickChipsState.addAll(reply.quickChips)

        stopListening() // Stop mic while AI is talking
        isSpeakingState.value = true
        statusMessageState.value = "Assistant speaking..."

        // The callback and the watchdog may both call onSpeechFinished; this flag lets only the
        // first one act.
        var hasCompleted = false
        // The checks run in order: finishing takes precedence over keeping the mic open, and any
        // other reply leaves the assistant idle until a tap.
        val onSpeechFinished = {
            if (!hasCompleted) {
                hasCompleted = true
                scope.launch {
                    isSpeakingState.value = false
                    if (reply.shouldFinishConversation) {
                        shouldAutoListen = false
                        statusMessageState.value = "Done"
                        // Keeps "Done" visible for 1.5 s before the activity closes.
                        delay(1500)
                        finish()
                    } else if (reply.shouldKeepListening) {
                        silenceRetryCount = 0
                        shouldAutoListen = true
                        statusMessageState.value = "Listening to you..."
                        startListening()
                    } else {
                        shouldAutoListen = false
                        statusMessageState.value = "Ready"
                    }
                }
            }
        }

        // Estimate duration and set watchdog timeout
        val words = reply.textToSpeak.split("\\s+".toRegex()).size
        // Estimates speech length at 450 ms per word, at least 2.5 s. For example, 3 words gives
        // 1350 ms, raised to 2500; 10 words gives 4500 ms; 30 words gives 13500 ms, so a long reply
        // is not cut off by the watchdog opening the mic.
        val estimatedDurationMs = (words * 450L).coerceAtLeast(2500L)

        // The watchdog fires 600 ms after the estimate. For example, 10 words gives 4500 + 600 =
        // 5100 ms. It acts only if speech has not already been reported finished.
        scope.launch {
            delay(estimatedDurationMs + 600L)
            if (!hasCompleted && isSpeakingState.value) {
                onSpeechFinished()
            }
        }

        // A normal completion goes through the same guarded callback as the watchdog.
        VoiceAssistantEngine.speak(reply.textToSpeak) {
            onSpeechFinished()
        }
    }

    /**
     * Routes speech input / tapped chip strings to the conversation flow engine.
     */
    private fun handleUserSpeechInput(spokenText: String) {
        // Blank input, such as an empty recognition, is ignored without touching state.
        if (spokenText.isBlank()) return

        // Listening pauses while the engine works; the resulting reply's flags decide whether it
        // resumes.
        shouldAutoListen = false
        silenceRetryCount = 0
        stopListening()
        spokenTextPreviewState.value = ""
        messages.add(AssistantChatMessage(isUser = true, text = spokenText))
        statusMessageState.value = "Thinking..."

        scope.launch {
            try {
                val reply = VeltaRioAssistantConversationEngine.processUserInput(spokenText)
                // Stats are refreshed after a successful processing step and before the reply is
                // spoken.
                VeltaRioRemoteVoiceService.refreshStats(this@VoicePromptActivity)
                displayAndSpeakReply(reply)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // The error reply sets shouldFinishConversation, so the activity speaks the error
                // and then closes.
                val errorReply = AssistantReply(
                    displayMessage = "Sorry, something went wrong.",
                    textToSpeak = "Error: ${e.message}",
                    stage = VeltaRioAssistantConversationEngine.startConversation().stage,
                    shouldFinishConversation = true
                )
                displayAndSpeakReply(errorReply)
            }
        }
    }

    /**
     * Re-initializes and operates speech recognition after completely clearing residual recognizers.
     */
    internal fun startListening() {
        // On an unavailable recognizer, only the status changes; shouldAutoListen is left as it
        // was.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            statusMessageState.value = "Speech recognition unavailable"
            return
        }

        try {
            // Destroy failures are ignored so that a new recognizer is still created.
            speechRecognizer?.destroy()
            speechRecognizer = null
        } catch (e: Throwable) {
            // ignore
        }

        try {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
                setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {
                        isListeningState.value = true
                        statusMessageState.value = "Listening..."
                        spokenTextPreviewState.value = ""
                    }

                    override fun onBeginningOfSpeech() {
                        // Hearing speech resets the counter, so only consecutive silent attempts
                        // use up the retry budget.
                        silenceRetryCount = 0
                        statusMessageState.value = "Hearing you..."
                    }

                    override fun onRmsChanged(rmsdB: Float) {
                        // Out-of-range levels are clamped, e.g. -2 becomes 0 and 12 becomes 10.
                        audioRmsState.floatValue = rmsdB.coerceIn(0f, 10f)
                    }

                    override fun onBufferReceived(buffer: ByteArray?) {}

                    override fun onEndOfSpeech() {
                        isListeningState.value = false
                        statusMessageState.value = "Processing voice..."
                    }

                    override fun onError(error: Int) {
                        isListeningState.value = false
                        // No retry happens after a user pause or while the assistant is speaking.
                        if (!shouldAutoListen || isSpeakingState.value) {
                            return
                        }

                        // Only these four codes are retried; any other error ends the loop
                        // immediately.
                        val isRecoverable = error == SpeechRecognizer.ERROR_NO_MATCH ||
                                error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                                error == SpeechRecognizer.ERROR_CLIENT ||
                                error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY

                        if (isRecoverable && silenceRetryCount < maxSilenceRetries) {
                            silenceRetryCount++
                            statusMessageState.value = if (silenceRetryCount >= 3) {
                                "I'm still listening..."
                            } else {
                                "Listening..."
                            }

                            // The restart is rechecked after 350 ms, because a tap, input or reply
                            // may have changed the flags in the meantime.
                            scope.launch {
                                delay(350)
                                if (shouldAutoListen && !isSpeakingState.value) {
                                    startListening()
                                }
                            }
                        } else {
                            shouldAutoListen = false
                            statusMessageState.value = "Tap mic to continue speaking"
                        }
                    }

                    override fun onResults(results: Bundle?) {
                        isListeningState.value = false
                        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        // Only the first of up to three alternatives is used, trimmed; no results
                        // gives an empty string.
                        val topMatch = matches?.firstOrNull()?.trim().orEmpty()

                        if (topMatch.isNotBlank()) {
                            silenceRetryCount = 0
                            handleUserSpeechInput(topMatch)
                        } else if (shouldAutoListen && !isSpeakingState.value && silenceRetryCount < maxSilenceRetries) {
                            silenceRetryCount++
                            scope.launch {
                                delay(350)
                                if (shouldAutoListen && !isSpeakingState.value) {
                                    startListening()
                                }
                            }
                        } else {
                            // This branch leaves shouldAutoListen unchanged and only asks for a
                            // tap.
                            statusMessageState.value = "Tap mic to speak"
                        }
                    }

                    override fun onPartialResults(partialResults: Bundle?) {
                        val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        val partial = matches?.firstOrNull().orEmpty()
                        // Blank partials are skipped, so the preview keeps the last non-blank
                        // text.
                        if (partial.isNotBlank()) {
                            spokenTextPreviewState.value = partial
                        }
                    }
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
            }

            val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Recognition uses the device's default locale as a language tag.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Up to three alternatives are requested; onResults reads only the first.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
            }

            speechRecognizer?.startListening(recognizerIntent)
        } catch (e: Throwable) {
            // On failure, the error is printed and a tap is requested; shouldAutoListen is not
            // changed.
            e.printStackTrace()
            statusMessageState.value = "Microphone error. Tap mic."
        }
    }

    /**
     * Stops and cancels the current session but keeps the recognizer object; startListening
     * destroys and replaces it.
     */
    private fun stopListening() {
        try {
            // The listening flag is cleared first, so the UI updates even if the recognizer calls
            // throw.
            isListeningState.value = false
            speechRecognizer?.stopListening()
            speechRecognizer?.cancel()
        } catch (e: Throwable) {
            // Ignore
        }
    }

    /**
     * Cancels pending work, stops speech and releases the recognizer.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope drops a reply still being processed and any pending restart.
        scope.cancel()
        // Clearing the flag blocks any restart a recognizer callback might still attempt.
        shouldAutoListen = false
        VoiceAssistantEngine.stopSpeaking()
        try {
            speechRecognizer?.destroy()
        } catch (e: Throwable) {
            // Ignore
        }
        speechRecognizer = null
    }
}
