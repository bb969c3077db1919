package Six.Sixp.Client;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Builds one frame of the wire protocol. The same format is used both ways:
 * <pre>
 * frame:  flags (1 byte, ProtocolFlag), command (1 byte), body length (int), body
 * int:    4 bytes, big-endian        UInt64: 8 bytes, big-endian      double: 8 bytes IEEE 754
 * string: int byte count (-1 for null), then the UTF-8 bytes
 *
 * client to server (ClientCommand)
 *   Login 1        id, user, password, application name
 *   Get 2          id, prl, format (UInt64, AcceptFormat.getOrdinal); the prl "T#fs" asks for T's fields
 *   Subscribe 3    id, prl, id, format
 *   Unsubscribe 4  id, id
 *   Ping 5         client time in ms (UInt64)
 * server to client
 *   1  login answer   id, int 1 accepted or 0 refused, message
 *   5  ping answer    the client time sent (UInt64), the connection's send queue size (UInt64)
 *   10 field set      id, int n, n times: name, type (1 byte: 'S' string, 'L' UInt64, 'D' double)
 *   11 init table     id, int number of rows
 *   12 records        id, int n, n times: record id less the one sent before to this request (UInt64),
 *                     key (null when sent before), int m, m times: field index (int), value
 *                     value by type: UInt64, double, or for a string an int: -1 when the string
 *                     follows and takes the next number of the request's dictionary, else its number
 *   13 table filled   id
 *   14 text           id, text
 *   15 subscribed     id
 *   16 unsubscribed   id
 *   17 error          id, int Error ordinal, message
 * </pre>
 */
class EncodingBuffer {
  private ByteArrayOutputStream _data;
  private byte[] _header = new byte[0];

  EncodingBuffer(int capacity) {
    _data = new ByteArrayOutputStream(capacity);
  }

  void AddInt(int value) {
    _data.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
  }

  void AddUInt64(long value) {
    _data.writeBytes(ByteBuffer.allocate(8).putLong(value).array());
  }

  void AddString(String value) {
    if (value == null) {
      AddInt(-1);
      return;
    }
    byte[] b = value.getBytes(StandardCharsets.UTF_8);
    AddInt(b.length);
    _data.writeBytes(b);
  }

  /**
   * @param length Body length, -1 for all that was added
   */
  void CreateHeader(byte flags, byte command, int length) {
    _header = ByteBuffer.allocate(6).put(flags).put(command).putInt(length == -1 ? _data.size() : length).array();
  }

  /**
   * @return Header and body of the frame
   */
  byte[] GetFrame() {
    ByteBuffer frame = ByteBuffer.allocate(_header.length + _data.size());
    return frame.put(_header).put(_data.toByteArray()).array();
  }
}
