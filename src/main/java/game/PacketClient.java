/*
 * Runs a polling worker thread that exchanges batched binary packets with a server. Callers queue
 * outgoing chunks with enqueue. On each cycle of run while state is nonzero, buildRequest drains
 * the queue into sendBuf between a 10-byte header and an "EOF" trailer. The request goes over HTTP
 * (through proxyUrl in mode 0, direct in mode 1) or over a socket kept open across cycles (higher
 * modes). readHeader, parseHeader and parseResponse then unpack the reply into the slots array,
 * where a slot counts as taken while its index is nonzero. halt sets state to 1 so exchanges run,
 * and release sets it back to 0 and empties the queues.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class PacketClient implements Runnable {
	  /**
	   * Number of send and receive slots; both arrays and all queue arithmetic use it.
	   */
	  static byte slotCount = 24;
	  private short bufferSize = 2560;
	  String host;
	  short port;
	  private byte state;
	  int session;
	  /**
	   * head and tail are byte counters: the queue holds tail - head chunks, and each chunk lives
	   * in slot counter % slotCount.
	   */
	  private byte head;
	  private byte tail;
	  byte[] ackBuf = new byte[16];
	  private short retries = 0;
	  /**
	   * Receive slots: a slot whose index is 0 is free, and parseResponse sets index to 100 when
	   * it fills one.
	   */
	  Chunk[] slots = new Chunk[slotCount];
	  private Chunk[] sendSlots = new Chunk[slotCount];
	  /**
	   * Extra wait per poll in milliseconds, spent in steps of 100 ms.
	   */
	  short pollDelay;
	  int received;
	  int sent;
	  byte protocol;
	  /**
	   * Set after a failed exchange so that the next buildRequest sends the cached previous
	   * request again.
	   */
	  private boolean resend;
	  /**
	   * Set by halt; an HTTP exchange that finds it set after reading the reply header discards
	   * the reply.
	   */
	  private boolean abort;
	  boolean skipWait;
	  private byte[] recvBuf = new byte[bufferSize];
	  private byte[] sendBuf = new byte[bufferSize];
	  /**
	   * Copy of the last built request, replayed when resend is set.
	   */
	  private byte[] cacheBuf = new byte[bufferSize];
	  private byte[] header = new byte[32];
	  private int sendLength;
	  private int cacheLength;
	  private int token;
	  private int version;
	  private int bodyLength;
	  private int packetCount;
	  private Thread worker;
	  private HttpConnection httpConn;
	  private StreamConnection socketConn;
	  byte mode;
	  // WAP 代理地址 (JAD 属性 Game-Wap-Proxy)
	  String proxyUrl = "http://10.0.0.172:80/a";
	  String statusText;
	  private boolean flagged;
	  /**
	   * Socket state: 0 means closed, 1 means open and exchanging, and 2 means failed, to be
	   * closed on the next cycle.
	   */
	  private int connState;
	  
	  private StringBuffer urlBuilder;
	  private OutputStream output;
	  private InputStream input;

	  public PacketClient() {
	    this.urlBuilder = new StringBuffer();
	    this.output = null;
	    this.input = null;

	    this.httpConn = null;
	    this.socketConn = null;
	    this.mode = 0;
	    this.resend = false;
	    this.state = 0;
	    // This start value acts as a marker: parseHeader adopts the server's token only while
	    // token still holds it.
	    this.token = 7456;
	    this.version = 1;
	    this.statusText = "无";
	    this.session = 0;
	    this.connState = 0;
	    this.protocol = 111;
	    for (int slot = 0; slot < this.slotCount; slot++)
	    {
	      // Receive payloads hold 1500 bytes, matching the size limit in parseResponse; send
	      // payloads hold 512, matching the limit in enqueue.
	      this.slots[slot] = new Chunk();
	      this.slots[slot].payload = new byte[1500];

	      this.sendSlots[slot] = new Chunk();
	      this.sendSlots[slot].payload = new byte[512];
	    }
	    reset();
	  }

	  /**
	   * Also restores token and version to their start values, so the next reply restarts token
	   * adoption and the version sequence.
	   */
	  public final void setServer(String host, short port) {
	    this.host = host;

	    this.token = 7456;
	    this.version = 1;
	    this.port = port;
	  }

	  /**
	   * Empties the send queue, frees every receive slot and clears ackBuf. It is synchronized
	   * like enqueue and buildRequest, so the worker never sees the queue half reset.
	   */
	  private synchronized void reset()
	  {
	    this.head = 0;
	    this.tail = 0;
	    for (int slot = 0; slot < this.slotCount; slot++)
	    {
	      this.sendSlots[slot].type = 0;
	      this.sendSlots[slot].length = 0;

	      this.slots[slot].index = 0;
	    }
	    for (int slot = 0; slot < 16; slot++)
	    {
	      this.ackBuf[slot] = 0;
	    }
	  }

	  public final synchronized void enqueue(int type, int length, byte[] data)
	  {
	    // The chunk is dropped silently when 24 are already queued or when it would not fit a
	    // 512-byte send payload.
	    if (this.tail - this.head >= this.slotCount)
	    {
	      return;
	    }
	    if (length >= 512)
	    {
	      return;
	    }
	    int slot = this.tail % this.slotCount;
	    this.sendSlots[slot].type = type;
	    this.sendSlots[slot].length = length;
	    System.arraycopy(data, 0, sendSlots[slot].payload, 0, length);
	    this.tail = ((byte)(this.tail + 1));
	  }

	  private int oldestSlot() {
	    // Returns the slot of the most recently queued chunk, (tail - 1) % slotCount, or returns
	    // slotCount when the queue is empty; buildRequest uses slotCount as its stop value.
	    return this.head >= this.tail ? this.slotCount : (this.tail - 1) % this.slotCount;
	  }

	  private synchronized void buildRequest()
	  {
	    // A replay reuses the cached bytes except the session in bytes 8 and 9, which is
	    // refreshed.
	    if (this.resend)
	    {
	      this.resend = false;

	      System.arraycopy(cacheBuf, 0, sendBuf, 0, cacheLength);

	      this.sendLength = this.cacheLength;
	      this.sendBuf[8] = ((byte)(this.session / 256));
	      this.sendBuf[9] = ((byte)(this.session % 256));
	      return;
	    }
	    int slot;
	    // 10-byte header: 's', protocol, 'c', token, version, chunk count, session
	    this.sendBuf[0] = 115;
	    this.sendBuf[1] = this.protocol;
	    this.sendBuf[2] = 99;
	    this.sendBuf[3] = ((byte)(this.token / 256));
	    this.sendBuf[4] = ((byte)(this.token % 256));
	    this.sendBuf[5] = ((byte)(this.version / 256));
	    this.sendBuf[6] = ((byte)(this.version % 256));
	    this.sendBuf[7] = 0;
	    this.sendBuf[8] = ((byte)(this.session / 256));
	    this.sendBuf[9] = ((byte)(this.session % 256));
	    this.sendLength = 10;
	    int count;
	    // Chunks are taken newest first, and each is removed by decrementing tail, so the batch
	    // lists them in reverse order of enqueue.
	    for (count = 0; (slot = oldestSlot()) != this.slotCount; count++)
	    {
	      // A chunk that would bring the packet to 1024 bytes ends the batch and stays queued for
	      // the next request; its 3-byte chunk header is not counted in this check.
	      if (this.sendLength + this.sendSlots[slot].length >= 1024)
	      {
	        break;
	      }
	      // Each chunk is written as a type byte, a two-byte big-endian length and the payload:
	      // chunks of 20 and 30 bytes give 10 + 23 + 33 + 3 = 69 bytes, trailer included.
	      this.sendBuf[(this.sendLength++)] = ((byte)this.sendSlots[slot].type);
	      this.sendBuf[(this.sendLength++)] = ((byte)(this.sendSlots[slot].length / 256));
	      this.sendBuf[(this.sendLength++)] = ((byte)(this.sendSlots[slot].length % 256));

	      System.arraycopy(sendSlots[slot].payload, 0, sendBuf, sendLength, sendSlots[slot].length);
	      sendLength += sendSlots[slot].length;

	      if (this.head >= this.tail);
	      else
	      {
	        int tail_index = (this.tail - 1) % this.slotCount;

	        this.tail = ((byte)(this.tail - 1));
	      }
	    }
	    this.sendBuf[7] = ((byte)count);
	    // "EOF" terminator
	    this.sendBuf[(this.sendLength++)] = 69;
	    this.sendBuf[(this.sendLength++)] = 79;
	    this.sendBuf[(this.sendLength++)] = 70;

	    // Cached before sending so that a failed exchange can replay exactly these bytes.
	    System.arraycopy(sendBuf, 0, cacheBuf, 0, sendLength);
	    this.cacheLength = this.sendLength;

	    for (int ii = 0; ii < 16; ii++)
	    {
	      this.ackBuf[ii] = 0;
	    }
	    // Subtracting slotCount from both counters leaves tail - head and each counter modulo
	    // slotCount unchanged, while keeping the byte counters small.
	    if ((this.head > this.slotCount) && (this.tail > this.slotCount))
	    {
	      this.head = ((byte)(this.head - this.slotCount));
	      this.tail = ((byte)(this.tail - this.slotCount));
	    }
	  }

	  private void parseResponse()
	  {
	    int pos = 0;
	    this.flagged = false;
	    // When header byte 2 is 99, every packet of this reply is marked through its slot's active
	    // field.
	    if (this.header[2] == 99)
	    {
	      this.flagged = true;
	    }
	    for (int pkt = 0; pkt < this.packetCount; pkt++)
	    {
	      byte type = this.recvBuf[(pos++)];

	      int len = (toUnsigned(this.recvBuf[pos])<< 8) + toUnsigned(this.recvBuf[(pos + 1)]);

	      pos += 2;
	      // A malformed packet, or one that runs past the received body, stops parsing, and
	      // packetCount is cut to the packets already handled.
	      if ((type < 0) || (type > 100) || (len < 0) || (len > 2048) || (pos + len > this.bodyLength))
	      {
	        System.out.println("error package");
	        this.packetCount = pkt;
	        break;
	      }
	      // Packets of 1500 bytes or more do not fit a slot payload, so they are skipped.
	      if (len < 1500)
	      {
	        int free = 0;
	        // Takes the first free slot; when all 24 are taken, parsing stops and the remaining
	        // packets are dropped.
	        while ((free < this.slotCount) && (this.slots[free].index != 0))
	          free++;
	        if (free >= this.slotCount)
	        {
	          System.out.println("not enuphe package");
	          this.packetCount = pkt;
	          break;
	        }
	        this.slots[free].type = type;
	        this.slots[free].length = len;
	        this.slots[free].active = this.flagged;
	        System.arraycopy(recvBuf, pos, slots[free].payload, 0, len);
	        pos += len;

	        this.slots[free].index = 100;
	      }
	      else
	      {
	        pos += len;
	      }
	    }
	  }

	  private void parseHeader()
	  {
	    this.bodyLength = 0;
	    // Adopts the server's token only while token still holds its start value, that is, on the
	    // first reply after construction or setServer.
	    if (this.token == 7456)
	      this.token = ((toUnsigned(this.header[3]) << 8) + toUnsigned(this.header[4]));
	    int serverVer = (toUnsigned(this.header[5])<< 8) + toUnsigned(this.header[6]);

	    // A server version of 2 restarts the sequence. A reply is accepted only when the server's
	    // version is one above ours, and ours then moves up by 2: version 1 with server 2 becomes
	    // 3, so the next reply must carry 4.
	    if (serverVer == 2)
	      this.version = 1;
	    if (this.version + 1 != serverVer)
	    {
	      // On a mismatch, bodyLength stays 0, so run reads no body and nothing is parsed.
	      return;
	    }
	    this.version += 2;

	    // header[7] is a signed byte, so a count above 127 reads as negative and no packets are
	    // parsed.
	    this.packetCount = this.header[7];

	    this.bodyLength = ((toUnsigned(this.header[8]) << 8) + toUnsigned(this.header[9]));
	  }

	  public final void run() {
	    while (true) {
	      try {
	        while (true) {
	          // Each poll waits 600 ms plus pollDelay in 100 ms steps, so a pollDelay of 350 adds
	          // 3 steps; skipWait ends the extra wait early and is then cleared.
	          Thread.sleep(600L);
	          for (int i = 0; i < this.pollDelay / 100; i++) {
	            if (this.skipWait)
	            {
	              this.skipWait = false;
	              break;
	            }

	            Thread.sleep(100L);
	          }
	          // While state is 0, the loop idles in 1-second sleeps and never touches the network.
	          if (this.state != 0) {
	            this.retries = ((short)(this.retries + 1)); break;
	          }

	          Thread.sleep(1000L);
	        }
	      }
	      catch (InterruptedException e) {
	        e.printStackTrace();
	      }
	      if (this.state != 0)
	      {
	        // Modes 0 and 1 make one HTTP POST per exchange. A socket still open from socket mode
	        // is closed first, and that cycle sends nothing.
	        if (this.mode <= 1) {
	          if (this.connState > 0) {
	            closeConnection();
	          }
	          else
	          {
	            try
	            {
	              this.abort = false;
	              this.statusText = "连接中...";
	              if (this.mode == 0) {
	                // Mode 0 posts to the proxy and names the real host:port in X-Online-Host;
	                // mode 1 posts straight to the host.
	                this.urlBuilder.delete(0, this.urlBuilder.length()).append(this.host).append(":").append(this.port);

	                this.httpConn = ((HttpConnection)Connector.open(this.proxyUrl));
	                this.httpConn.setRequestProperty("X-Online-Host", this.urlBuilder.toString());
	              } else {
	                this.urlBuilder.delete(0, this.urlBuilder.length()).append("http://").append(this.host).append(":").append(this.port);

	                this.httpConn = ((HttpConnection)Connector.open(this.urlBuilder.toString()));
	              }
	              this.httpConn.setRequestProperty("Content-Type", "application/octet-stream");
	              this.httpConn.setRequestMethod("POST");
	              this.output = this.httpConn.openOutputStream();

	              buildRequest();
	              this.output.write(this.sendBuf, 0, this.sendLength);
	              this.sent += this.sendLength;
	              this.input = this.httpConn.openInputStream();
	              readHeader();
	              // A halt during the exchange discards the reply: the connection is closed and
	              // the loop waits for the next poll.
	              if (this.abort) {
	                this.output.close(); this.output = null;
	                this.input.close(); this.input = null;
	                this.httpConn.close(); this.httpConn = null;
	                continue;
	              }

	              // The reply is used only when its first two bytes are 115 and 111; any other
	              // reply is closed without error and without setting resend.
	              if ((this.header[0] == 115) && (this.header[1] == 111))
	              {
	                parseHeader();
	                // The body must fit recvBuf. It is read through sendBuf as scratch, which is
	                // free once the request has been written.
	                if ((this.bodyLength > 0) && (this.bodyLength < this.bufferSize))
	                {
	                  int count = 0;
	                  int piece;
	                  while ((piece = this.input.read(this.sendBuf, 0, this.bodyLength - count)) != -1)
	                  {
	                    System.arraycopy(sendBuf, 0, recvBuf, count, piece);
	                    count += piece;

	                    if (count >= this.bodyLength)
	                    {
	                      break;
	                    }
	                  }
	                  // If the stream ends early, bodyLength is set to the bytes actually read,
	                  // and that limits parseResponse.
	                  this.bodyLength = count;
	                  this.received += this.bodyLength;
	                  parseResponse();
	                }
	              }

	              this.output.close(); this.output = null;
	              this.input.close(); this.input = null;
	              this.httpConn.close(); this.httpConn = null;
	              this.statusText = "正常";
	            }
	            catch (Exception e) {
	              e.printStackTrace();
	              // Any failure marks the request for replay on the next cycle.
	              this.resend = true;
	              System.out.println("Connect Error!~");
	              this.statusText = "连接失败";
	            }
	            finally
	            {
	              try {
	                if (this.input != null) {
	                  this.input.close(); this.input = null;
	                }
	                if (this.output != null) {
	                  this.output.close(); this.output = null;
	                }
	                if (this.httpConn != null) {
	                  this.httpConn.close(); this.httpConn = null;
	                }
	              }
	              catch (Exception err) {
	                err.printStackTrace();
	              }
	            }
	          }

	        }
	        else
	        {
	          // Socket mode keeps one connection across cycles: state 0 opens it, state 1
	          // exchanges on it, and state 2 closes it and returns to 0.
	          switch (this.connState)
	          {
	          case 0:
	            try
	            {
	              this.abort = false;
	              this.statusText = "连接中...";
	              this.urlBuilder.delete(0, this.urlBuilder.length()).append("socket://").append(this.host).append(":").append(this.port);

	              this.socketConn = ((StreamConnection)Connector.open(this.urlBuilder.toString()));

	              this.output = this.socketConn.openOutputStream();
	              this.input = this.socketConn.openInputStream();

	              System.out.println("Connect　1 ok");
	              this.connState = 1;
	            }
	            catch (IOException e) {
	              e.printStackTrace();
	              closeConnection();
	            }
	            break;
	          case 1:
	          	try {
		              buildRequest();
		              // Each request is preceded by the ASCII text "Length" and its decimal size,
		              // for example "Length69", and then the packet itself.
		              this.urlBuilder.delete(0, this.urlBuilder.length()).append("Length").append(this.sendLength);

		              this.output.write(this.urlBuilder.toString().getBytes(), 0, this.urlBuilder.length());

		              this.output.write(this.sendBuf, 0, this.sendLength);
		              this.sent += this.sendLength + 10;

		              readHeader();
		              if ((this.header[0] == 115) && (this.header[1] == 111))
		              {
		                parseHeader();
		                if ((this.bodyLength > 0) && (this.bodyLength < this.bufferSize))
		                {
		                  int count = 0;
		                  int piece;
		                  while ((piece = this.input.read(this.sendBuf, 0, this.bodyLength - count)) != -1)
		                  {
		                    System.arraycopy(sendBuf, 0, recvBuf, count, piece);
		                    count += piece;
		                    if (count >= this.bodyLength) {
		                      break;
		                    }
		                  }
		                  this.bodyLength = count;
		                  this.received = (this.received + this.bodyLength + 10);
		                  parseResponse();
		                }
		              }
		              this.statusText = "正常";
	          	}catch (Exception e) {
	          		// A failed exchange moves to state 2, so the next cycle closes the socket and
	          		// the cycle after that reopens it.
	          		this.connState = 2;
	          		this.resend = true;
	          		System.out.println("Connect　server　error");
	          	}
	            break;
	          case 2:
	            closeConnection();
	          }
	        }
	      }
	    }
	  }

	  // 读满 10 字节的回复头, 流断了算连接失败
	  private void readHeader() throws IOException {
	    for (int got = 0, n; got < 10; got += n)
	      if ((n = this.input.read(this.header, got, 10 - got)) < 0)
	        throw new IOException("EOF");
	  }

	  /**
	   * Closes only the socket and its streams, then sets connState back to 0 so that the next
	   * socket cycle reconnects.
	   */
	  private void closeConnection()
	  {
	    try {
	      if (this.output != null) {
	        this.output.close();
	      }
	      this.output = null;
	      if (this.input != null) {
	        this.input.close();
	      }
	      this.input = null;
	      if (this.socketConn != null) {
	        this.socketConn.close();
	      }
	      this.socketConn = null;
	      this.connState = 0;

	      System.out.println("Net Connect Stoped");
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	  }

	  public final void start()
	  {
	    // Each call starts another worker that loops forever on the same fields.
	    this.worker = new Thread(this);
	    this.worker.start();
	  }

	  public final void halt() {
	    // State 1 lets run perform exchanges, and abort makes an HTTP exchange already in flight
	    // drop its reply.
	    this.state = 1;
	    this.abort = true;
	  }

	  public final void release() {
	    // State 0 sends run idle; the queues are emptied, and in mode 2 an open socket is closed.
	    this.state = 0;
	    reset();
	    if ((this.mode == 2) && (this.connState > 0))
	      closeConnection();
	  }

	private static int toUnsigned(byte b) {
		return b < 0 ? b + 256 : b;
	}
}
