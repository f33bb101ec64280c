/*
 * Drives a Handset's login screens with key presses against a server process that is started once
 * per class, and reads screen state through Handset.num and Handset.text. The static helpers are
 * shared. LeaveTest and MenuTest reuse startServer and stopServer, and loggedIn registers a fresh
 * account and logs it in, ending on state 20. Every helper waits on particular login.state values,
 * so a step that leaves the handset on another screen stalls the next waitFor until its timeout.
 * Other classes reach the server through LoginTest.server, which the version test replaces and
 * then restores.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** The login screens against the game server stand-in on this machine. */
public class LoginTest {
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7;
	/**
	 * Replaced in aClientBelowTheMinimumVersionIsSentToTheDownload. Its finally block always
	 * restarts the server with no extra settings, so the tests that follow see the default server.
	 */
	static StandIn server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandIn();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	static Handset start() throws Exception {
		Handset h = Handset.start(new MemoryRecordStoreManager());
		// Every helper that walks the main menu expects the handset to start at state 10.
		h.waitFor("login.state", 10);
		return h;
	}

	/** Moves the cursor of the current screen to the given line and presses fire. */
	static void choose(Handset h, int line) throws Exception {
		for (int i = 0; i < 10 && h.num("login.cursorIndex") != line; i++) {
			h.key(h.num("login.cursorIndex") < line ? DOWN : UP);
		}
		h.key(FIRE);
	}

	/** Main menu → 注册: account and password typed, submitted; returns the screen that answers. */
	static int register(Handset h, String account, String password) throws Exception {
		choose(h, 1);
		h.waitFor("login.state", 12);
		choose(h, 0);
		h.type(account);
		choose(h, 1);
		h.type(password);
		return submit(h, 2);
	}

	/** Server list → the first server → log in; returns the screen that answers. */
	static int login(Handset h, String account, String password) throws Exception {
		// Expects the server list (state 14). Fire takes the first server, and state 16 then
		// offers the same field and send lines as registration.
		h.waitFor("login.state", 14);
		h.key(FIRE);
		h.waitFor("login.state", 16);
		choose(h, 0);
		h.type(account);
		choose(h, 1);
		h.type(password);
		return submit(h, 2);
	}

