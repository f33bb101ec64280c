/*
 * Reads and writes big-endian values in two ways, and both share the scratch fields value, hiByte
 * and loByte. The first way streams from a classpath resource: openResource must run first, then
 * readUnsignedByte, readUnsignedShort, readInt and readString consume the stream in call order,
 * and closeReader ends it. The second way works on the in-memory buffer at cursor pos: each
 * write*Tag call stores a one-byte tag and a payload and advances pos, and each read*Tag call
 * checks its own tag (1 to 5), decodes the payload and advances pos by the same width. encodeUTF
 * and decodeUTF convert strings to and from the length-prefixed UTF form used by DataOutputStream.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataCodec {
	  int pos;
	  byte[] buffer;
	  /**
	   * Holds the raw bytes of the last stream read; only its first four entries are used.
	   */
	  private byte[] scratch;
	  int value;
	  /**
	   * Receives the payload copied out by readBytesTag and readArrayTag.
	   */
	  byte[] strBuf;
	  private String text;
	  private int hiByte;
	  private int loByte;
	  private DataInputStream reader;
	  byte[] encoded;
	  private String decoded;
	  /**
	   * When set, every read*Tag assumes pos sits just past a tag byte that was already read: it
	   * steps pos back one and skips the tag check, so the payload offsets still line up.
	   */
	  boolean rereading;
	  /**
	   * Set when a read*Tag finds the wrong tag byte; nothing in this class clears it after
	   * construction.
	   */
	  boolean error;

	  public DataCodec()
	  {
	    this.reader = null;

	    this.error = false;
	    this.rereading = false;
	    this.scratch = new byte[256];
	    this.strBuf = new byte[768];
	    this.buffer = new byte[2048];
	  }

	  /**
	   * The result goes into encoded rather than being returned, and it starts with a two-byte
	   * length: "ab" gives 0, 2, 97, 98. On IOException, encoded keeps its previous value.
	   */
	  public final void encodeUTF(String text) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    try
	    {
	      dos.writeUTF(text);
	      dos.close();
	      baos.close();
	      this.encoded = baos.toByteArray();
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	    }
	  }

	  /**
	   * Reads one length-prefixed string from the start of the array, in the format encodeUTF
	   * writes. Any IOException, including one from a truncated array, yields the literal "error".
	   */
	  public final String decodeUTF(byte[] encoded) {
	    ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
	    DataInputStream dis = new DataInputStream(bais);
	    try {
	      this.decoded = dis.readUTF();
	      dis.close();
	      bais.close();
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	      return "error";
	    }
	    return this.decoded;
	  }

	  public final void openResource(String name) {
	    try {
	      // Cleared first so that a failed open does not leave the previous stream in place.
	      this.reader = null;
	      this.reader = new DataInputStream(getClass().getResourceAsStream(name));
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	      System.out.println("Open" + name + "error!");
	    }
	  }

	  public final short readUnsignedByte() {
	    try {
	      this.reader.read(this.scratch, 0, 1);
	      // Adding 256 to a negative byte gives its unsigned value 0..255, so -1 becomes 255. On
	      // IOException the method returns 0.
	      this.hiByte = (this.scratch[0] < 0 ? 256 + this.scratch[0] : this.scratch[0]);
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	      return 0;
	    }
	    return (short)this.hiByte;
	  }

	  /**
	   * Joins two bytes big-endian: hi 0x12 and lo -1 (0xFF) give 18*256+255 = 4863. The short
	   * cast turns results above 32767 negative.
	   */
	  public final short makeShort(byte hi, byte lo)
	  {
	    this.hiByte = (hi < 0 ? hi + 256 : hi);
	    this.loByte = (lo < 0 ? lo + 256 : lo);
	    this.value = ((this.hiByte << 8) + this.loByte);
	    return (short)this.value;
	  }

	  public final short readUnsignedShort() {
	    try {
	      this.reader.read(this.scratch, 0, 2);
	      this.hiByte = (this.scratch[0] < 0 ? 256 + this.scratch[0] : this.scratch[0]);

	      this.loByte = (this.scratch[1] < 0 ? 256 + this.scratch[1] : this.scratch[1]);

	      // On IOException this line is skipped, so the value left by whichever method last set it
	      // is returned.
	      this.value = ((this.hiByte << 8) + this.loByte);
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	    }
	    return (short)this.value;
	  }

	  public final int readInt() {
	    try {
	      this.reader.read(this.scratch, 0, 4);
	      // Only the first byte stays signed, so its sign carries into bit 31 and the result is a
	      // two's-complement int: FF FF FF FE gives -16777216 + 16711680 + 65280 + 254 = -2.
	      this.value = ((this.scratch[0] << 8 << 8 << 8) + (toUnsigned(this.scratch[1]) << 8 << 8) + (toUnsigned(this.scratch[2]) << 8) + toUnsigned(this.scratch[3]));
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	    }
	    return this.value;
	  }

	  public final String readString() {
	    try {
	      // On IOException, text keeps the string from the previous call, and that string is
	      // returned again.
	      this.text = this.reader.readUTF();
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	    }
	    return this.text;
	  }

	  public final void closeReader() {
	    try {
	      this.reader.close();
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	    }
	  }

	  /**
	   * Copies the first length bytes of data to the start of buffer; offset only sets where the
	   * cursor starts within that copy.
	   */
	  final void load(byte[] data, int offset, int length)
	  {
	    System.arraycopy(data, 0, buffer, 0, length);
	    this.pos = offset;
	  }

	  final int readTinyInt() {
	    if (this.rereading)
	      this.pos -= 1;
	    else if (this.buffer[this.pos] != 1) {
	      // A tag mismatch sets error and returns 0 without moving pos.
	      this.error = true;
	      return 0;
	    }
	    this.value = toUnsigned(this.buffer[(this.pos + 1)]);
	    this.pos += 2;
	    return this.value;
	  }

	  final short readShortTag() {
	    if (this.rereading)
	      this.pos -= 1;
	    else if (this.buffer[this.pos] != 2) {
	      this.error = true;
	      return 0;
	    }
	    // Two payload bytes, big-endian; the short cast makes 0x80 0x00 (32768) come back as
	    // -32768.
	    this.value = ((toUnsigned(this.buffer[(this.pos + 1)]) << 8) + toUnsigned(this.buffer[(this.pos + 2)]));

	    this.pos += 3;
	    return (short)this.value;
	  }

	  final int readIntTag() {
	    if (this.rereading)
	      this.pos -= 1;
	    else if (this.buffer[this.pos] != 3) {
	      this.error = true;
	      return 0;
	    }
	    // Four payload bytes, big-endian: 0, 1, 17, 112 give 65536 + 4352 + 112 = 70000.
	    this.value = ((toUnsigned(this.buffer[(this.pos + 1)]) << 8 << 8 << 8) + (toUnsigned(this.buffer[(this.pos + 2)]) << 8 << 8) + (toUnsigned(this.buffer[(this.pos + 3)]) << 8) + toUnsigned(this.buffer[(this.pos + 4)]));

	    this.pos += 5;
	    return this.value;
	  }

	  final int readBytesTag() {
	    if (this.rereading)
	      this.pos -= 1;
	    else if (this.buffer[this.pos] != 4) {
	      this.error = true;
	      return 0;
	    }
	    this.value = toUnsigned(this.buffer[(this.pos + 1)]);

	    // A length of 128 or more returns 0 without advancing pos or setting error.
	    if (this.value >= 128)
	    {
	      return 0;
	    }
	    
	    System.arraycopy(buffer, pos + 2, strBuf, 0, value);

	    // A zero follows the copied bytes in strBuf, and pos skips the tag, the length byte and
	    // the payload.
	    this.strBuf[this.value] = 0; this.pos += this.value + 2;
	    return this.value;
	  }

	  final int readArrayTag() {
	    if (this.rereading)
	      this.pos -= 1;
	    else if (this.buffer[this.pos] != 5) {
	      this.error = true;
	      return 0;
	    }
	    // The length takes two bytes here, so pos advances by 3 plus the length, and no terminator
	    // is written.
	    this.value = ((toUnsigned(this.buffer[(this.pos + 1)]) << 8) + toUnsigned(this.buffer[(this.pos + 2)]));

	    System.arraycopy(buffer, pos + 3, strBuf, 0, value);

	    this.pos += this.value + 3;
	    return this.value;
	  }

	  public static int toUnsigned(byte b)
	  {
	    return b < 0 ? b + 256 : b;
	  }

	  final int writeTinyInt(int val)
	  {
	    // Only the low 8 bits of val are stored, so 300 writes 44. The returned size lets callers
	    // add up bytes written.
	    this.buffer[this.pos] = 1;
	    this.buffer[(this.pos + 1)] = ((byte)val);
	    this.pos += 2;
	    return 2;
	  }

	  final int writeShortTag(int val) {
	    this.buffer[this.pos] = 2;
	    // For 0..65535, / and % split val into high and low bytes: 300 gives 1 and 44, which
	    // readShortTag rebuilds as 300.
	    this.buffer[(this.pos + 1)] = ((byte)(val / 256));
	    this.buffer[(this.pos + 2)] = ((byte)(val % 256));
	    this.pos += 3;
	    return 3;
	  }

	  final int writeIntTag(int val) {
	    this.buffer[this.pos] = 3;
	    // Each byte is val divided by a power of 256, then taken modulo 256: 70000 gives 0, 1, 17,
	    // 112, which readIntTag rebuilds.
	    this.buffer[(this.pos + 1)] = ((byte)(val / 16777216 % 256));
	    this.buffer[(this.pos + 2)] = ((byte)(val / 65536 % 256));
	    this.buffer[(this.pos + 3)] = ((byte)(val / 256 % 256));
	    this.buffer[(this.pos + 4)] = ((byte)(val % 256));
	    this.pos += 5;
	    return 5;
	  }

	  final int writeBytesTag(byte[] data, int length) {
	    this.buffer[this.pos] = 4;
	    // The length is stored in one byte; readBytesTag reads it back unsigned and accepts it
	    // only below 128.
	    this.buffer[(this.pos + 1)] = ((byte)length);
	    System.arraycopy(data, 0, buffer, pos + 2, length);
	    
	    this.pos += length + 2;
	    return length + 2;
	  }
}
