package com.velbelix.veltario.shared.voice

/** A task the assistant offers, numbered from 1 as spoken ("Task 1"). */
data class AssistantTaskOption(
    val index: Int,
    val taskId: String,
    val title: String,
    val projectName: String,
    val projectId: Int,
    val allocatedHours: Double = 0.0,
    val currentLogged: Double = 0.0,
)
