/*
 * Drives the game in tests: it starts the emulator headless in this process, optionally launches
 * the stub game server as a child process, injects keys and polls for conditions. Each poll holds
 * the canvas lock, so a condition sees the state between frames and never in the middle of a
 * reply.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/* 测试用: 起游戏服务器替身, 在本进程内启动 MIDlet, 按键 */
public class Harness {

	public static final List<String> serverLog = new Vector<>();
	public static int port;

	/* 不起服务器, 端口指向一个没人听的端口 */
	public static void start() throws Exception {
		port = freePort();
		startMidlet();
	}

	public static void startWithServer() throws Exception {
		port = freePort();
		// The stub source is run by the java launcher. Its first output line must announce the
		// server, and a daemon thread copies every later line into serverLog.
		Process p = new ProcessBuilder("java", "stubs/GameServer.java", "" + port).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		String first = r.readLine();
		if (first == null || !first.startsWith("GameServer on")) {
			throw new IllegalStateException("server: " + first);
		}
		Thread t = new Thread(() -> {
			try {
				for (String line; (line = r.readLine()) != null;) {
					serverLog.add(line);
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		startMidlet();
	}

	static void startMidlet() throws Exception {
		// A copy of the jad with the host port replaced, so the game reaches this run's server.
		File jad = File.createTempFile("local", ".jad");
		jad.deleteOnExit();
		Files.writeString(jad.toPath(), Files.readString(new File("stubs/local.jad").toPath()).replace("127.0.0.1:8080",
				"127.0.0.1:" + port));
		Thread t = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--propertiesjad", jad.getPath(),
				"--appclassloader", "system", "MainMidlet" }));
		t.setDaemon(true);
		t.start();
		// Startup is complete once the canvas exists and the server list is shown.
		waitFor(() -> MainMidlet.canvas != null && ScrollList.instance != null, 20000);
	}

	static int freePort() throws Exception {
		// Returns the port of a socket that is closed again; start() leaves nothing listening
		// there, so requests fail.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void action(int gameAction) {
		MainMidlet.canvas.keyPressed(MainMidlet.canvas.getKeyCode(gameAction));
	}

	/* 在服务器列表上选第一个, 填表单, 确定, 等地图出现 */
	public static void login(String name, String password) throws Exception {
		// Waiting first keeps old replies from switching the state after it is reset to MENU.
		waitFor(() -> !MainCanvas.queue.hasWork(), 20000); // 上一次的应答都处理完
		MainCanvas.state = MainCanvas.MENU;
		MainCanvas.showServers();
		action(Canvas.FIRE);
		MainCanvas.nameField.setString(name);
		MainCanvas.passwordField.setString(password);
		// Calls commandAction directly, as if OK were pressed on the form.
		MainMidlet.canvas.commandAction(MainCanvas.okCommand, MainCanvas.loginForm);
	}

	public static void loginToWorld(String name) throws Exception {
		MapRenderer.player = null;
		login(name, "pw");
		waitFor(() -> MainCanvas.state == MainCanvas.WORLD && MapRenderer.player != null && Role.dataLoaded
				&& MainMidlet.canvas.tileSetsLoaded == MainCanvas.tileSetIds.length, 10000);
	}

	/* 走一步 (或只转身), 等英雄停下 */
	public static void walk(int gameAction) throws Exception {
		action(gameAction);
		waitFor(() -> ScriptEvent.isModelFree(Role.hero) && !MainCanvas.queue.hasWork(), 10000);
	}

	public static void key(int code) {
		MainMidlet.canvas.keyPressed(code);
	}

	/* 横幅是 pendingRoles 里 type -20 的角色 */
	public static void waitBanner(String text) throws Exception {
		waitLabel(-20, text);
	}

	/* 飘字是 type -10 */
	public static void waitLabel(int type, String text) throws Exception {
		waitFor(() -> {
			// toArray takes a snapshot because the game thread changes the list.
			for (Object o : Role.pendingRoles.toArray()) {
				if (((Role) o).type == type && ((Role) o).name.contains(text)) {
					return true;
				}
			}
			return false;
		}, 10000);
	}

	public static long count(String s) {
		return serverLog.stream().filter(l -> l.contains(s)).count();
	}

	/* 服务器的日志由另一个线程读进来, 比应答晚到: 等它到齐再比 */
	public static void assertCount(long n, String s) throws Exception {
		// A timeout is swallowed so assertEquals reports the real count.
		try {
			waitFor(() -> count(s) >= n, 5000);
		} catch (AssertionError e) {
		}
		org.junit.Assert.assertEquals(s, n, count(s));
	}

	public interface Cond {
		boolean ok() throws Exception;
	}

	/* 在两帧之间看状态 */
	static boolean check(Cond c) throws Exception {
		if (MainMidlet.canvas == null) {
			return c.ok();
		}
		synchronized (MainMidlet.canvas) {
			return c.ok();
		}
	}

	public static void waitFor(Cond c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check(c)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
