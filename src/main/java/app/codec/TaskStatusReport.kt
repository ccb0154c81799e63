package app.codec

/** A task's state as AgentMessageCodec carries it (tag 0x81, fields as a list in this order). */
data class TaskStatusReport(val status: Boolean, val ok: Boolean, val details: Map<String, String>)
