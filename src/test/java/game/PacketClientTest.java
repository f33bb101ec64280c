/*
 * Tests PacketClient's reply-header parsing, slot filling and request building by reading its
 * private fields and calling its private methods through reflection, plus DataCodec's tagged and
 * untagged reads. The reply method writes a ten-byte header into the client's header buffer and
 * runs parseHeader. The request method reads one framed request from a socket. JUnit creates a new
 * test instance per test, so each test starts with a fresh client, token and version.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/** The framing rules PacketClient and DataCodec rest on. */
public class PacketClientTest {
	final PacketClient client = new PacketClient();

	Object get(String name) throws Exception {
		return Handset.field(PacketClient.class, name).get(client);
	}

	void call(String name) throws Exception {
		// getDeclaredMethod finds only no-argument methods declared on PacketClient itself, and
		// setAccessible lets private ones run.
		Method m = PacketClient.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(client);
	}

	/** Puts a reply header ('s', 'o', third, token, version, count, length) and parses it. */
	void reply(int third, int token, int version, int count, int length) throws Exception {
		byte[] h = (byte[]) get("header");
		// Token, version and length go in as big-endian 16-bit values and count as one byte. For
		// example, token 1234 becomes bytes 4 and 210.
		byte[] b = { 's', 'o', (byte) third, (byte) (token >> 8), (byte) token, (byte) (version >> 8), (byte) version,
				(byte) count, (byte) (length >> 8), (byte) length };
		System.arraycopy(b, 0, h, 0, 10);
		call("parseHeader");
	}

	/** Reads one request, `Length<n>` then n bytes starting with 's'. */
	static byte[] request(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		StringBuilder prefix = new StringBuilder();
		// Every byte before the first 's' is the text prefix. substring(6) drops "Length", so
		// "Length42" gives 42, the body size including the 's' already consumed.
		for (byte c; (c = in.readByte()) != 's';) {
			prefix.append((char) c);
		}
		byte[] b = new byte[Integer.parseInt(prefix.substring(6))];
		b[0] = 's';
		in.readFully(b, 1, b.length - 1);
		return b;
	}

	@Test
	public void aNewClientTakesTheServersTokenAndKeepsIt() throws Exception {
		// The first reply's token is stored. A later reply with 999 leaves it at 1234.
		reply(0, 1234, 2, 0, 0);
		assertEquals(1234, get("token"));
		reply(0, 999, 4, 0, 0);
		assertEquals(1234, get("token"));
	}

	@Test
	public void onlyAnAnswerToTheCurrentVersionIsTaken() throws Exception {
		// Traced: a reply with version 2 sets version 3 and bodyLength 5. One with version 3 keeps
		// version 3 and bodyLength 0. One with version 4 sets version 5.
		reply(0, 1000, 2, 1, 5);
		assertEquals(3, get("version"));
		assertEquals(5, get("bodyLength"));
		reply(0, 1000, 3, 1, 5); // 旧版本的回复被丢弃
		assertEquals(3, get("version"));
		assertEquals(0, get("bodyLength"));
		reply(0, 1000, 4, 1, 5);
		assertEquals(5, get("version"));
	}

	@Test
	public void packetsGoToFreeSlotsMarkedUntaggedByTheHeader() throws Exception {
		byte[] body = (byte[]) get("recvBuf");
		// Two packets, each laid out as type, big-endian 16-bit length, then payload: type 2 with
		// bytes 7,8, then type 59 with byte 9. That makes count 2 and length 9.
		byte[] packets = { 2, 0, 2, 7, 8, 59, 0, 1, 9 };
		System.arraycopy(packets, 0, body, 0, packets.length);
		reply('c', 1000, 2, 2, packets.length);
		call("parseResponse");
		assertEquals(2, client.slots[0].type);
		assertEquals(2, client.slots[0].length);
		assertEquals(59, client.slots[1].type);
		assertEquals(9, client.slots[1].payload[0]);
		assertTrue(client.slots[0].active && client.slots[1].active);
	}

