package com.velbelix.veltario.shared.voice

import com.velbelix.veltario.MainTab
import kotlinx.coroutines.flow.MutableStateFlow

/** What voice actions ask of the main screen: the tab to show and its message. */
object VoiceNavigationState {
    /** Set when the app was opened by a voice intent or a veltario:// link. */
    @Volatile var voiceLaunchRequested: Boolean = false

    /** True while a voice action is being carried out. */
    val isProcessingVoice = MutableStateFlow(false)

    /** The tab and message waiting for MainAppScreen, which clears it once shown. */
    val pendingNavigation = MutableStateFlow<Pair<MainTab, String?>?>(null)

    fun setProcessingVoice(processing: Boolean) {
        isProcessingVoice.value = processing
    }

    fun navigateTo(tab: MainTab, message: String? = null) {
        pendingNavigation.value = tab to message
    }
}
