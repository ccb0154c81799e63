/*
 * Extends Flutter's StandardMessageCodec so TaskStatusReport and ApprovalResult can cross a
 * platform channel as a one-byte type tag followed by a list of their fields. writeValue emits the
 * tag and then the list, and readValueOfType matches the tag and rebuilds the object from that
 * list by position. Any other value or tag falls through to the standard codec, so both sides must
 * keep tag numbers and field order in step.
 */
package app.codec

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class AgentMessageCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            // The tag 129.toByte() is -127, the same byte that stream.write(129) emits. Fields are
            // read by position in the order writeValue lists them.
            129.toByte() -> {
                (readValue(buffer) as? List<*>)?.let { values ->
                    TaskStatusReport(
                        status = values[0] as Boolean,
                        ok = values[1] as Boolean,
                        details = values[2] as Map<String, String>,
                    )
                }
            }
            // Tag 130 holds a one-element list carrying only the approved flag; a payload that is
            // not a list decodes to null.
            130.toByte() -> {
                (readValue(buffer) as? List<*>)?.let { values ->
                    ApprovalResult(approved = values[0] as Boolean)
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is TaskStatusReport -> {
                stream.write(129)
                // The recursive call sends the field list to the base codec, which also encodes
                // the nested details map.
                writeValue(
                    stream,
                    listOf(value.status, value.ok, value.details),
                )
            }
            is ApprovalResult -> {
                stream.write(130)
                writeValue(stream, listOf(value.approved))
            }
            else -> super.writeValue(stream, value)
        }
    }
}