	@Test
	public void taggedAndUntaggedBodiesReadTheSame() {
		DataCodec codec = new DataCodec();
		codec.load(new byte[0], 0, 0);
		codec.writeTinyInt(4);
		codec.writeIntTag(70000);
		codec.writeShortTag(300);
		byte[] tagged = Arrays.copyOf(codec.buffer, codec.pos);
		// Decoded by hand: 4, then 0,1,17,112 as a big-endian int (65536 + 4352 + 112 = 70000),
		// then 1,44 as a short (256 + 44 = 300).
		byte[] untagged = { 4, 0, 1, 17, 112, 1, 44 };
		for (byte[] body : new byte[][] { tagged, untagged }) {
			// rereading is true only for the hand-built body. Both bodies must yield the same
			// three values with no error.
			codec.rereading = body == untagged;
			codec.load(body, 0, body.length);
			assertEquals(4, codec.readTinyInt());
			assertEquals(70000, codec.readIntTag());
			assertEquals(300, codec.readShortTag());
			assertEquals(false, codec.error);
		}
		// With rereading off, the untagged bytes fail the int-tag read and set error.
		codec.rereading = false;
		codec.load(untagged, 0, untagged.length);
		codec.readIntTag();
		assertTrue(codec.error);
	}

	@Test
	public void aRequestWhoseConnectionDroppedIsSentAgainUnchanged() throws Exception {
		client.enqueue(2, 3, new byte[] { 1, 20, 0 });
		call("buildRequest");
		byte[] first = Arrays.copyOf((byte[]) get("sendBuf"), (Integer) get("sendLength"));
		assertEquals(1, first[7]);
		assertEquals('E', first[first.length - 3]);
		client.enqueue(3, 2, new byte[] { 1, 5 });
		// With resend set, the next build repeats the earlier bytes even though a new message is
		// queued. The build after that carries it, with byte 10 equal to 3, the first argument of
		// the second enqueue.
		Handset.field(PacketClient.class, "resend").set(client, true);
		call("buildRequest");
		assertArrayEquals(first, Arrays.copyOf((byte[]) get("sendBuf"), (Integer) get("sendLength")));
		call("buildRequest"); // 下一次才带上新的消息
		assertEquals(3, ((byte[]) get("sendBuf"))[10]);
	}

	@Test
	public void aRequestWhoseSocketFailedBeforeTheAnswerIsSentAgain() throws Exception {
		// Port 7601 must be free. The 10-second accept timeout fails the test instead of hanging
		// if the client never connects.
		try (ServerSocket server = new ServerSocket(7601)) {
			server.setSoTimeout(10000);
			client.mode = 2; // NET2, 连到本机
			client.setServer("127.0.0.1", (short) 7601);
			client.enqueue(2, 3, new byte[] { 1, 20, 0 });
			client.start();
			client.halt(); // state 1: 开始收发
			byte[] first;
			try (Socket s = server.accept()) {
				first = request(s);
				// Lingering on with a zero timeout makes close send a TCP reset, so the client's
				// socket fails before any answer arrives.
				s.setSoLinger(true, 0); // 不回答, 连接被重置
			}
			assertEquals(1, first[7]);
			try (Socket s = server.accept()) {
				assertArrayEquals(first, request(s));
			}
		} finally {
			// Runs even when an assertion fails, so the started client is always released.
			client.release();
		}
	}

	@Test
	public void anIntReadFromAResourceIsUnsigned() { // 规则的界限 (if.dat) 也这样读
		DataCodec codec = new DataCodec();
		codec.openResource("/bmps/dhcut/LOGO.png");
		for (int i = 0; i < 4; i++) {
			codec.readInt(); // PNG 签名, IHDR 的长度与类型
		}
		// A PNG opens with an 8-byte signature, then the IHDR length and type, so the fifth int is
		// the image width, read here as 240.
		assertEquals(240, codec.readInt());
	}
}
