package com.velbelix.veltario.voice

import com.velbelix.veltario.shared.voice.AssistantTaskOption

// Passes the captured task to the click callback.
internal class TaskClickInvoker(
    private val onTaskClick: (AssistantTaskOption) -> Unit,
    private val task: AssistantTaskOption,
) : () -> Unit {
    /**
     * Each call reports the same task, the one captured when this invoker was built.
     */
    override fun invoke() {
        onTaskClick(task)
    }
}
