// Stand-in for the ERP backend: the Sophia assistant and the AI chat-completions answer, both plain echoes that reason about nothing.
package erpstub

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import java.time.Instant

fun ErpStubServer.registerAssistantRoutes() {
    // A short reply built from the question and the asking employee's name; the chips are the
    // employee's permitted areas.
    api("POST", "assistant/process") { call ->
        val started = System.nanoTime()
        val state = call.state
        val body = call.body
        val question = body.str("raw_input")?.trim() ?: return@api failure(400, "raw_input is required")
        val employeeId = body.int("employee_id") ?: 1
        val employee = state.userById(employeeId) ?: return@api failure(404, "Employee $employeeId not found")
        val persona = body.str("persona") ?: "TEAMMATE"
        val screen = body.str("active_screen") ?: "HOME"
        val modality = body.str("modality") ?: "VOICE"
        val traceId = "trace-${state.nextId()}"
        val chips = state.permissionsOf(employee.roleId)
            .map { p -> p.removePrefix("mobile.").replaceFirstChar { it.uppercase() } }
            .take(4)
        val reply = if (question.isEmpty()) "${employee.firstName}, I did not catch a question."
        else "${employee.firstName}, you asked: \"$question\". I can only repeat it back for now."
        val totalMs = ((System.nanoTime() - started) / 1_000_000).toInt()
        success {
            putJsonObject("data") {
                put("trace_id", traceId)
                put("intent", "UNKNOWN")
                put("confidence", 1.0)
                put("spoken_reply", reply)
                put("persona", persona)
                putJsonArray("micro_thoughts") {
                    add("Heard ${question.split(Regex("\\s+")).count { it.isNotEmpty() }} words by $modality on $screen")
                }
                putJsonArray("interactive_chips") { chips.forEach { add(it) } }
                put("action_type", "NONE")
                putJsonObject("telemetry") {
                    put("trace_id", traceId)
                    put("latency_perception_ms", 0)
                    put("latency_reasoning_ms", 0)
                    put("latency_synthesis_ms", 0)
                    put("latency_total_ms", totalMs)
                }
            }
        }
    }

    // The OpenAI-style chat completion ApiClient.queryAI posts to, outside the /api/v1 prefixes:
    // it answers with a short reply built from the last user message.
    route("POST", "/api/chat/completions") { call ->
        val messages = call.body["messages"]?.jsonArray?.map { it.jsonObject }
            ?: return@route failure(400, "messages is required")
        // Only the last message with role "user" is read, and the reply just quotes it back; a
        // real chat-completions service generates an answer from the whole conversation.
        val question = messages.lastOrNull { it.str("role") == "user" }?.str("content")?.trim()
            ?: return@route failure(400, "No user message")
        val model = call.body.str("model") ?: "stand-in"
        // The answer carries no "usage" token counts, which OpenAI's chat completion object
        // includes.
        success {
            put("id", "chatcmpl-${call.state.nextId()}")
            put("object", "chat.completion")
            put("created", Instant.now().epochSecond)
            put("model", model)
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0)
                    putJsonObject("message") {
                        put("role", "assistant")
                        put("content", "You said: \"$question\". This is a stand-in answer.")
                    }
                    put("finish_reason", "stop")
                }
            }
        }
    }
}
