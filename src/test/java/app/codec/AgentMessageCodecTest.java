/*
 * Checks the exact bytes produced for the two message types and that decoding those bytes gives
 * back an equal object. A last case shows that a malformed input decodes to null.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentMessageCodecTest {
    private final AgentMessageCodec codec = new AgentMessageCodec();

    private byte[] encode(Object value) {
        ByteBuffer buffer = codec.encodeMessage(value);
        // rewind moves the position back to zero, so remaining() covers everything up to the limit
        // that encodeMessage left.
        buffer.rewind();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    private Object decode(byte[] bytes) {
        // put leaves the position at the end of the copied bytes; rewind resets it to zero for the
        // decoder.
        return codec.decodeMessage(ByteBuffer.allocateDirect(bytes.length).put(bytes).rewind());
    }

    @Test
    public void bothTypesRoundTripWithTagAndFieldList() {
        TaskStatusReport report = new TaskStatusReport(true, false, Map.of("a", "b"));
        byte[] reportBytes = encode(report);
        // tag 0x81, then LIST(3): TRUE, FALSE, MAP(1) {STRING "a": STRING "b"}
        assertArrayEquals(new byte[]{(byte) 0x81, 12, 3, 1, 2, 13, 1, 7, 1, 'a', 7, 1, 'b'}, reportBytes);
        assertEquals(report, decode(reportBytes));

        ApprovalResult approval = new ApprovalResult(true);
        byte[] approvalBytes = encode(approval);
        assertArrayEquals(new byte[]{(byte) 0x82, 12, 1, 1}, approvalBytes);
        assertEquals(approval, decode(approvalBytes));
        // The false case is only round-tripped, not compared byte by byte.
        assertEquals(new ApprovalResult(false), decode(encode(new ApprovalResult(false))));
    }

    @Test
    public void taggedValueThatIsNotAListReadsAsNull() {
        // A known tag followed by a value that is not a list yields null rather than an exception.
        assertNull(decode(new byte[]{(byte) 0x82, 1}));
    }
}
