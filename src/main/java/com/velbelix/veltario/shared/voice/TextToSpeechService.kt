/*
 * Wraps one TextToSpeech engine per instance. speak gives each call a unique utterance id and
 * stores its callback under that id, and the listener removes and runs the callback when that
 * utterance finishes or fails. Texts the engine rejects before it reports successful
 * initialization are queued and replayed in order once it does.
 */
package com.velbelix.veltario.shared.voice

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.velbelix.veltario.shared.androidApplicationContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Speaks through the device's TextToSpeech. Text given before the engine is ready is kept and
 * spoken once it is; onComplete runs when the text is done or fails.
 */
class TextToSpeechService {
    private val completions = ConcurrentHashMap<String, () -> Unit>()
    private val pending = mutableListOf<Pair<String, String>>()
    private val nextId = AtomicInteger()

    private val engine: TextToSpeech? = androidApplicationContext?.let { context ->
        TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) synchronized(pending) {
                pending.forEach { (text, id) -> say(text, id) }
                pending.clear()
            }
        }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {}
                override fun onDone(utteranceId: String) { completions.remove(utteranceId)?.invoke() }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String) { completions.remove(utteranceId)?.invoke() }
            })
        }
    }

    fun speak(text: String, onComplete: (() -> Unit)?) {
        // Without a context there is no engine, so the callback runs at once and a caller waiting
        // on it is not left hanging.
        if (engine == null) return run { onComplete?.invoke() }
        val id = "veltario-${nextId.incrementAndGet()}"
        if (onComplete != null) completions[id] = onComplete
        // Speaking and queuing take the same lock as the init replay, so a text cannot be queued
        // after the replay has already emptied the list. Because QUEUE_FLUSH is used, each new
        // text cuts off the one before it.
        synchronized(pending) { if (say(text, id) != TextToSpeech.SUCCESS) pending += text to id }
    }

    fun stop() {
        engine?.stop()
    }

    private fun say(text: String, id: String): Int = engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) ?: TextToSpeech.ERROR
}
