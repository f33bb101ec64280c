/*
 * Stand-in for the game's servers (the real ones cannot be had here). A plain program written from
 * what the client (game.PacketClient, game.LoginCanvas, game.World) sends and reads; it keeps accounts,
 * roles, their places, items, quests and battles in memory while it runs and computes every answer
 * from the request (battles with java.util.Random, seeded by game.seed).
 *
 * Start: java stubs/GameServer.java   (settings as -D properties, see README)
 *
 * Ports: 7500 (first server), 7456 (default server), 7974 (listed servers) take HTTP POST (NET1) and
 * the socket form "Length<n>" + request (NET2); game.wapPort (8080) is the WAP gateway, HTTP POST with
 * "X-Online-Host: host:port", served as that server. All listen on 127.0.0.1 and share one state.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
	static final String[] SERVERS = System.getProperty("game.servers", "127.0.0.1").split(",");
	static final int MIN_VERSION = Integer.getInteger("game.minVersion", 20);
	static final String DOWNLOAD = System.getProperty("game.download", "http://127.0.0.1:8080/game.jad");
	static final int WAP_PORT = Integer.getInteger("game.wapPort", 8080);
	static final boolean UNTAGGED = Boolean.getBoolean("game.untagged");
	static final int NEW_CLIENT = 7456;
	static final int ENCOUNTER = Integer.getInteger("game.encounter", 3);
	static final java.util.Random RANDOM = new java.util.Random(Long.getLong("game.seed", System.nanoTime()));

	static final class Account {
		String password;
		final List<Role> roles = new ArrayList<>();
	}

	static final class Role {
		int id, level = 1, race, gender;
		String name;
		// 所在地图与位置 (8 像素为单位); 新角色在新手村
		int map = 4, x = 26, y = 24;
		// 潜力与五项属性, 经验; 物品 (格 0-39 为包裹, 40-43 为装备)
		int free = 5, exp;
		int[] stats;
		final Map<Integer, int[]> items = new HashMap<>();
		// 任务: 已杀野狼数
		int kills;
		// 野外停下的次数; 战斗中的气血与怪物 (种类, 气血)
		int stops, hp = -1;
		int[][] monsters;
	}

	static final class Session {
		String account;
		Role role;
		byte[] lastRequest;
		byte[] lastReply;
	}

	final Map<String, Account> accounts = new HashMap<>();
	final Map<Integer, Session> sessions = new HashMap<>();
	int nextToken = 1000, nextRole = 1;

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer();
		for (int port : new int[] { 7500, 7456, 7974, WAP_PORT }) {
			ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			Thread t = new Thread(() -> server.accept(ss, port));
			t.start();
		}
		System.out.println("game server stand-in listening on 7500, 7456, 7974, WAP " + WAP_PORT);
	}

	void accept(ServerSocket ss, int port) {
		while (true) {
			try {
				Socket s = ss.accept();
				new Thread(() -> serve(s, port)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	void serve(Socket s, int port) {
		try (Socket sock = s) {
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			int first = in.read();
			if (first == 'P') { // HTTP POST: NET1, or WAP with X-Online-Host
				int served = port, length = 0;
				String line;
				while (!(line = readLine(in)).isEmpty()) {
					String lower = line.toLowerCase();
					if (lower.startsWith("content-length:")) {
						length = Integer.parseInt(line.substring(15).trim());
					} else if (lower.startsWith("x-online-host:")) {
						served = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
					}
				}
				byte[] reply = handle(in.readNBytes(length), served, served == port ? "NET1" : "WAP");
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(reply);
			} else if (first == 'L') { // NET2: "Length<n>" and the request, the answer on the same socket
				while (first == 'L') {
					in.readNBytes(5); // "ength"
					int n = 0, c;
					while ((c = in.read()) >= '0' && c <= '9') {
						n = n * 10 + c - '0';
					}
					byte[] req = new byte[n];
					req[0] = (byte) c;
					System.arraycopy(in.readNBytes(n - 1), 0, req, 1, n - 1);
					out.write(handle(req, port, "NET2"));
					out.flush();
					first = in.read();
				}
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("port " + port + ": " + e);
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	/** One request: 's', protocol, 'c', token, version, chunk count, session, chunks, "EOF". */
	synchronized byte[] handle(byte[] req, int port, String via) {
		int token = u16(req, 3), version = u16(req, 5), count = req[7] & 0xff;
		List<byte[]> packets = new ArrayList<>();
		if (token == NEW_CLIENT) {
			token = nextToken++;
			packets.add(serverList());
			System.out.println("port " + port + ": new client, token " + token + ", server list sent");
		}
		Session session = sessions.computeIfAbsent(token, k -> new Session());
		if (Arrays.equals(session.lastRequest, req)) {
			System.out.println("port " + port + " token " + token + ": resent request " + version + ", same answer");
			return session.lastReply;
		}
		int pos = 10;
		for (int i = 0; i < count; i++) {
			int type = req[pos] & 0xff, len = u16(req, pos + 1);
			Reader r = new Reader(req, pos + 3);
			pos += 3 + len;
			byte[] answer = message(session, type, r);
			System.out.println(via + " port " + port + " token " + token + ": " + r.log);
			for (int p = 0; answer != null && p < answer.length; p += 3 + u16(answer, p + 1)) {
				packets.add(Arrays.copyOfRange(answer, p, p + 3 + u16(answer, p + 1)));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : packets) {
			body.writeBytes(p);
		}
		byte[] head = { 's', 'o', (byte) (UNTAGGED ? 'c' : 0), (byte) (token >> 8), (byte) token, (byte) ((version + 1) >> 8),
				(byte) (version + 1), (byte) packets.size(), (byte) (body.size() >> 8), (byte) body.size() };
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.writeBytes(head);
		reply.writeBytes(body.toByteArray());
		session.lastRequest = req;
		session.lastReply = reply.toByteArray();
		return session.lastReply;
	}

	byte[] message(Session session, int type, Reader r) {
		switch (type) {
		case 1: { // 注册: 帐号, 密码, 类型值, 客户端版本
			String account = r.text(), password = r.text();
			r.int32();
			int clientVersion = r.int32();
			if (clientVersion < MIN_VERSION) {
				r.log = "register " + account + ": client " + clientVersion + " too old";
				return new Writer(50).text(DOWNLOAD).packet();
			}
			if (accounts.containsKey(account)) {
				r.log = "register " + account + ": taken";
				return new Writer(1).tiny(1).tiny(0).text("帐号" + account + "已被注册").packet();
			}
			Account a = new Account();
			a.password = password;
			accounts.put(account, a);
			r.log = "register " + account + ": new";
			return new Writer(1).tiny(1).tiny(1).text("帐号" + account + "注册成功").packet();
		}
		case 2: { // 登录: 客户端版本, 帐号, 密码
			int clientVersion = r.tiny();
			String account = r.text(), password = r.text();
			Account a = accounts.get(account);
			Writer w = new Writer(2);
			if (clientVersion < MIN_VERSION) {
				r.log = "login " + account + ": client " + clientVersion + " too old";
				return w.tiny(4).text(DOWNLOAD).int32(0).packet();
			}
			if (a == null || !a.password.equals(password)) {
				r.log = "login " + account + ": " + (a == null ? "no such account" : "wrong password");
				return w.tiny(2).text(a == null ? "帐号不存在" : "密码错误").int32(0).packet();
			}
			session.account = account;
			r.log = "login " + account + ": " + a.roles.size() + " roles";
			return roles(w.tiny(1).text("登录成功").int32(1), a).packet();
		}
		case 3: { // 创建角色: 服务器, 种族, 性别, 昵称
			r.int32();
			int race = r.tiny(), gender = r.tiny();
			String name = r.text();
			Account a = session.account == null ? null : accounts.get(session.account);
			String refused = a == null ? "请先登录" : name.isEmpty() ? "请输入昵称" : a.roles.size() >= 3 ? "角色已满" : taken(name) ? "昵称已被使用" : null;
			r.log = "create role " + name + ": " + (refused == null ? "made" : "refused");
			if (refused != null) {
				return new Writer(3).tiny(0).text(refused).packet();
			}
			Role role = new Role();
			role.id = nextRole++;
			role.name = name;
			role.race = race;
			role.gender = gender;
			role.stats = RACE_STATS[race].clone();
			// 格: 等级 (3=装备), 价格, 类别, 子类, 品级, 八项属性
			role.items.put(0, new int[] { 3, 200, 1, 1, 2, 0, 30, 0, 1005, 0, 35, 2, 3 << 13 | 2 << 8 | 1 << 5 | 3 });
			role.items.put(1, new int[] { 1, 20, 11, 0, 1, 0, 100, 0, 0, 0, 0, 0, 0 });
			role.items.put(2, new int[] { 1, 50, 17, 0, 1, 4, 208, 192, 5, 0, 0, 0, 0 });
			role.items.put(3, new int[] { 3, 120, 5, 1, 1, 0, 12, 40, 3008, 0, 20, 1, 0 });
			role.items.put(4, new int[] { 1, 300, 20, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0 });
			role.items.put(42, new int[] { 3, 80, 1, 0, 1, 0, 10, 0, 0, 0, 30, 1, 0 });
			a.roles.add(role);
			return roles(new Writer(3).tiny(1).text("创建成功"), a).packet();
		}
		case 59: { // 修改密码: 标志, 新密码
			r.tiny();
			String password = r.text();
			Account a = session.account == null ? null : accounts.get(session.account);
			r.log = "change password of " + session.account + (a == null ? ": not logged in" : "");
			if (a != null) {
				a.password = password;
			}
			return new Writer(1).tiny(1).tiny(0).text(a == null ? "请先登录" : "密码已修改").packet();
		}
		case 4: { // 进入游戏: 角色
			int id = r.int32();
			Account a = session.account == null ? null : accounts.get(session.account);
			for (Role role : a == null ? new ArrayList<Role>() : a.roles) {
				if (role.id == id) {
					session.role = role;
				}
			}
			if (session.role == null || session.role.id != id) {
				r.log = "enter role " + id + ": not this account's";
				return null;
			}
			Role role = session.role;
			r.log = "enter " + role.name + " on map " + role.map + " at " + role.x + "," + role.y;
			Writer w = new Writer(4).text(role.name).tiny(role.level).tiny(role.race).tiny(role.gender)
					.int32(100 + role.level * 20).int32(60 + role.level * 10);
			for (int stat : role.stats) {
				w.tiny(stat);
			}
			// 宠物: 名字, 等级, 参数 (4 忠诚, 9-13 资质, 14 成长, 15-19 属性), 气血, 魔法
			int[] params = new int[27];
			params[4] = 80;
			System.arraycopy(new int[] { 1200, 1100, 1300, 1000, 1150, 105, 10, 8, 6, 9, 7 }, 0, params, 9, 11);
			Writer pet = new Writer(11).text("小白狼").tiny(5);
			for (int p : params) {
				pet.int32(p);
			}
			pet.int32(50).int32(20);
			return join(join(join(w.packet(), stats(role)), join(items(role, role.items.keySet()), pet.packet())),
					join(quests(role), place(role)));
		}
		case 7: { // 加点: 属性
			int stat = r.tiny();
			Role role = session.role;
			if (role != null && role.free > 0 && stat < 5) {
				role.stats[stat]++;
				role.free--;
			}
			r.log = "add point " + stat + (role == null ? "" : ": " + Arrays.toString(role.stats) + ", " + role.free + " left");
			return role == null ? null : stats(role);
		}
		case 9: { // 装备物品: 包裹的格
			int slot = r.tiny();
			Role role = session.role;
			int[] item = role == null ? null : role.items.get(slot);
			if (item == null || item[2] < 1 || item[2] > 7) {
				r.log = "equip slot " + slot + ": no equipment there";
				return null;
			}
			int target = item[2] <= 3 ? 42 : item[2] == 4 ? 40 : item[2] == 7 ? 43 : 41;
			int[] old = role.items.remove(target);
			role.items.put(target, item);
			role.items.remove(slot);
			if (old != null) {
				role.items.put(slot, old);
			}
			r.log = "equip slot " + slot + " into " + target;
			return items(role, Arrays.asList(slot, target));
		}
		case 5: // 换图: 地图, x, y
		case 6: { // 报告位置: x, y
			Role role = session.role;
			if (role == null) {
				r.log = "place without a role";
				return null;
			}
			if (type == 5) {
				role.map = r.int32();
			}
			role.x = r.int32();
			role.y = r.int32();
			r.log = role.name + (type == 5 ? " goes to map " : " stands on map ") + role.map + " at " + role.x + "," + role.y;
			if (type == 6 && (role.map == 5 || role.map == FIELD) && role.monsters == null && ++role.stops % ENCOUNTER == 0) {
				return encounter(role, r);
			}
			return type == 5 ? place(role) : null;
		}
		case 14: { // 战斗指令: 0=攻击 (目标), 1=防御, 2=逃跑
			int order = r.tiny(), target = r.tiny();
			Role role = session.role;
			if (role == null || role.monsters == null) {
				r.log = "battle order without a battle";
				return null;
			}
			return round(role, order, target, r);
		}
		default:
			r.log = "message " + type + " not served";
			return null;
		}
	}

	// 种族的五项属性: 人、魔、仙
	static final int[][] RACE_STATS = { { 5, 5, 5, 5, 5 }, { 6, 4, 4, 6, 5 }, { 4, 5, 6, 4, 6 } };
	static final int HOME = 600, FIELD = 700;

	/** The place packet (5): map, x, y; the home map's layout, or the generated map's template. */
	static byte[] place(Role role) {
		Writer w = new Writer(5).int32(role.map).int32(role.x).int32(role.y);
		if (role.map == HOME) {
			// 20x20, 地面 0; 房子: 左, 上, 宽, 高, 地板, 墙, -, 门 (1=中间); 第 7 项为两个 NPC 的位置
			int[][] blocks = { { 1, 4, 4, 8, 6, 1, 0, 0, 1 }, {}, {}, {}, {}, {}, { 0, 12, 24, 0, 0, 28, 24, 0, 0 } };
			w.tiny(20).tiny(20).tiny(0);
			for (int[] b : blocks) {
				for (int k = 0; k < 9; k++) {
					w.tiny(k < b.length ? b[k] : 0);
				}
			}
		} else if (role.map == FIELD) {
			// 24x24, 模式 1 (2x2 图块), 障碍 (列, 行, 图块), 出口回村外
			w.tiny(24).tiny(24).tiny(1).short16(2).short16(3).short16(10).short16(11);
			int[][] trees = { { 8, 8 }, { 9, 8 }, { 10, 8 }, { 14, 12 }, { 14, 13 }, { 14, 14 } };
			w.tiny(trees.length);
			for (int[] t : trees) {
				w.tiny(t[0]).tiny(t[1]).short16(20);
			}
			w.int32(5).int32(50).int32(30).tiny(1).tiny(1);
		}
		return w.packet();
	}

	/** Packet 13: a battle starts: the hero (place 8, hp, max) and one to three monsters (place, kind, hp). */
	static byte[] encounter(Role role, Reader r) {
		int max = 100 + role.level * 20;
		if (role.hp < 0) {
			role.hp = max;
		}
		int n = 1 + RANDOM.nextInt(3);
		role.monsters = new int[n][];
		Writer w = new Writer(13).tiny(8).int32(role.hp).int32(max).tiny(n);
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < n; i++) {
			int kind = role.map == 5 ? 1 + RANDOM.nextInt(2) : 3 + RANDOM.nextInt(3);
			role.monsters[i] = new int[] { kind, 20 + 10 * kind };
			w.tiny(i).tiny(kind).int32(role.monsters[i][1]);
			log.append(" mont_").append(kind);
		}
		r.log += "; battle:" + log;
		return w.packet();
	}

	/**
	 * Packet 15: one round. The hero attacks first (8 + 2 x 力量 + half the weapon's attack + 0..4), then
	 * every monster left (2 + 2 x kind + 0..2 - 体质 / 4, at least 1, halved when defending); escape
	 * succeeds one time in two. Won: experience 10 x kinds, gold 5 a monster, wolves (kind 1) count
	 * for the quest, a level every 30 x level experience (five free points).
	 */
	static byte[] round(Role role, int order, int target, Reader r) {
		List<int[]> acts = new ArrayList<>();
		int result = 0;
		if (order == 2 && RANDOM.nextBoolean()) {
			result = 3;
		} else {
			if (order == 0 && target >= 1 && target <= role.monsters.length && role.monsters[target - 1][1] > 0) {
				int[] weapon = role.items.get(42);
				int damage = 8 + 2 * role.stats[0] + (weapon == null ? 0 : weapon[6] / 2) + RANDOM.nextInt(5);
				role.monsters[target - 1][1] -= damage;
				acts.add(new int[] { 0, target, damage });
			}
			boolean alive = false;
			for (int i = 0; i < role.monsters.length; i++) {
				if (role.monsters[i][1] > 0) {
					alive = true;
					int damage = Math.max(1, 2 + 2 * role.monsters[i][0] + RANDOM.nextInt(3) - role.stats[3] / 4);
					damage = order == 1 ? Math.max(1, damage / 2) : damage;
					role.hp -= damage;
					acts.add(new int[] { i + 1, 0, damage });
					if (role.hp <= 0) {
						break;
					}
				}
			}
			result = !alive ? 1 : role.hp <= 0 ? 2 : 0;
		}
		Writer w = new Writer(15).tiny(acts.size());
		for (int[] a : acts) {
			w.tiny(a[0]).tiny(a[1]).int32(a[2]);
		}
		w.tiny(result);
		r.log = role.name + " battle order " + order + " -> " + acts.size() + " actions, hero hp " + Math.max(role.hp, 0)
				+ (result == 1 ? ", won" : result == 2 ? ", lost" : result == 3 ? ", escaped" : "");
		byte[] extra = new byte[0];
		if (result == 1) {
			int exp = 0;
			for (int[] m : role.monsters) {
				exp += 10 * m[0];
				role.kills += m[0] == 1 ? 1 : 0;
			}
			role.exp += exp;
			while (role.exp >= 30 * role.level) {
				role.exp -= 30 * role.level;
				role.level++;
				role.free += 5;
			}
			w.int32(exp).int32(5 * role.monsters.length).tiny(role.level);
			extra = join(stats(role), quests(role));
		}
		if (result != 0) {
			role.monsters = null;
			role.hp = result == 2 ? -1 : role.hp;
		}
		return join(w.packet(), extra);
	}

	/** Packet 8: free points, five stats, experience. */
	static byte[] stats(Role role) {
		Writer w = new Writer(8).tiny(role.free);
		for (int stat : role.stats) {
			w.tiny(stat);
		}
		return w.int32(role.exp).packet();
	}

	/** Packet 10: the given slots; an empty slot goes as all zeros. */
	static byte[] items(Role role, java.util.Collection<Integer> slots) {
		Writer w = new Writer(10).tiny(slots.size());
		for (int slot : slots) {
			int[] item = role.items.getOrDefault(slot, new int[13]);
			w.tiny(slot).tiny(item[0]).int32(item[1]).tiny(item[2]).tiny(item[3]).tiny(item[4]);
			for (int k = 5; k < 13; k++) {
				w.short16(item[k]);
			}
		}
		return w.packet();
	}

	/** Packet 12: the kill quest: id, name, text, target (kill, wolf, killed, to kill), finished. */
	static byte[] quests(Role role) {
		return new Writer(12).tiny(1).int32(5).text("清除野狼").text("村外的野狼伤了村民，#去杀死三只野狼。").tiny(1).tiny(0).tiny(1)
				.tiny(Math.min(role.kills, 3)).tiny(3).tiny(role.kills >= 3 ? 1 : 0).packet();
	}

	static byte[] join(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	boolean taken(String name) {
		for (Account a : accounts.values()) {
			for (Role role : a.roles) {
				if (role.name.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	static Writer roles(Writer w, Account a) {
		w.tiny(a.roles.size());
		for (Role role : a.roles) {
			w.int32(role.id).text(role.name).tiny(role.level).tiny(role.race).tiny(role.gender).tiny(0).tiny(0);
		}
		return w;
	}

	/** The server list a new client gets: notice, then name and address of each server. */
	static byte[] serverList() {
		Writer w = new Writer(1).tiny(0).tiny(1).text("欢迎").tiny(SERVERS.length);
		for (int i = 0; i < SERVERS.length; i++) {
			w.text((i + 1) + "区").text(SERVERS[i]).tiny(0);
		}
		return w.packet();
	}

	static int u16(byte[] b, int i) {
		return (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
	}

	/** Reads the tagged values the client writes (DataCodec.write*Tag). */
	static final class Reader {
		final byte[] b;
		int pos;
		String log = "";

		Reader(byte[] b, int pos) {
			this.b = b;
			this.pos = pos;
		}

		int tiny() {
			pos += 2;
			return b[pos - 1] & 0xff;
		}

		int int32() {
			pos += 5;
			return (b[pos - 4] & 0xff) << 24 | (b[pos - 3] & 0xff) << 16 | (b[pos - 2] & 0xff) << 8 | b[pos - 1] & 0xff;
		}

		String text() { // tag 4, length, then writeUTF's bytes
			int len = b[pos + 1] & 0xff;
			int utf = u16(b, pos + 2);
			String s = new String(b, pos + 4, utf, StandardCharsets.UTF_8);
			pos += 2 + len;
			return s;
		}
	}

	/** Writes one packet (type, length, values) tagged as DataCodec reads it, or untagged. */
	static final class Writer {
		final int type;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Writer(int type) {
			this.type = type;
		}

		Writer tag(int t) {
			if (!UNTAGGED) {
				out.write(t);
			}
			return this;
		}

		Writer tiny(int v) {
			tag(1).out.write(v);
			return this;
		}

		Writer short16(int v) {
			tag(2).out.writeBytes(new byte[] { (byte) (v >> 8), (byte) v });
			return this;
		}

		Writer int32(int v) {
			tag(3).out.writeBytes(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
			return this;
		}

		Writer text(String s) {
			ByteArrayOutputStream utf = new ByteArrayOutputStream();
			try {
				new DataOutputStream(utf).writeUTF(s);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			tag(4).out.write(utf.size());
			out.writeBytes(utf.toByteArray());
			return this;
		}

		byte[] packet() {
			byte[] p = out.toByteArray();
			byte[] all = new byte[p.length + 3];
			all[0] = (byte) type;
			all[1] = (byte) (p.length >> 8);
			all[2] = (byte) p.length;
			System.arraycopy(p, 0, all, 3, p.length);
			return all;
		}
	}
}