	/** Chooses the line that sends a message, waits out the waiting screen (86); returns the screen that answers. */
	static int submit(Handset h, int line) throws Exception {
		// Records the state before sending so that an answer shows as a change, and ignores state
		// 86 while it lasts. After 15 seconds it returns the current state anyway, so a timeout
		// surfaces as a failed assertEquals in the caller.
		int before = h.num("login.state");
		choose(h, line);
		long end = System.currentTimeMillis() + 15000;
		while ((h.num("login.state") == before || h.num("login.state") == 86) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return h.num("login.state");
	}

	static Handset loggedIn(String account) throws Exception {
		Handset h = start();
		// 85 is the answer to a new account. Fire then moves to the server list that login waits
		// for.
		assertEquals(85, register(h, account, "pw01"));
		h.key(FIRE);
		// 20 is the answer to an accepted password, the role list screen read by roleCount.
		assertEquals(20, login(h, account, "pw01"));
		return h;
	}

	@Test
	public void registerANewAccountThenATakenOne() throws Exception {
		Handset h = start();
		choose(h, 1);
		h.waitFor("login.state", 12);
		h.key(FIRE);
		h.type("abc"); // 少于 4 个字符
		h.key(FIRE);
		h.type("一二三四五六七八九十"); // 宽度 20, 多于 12 个字符
		// Neither too-short nor too-wide input is kept, so the field must still be empty.
		assertEquals("", h.text("login.accountText"));
		h.key(BACK);
		assertEquals(85, register(h, "reg1", "pw01"));
		// Waits until the server process prints its line for a new registration of this account.
		server.await("register reg1: new");
		h.key(FIRE);
		h.waitFor("login.state", 14);
		h.key(BACK);
		// The same account a second time answers 84 with a message containing '已被注册'.
		assertEquals(84, register(h, "reg1", "pw02"));
		assertTrue(h.text("login.messageBuffer").contains("已被注册"));
	}

	@Test
	public void theServerListIsFetchedShownAndAChosenServerConnected() throws Exception {
		Handset h = start();
		h.key(FIRE);
		h.waitFor("login.state", 14);
		assertEquals(1, h.num("login.serverCount"));
		assertEquals("1区", h.text("login.serverNames.0"));
		h.key(FIRE);
		// Choosing the listed server passes through state 18 before the login form (16), and it
		// leaves host and port set to that entry.
		h.waitFor("login.state", 18);
		h.waitFor("login.state", 16);
		assertEquals("127.0.0.1", h.text("client.host"));
		assertEquals(7974, h.num("client.port"));
		server.await("port 7974: new client");
	}

	@Test
	public void logInListsTheRolesAndAWrongPasswordIsRefused() throws Exception {
		Handset h = start();
		assertEquals(85, register(h, "log1", "pw01"));
		h.key(FIRE);
		// A wrong password answers 84 with the message '密码错误'. BACK then returns to the login
		// form.
		assertEquals(84, login(h, "log1", "wrong"));
		assertEquals("密码错误", h.text("login.messageBuffer"));
		h.key(BACK);
		h.waitFor("login.state", 16);
		h.key(BACK); // 回到服务器列表 (经默认服务器)
		assertEquals(20, login(h, "log1", "pw01"));
		assertEquals(0, h.num("login.roleCount"));
	}

	@Test
	public void createRolesUpToThree() throws Exception {
		Handset h = loggedIn("role1");
		// The repeated name is refused with '昵称已被使用', so three of the four attempts create a role.
		String[] names = { "甲一号", "甲一号", "乙二号", "丙三号" };
		int made = 0;
		for (String name : names) {
			choose(h, 1);
			h.waitFor("login.state", 22);
			choose(h, 2);
			h.type(name);
			assertEquals(84, submit(h, 3));
			if (h.text("login.messageBuffer").equals("创建成功")) {
				made++;
			} else {
				assertEquals("昵称已被使用", h.text("login.messageBuffer"));
				// The refusal screen needs an extra BACK before the common BACK returns to the
				// role list.
				h.key(BACK);
			}
			h.key(BACK);
			h.waitFor("login.state", 20);
			assertEquals(made, h.num("login.roleCount"));
		}
		assertEquals(3, made);
		assertEquals("丙三号", h.text("login.roles.2.name"));
		// With three roles, choosing the create line no longer opens state 22, and the handset
		// stays on 20.
		choose(h, 1); // 第四个角色
		assertEquals(20, h.num("login.state"));
	}

	@Test
	public void changePasswordChecksLocallyThenOnlyTheNewOneLogsIn() throws Exception {
		Handset h = loggedIn("pass1");
		choose(h, 2);
		h.waitFor("login.state", 24);
		// Sending with both fields empty gets '长度不符合规范' at once, without waiting on submit.
		choose(h, 2);
		assertEquals("长度不符合规范", h.text("login.messageBuffer"));
		h.key(BACK);
		choose(h, 0);
		h.type("newpw1");
		choose(h, 1);
		h.type("newpw2");
		choose(h, 2);
		assertEquals("两个密码不同", h.text("login.messageBuffer"));
		h.key(BACK);
		choose(h, 1);
		h.type("newpw1");
		assertEquals(84, submit(h, 2));
		assertEquals("密码已修改", h.text("login.messageBuffer"));
		// Three BACKs return to the login form (16). One more BACK reaches the server list through
		// the default server, as login expects.
		h.keys(BACK, BACK, BACK);
		h.waitFor("login.state", 16);
		h.key(BACK);
		// The old password is now refused with 84. Two BACKs return to the server list for the new
		// one.
		assertEquals(84, login(h, "pass1", "pw01"));
		h.keys(BACK, BACK);
		assertEquals(20, login(h, "pass1", "newpw1"));
	}

	@Test
	public void leavingTheLoginScreenReconnectsToTheDefaultServer() throws Exception {
		Handset h = start();
		h.key(FIRE);
		h.waitFor("login.state", 14);
		h.key(FIRE);
		h.waitFor("login.state", 16);
		// BACK from the login form passes state 19 and then returns to 14, with the client on port
		// 7456 rather than the listed server's port.
		h.key(BACK);
		h.waitFor("login.state", 19);
		h.waitFor("login.state", 14);
		assertEquals(7456, h.num("client.port"));
		server.await("port 7456: new client");
	}

	@Test
	public void eachConnectionModeCarriesALogIn() throws Exception {
		// After i RIGHT presses on the settings screen (state 26), client.mode must read i. The
		// server log names the mode as modes[i].
		String[] modes = { "WAP", "NET1", "NET2" };
		for (int mode = 0; mode < 3; mode++) {
			Handset h = start();
			choose(h, 2);
			h.waitFor("login.state", 26);
			for (int i = 0; i < mode; i++) {
				h.key(RIGHT);
			}
			h.key(BACK);
			h.waitFor("login.state", 10);
			assertEquals(mode, h.num("client.mode"));
			assertEquals(85, register(h, "mode" + mode, "pw01"));
			h.key(FIRE);
			assertEquals(20, login(h, "mode" + mode, "pw01"));
			// Both parts must appear in one printed line, so the login is tied to that mode's
			// connection.
			server.await(modes[mode] + " port 7974", "login mode" + mode);
		}
	}

	@Test
	public void aClientBelowTheMinimumVersionIsSentToTheDownload() throws Exception {
		server.close();
		// Restarted with system properties that set the minimum client version and the download
		// address the server hands out.
		server = new StandIn("-Dgame.minVersion=21", "-Dgame.download=http://127.0.0.1:8080/new.jad");
		try {
			Handset h = start();
			final List<String> requests = new ArrayList<String>();
			final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
			// A dynamic proxy records each platformRequest argument and forwards every call to the
			// real emulator, so the download request can be checked without the emulator acting on
			// it first.
			MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { MicroEmulator.class }, (p, m, args) -> {
						if (m.getName().equals("platformRequest")) {
							requests.add((String) args[0]);
						}
						return m.invoke(emulator, args);
					}));
			h.key(FIRE);
			// 88 is the screen for a client below the minimum version. Fire there issues the
			// request.
			assertEquals(88, login(h, "old1", "pw01"));
			h.key(FIRE);
			// The pause gives the handset time to act on the key before the recorded requests are
			// compared.
			Thread.sleep(300);
			assertEquals("[http://127.0.0.1:8080/new.jad]", requests.toString());
		} finally {
			server.close();
			server = new StandIn();
		}
	}
}
