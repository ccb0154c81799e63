package app.codec

/** The answer to an approval request as AgentMessageCodec carries it (tag 0x82). */
data class ApprovalResult(val approved: Boolean)
