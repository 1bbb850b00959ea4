/*
 * Logs in against the stub server and checks saved settings, refused names and passwords, network
 * error banners and tile caching across logins.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.startWithServer();
	}

	@Test
	public void settingsAreSavedAndLoadedBack() throws Exception {
		// An empty name is refused but still saves its settings; then "kay" is saved with
		// remembering off.
		Harness.login("", "secret");
		MainCanvas.options.setSelectedFlags(new boolean[] { true, true, false, false });
		MainMidlet.canvas.commandAction(MainCanvas.okCommand, MainCanvas.loginForm);
		MainCanvas.nameField.setString("kay");
		MainCanvas.options.setSelectedFlags(new boolean[] { false, false, true, true });
		MainMidlet.canvas.commandAction(MainCanvas.okCommand, MainCanvas.loginForm);
		// Clearing the fields shows that loadSave restores them.
		GameUtils.userName = GameUtils.password = "";
		GameUtils.rememberLogin = GameUtils.vibrateEnabled = GameUtils.fullScreen = GameUtils.useGateway = false;
		GameUtils.loadSave();
		assertEquals("kay", GameUtils.userName);
		assertEquals("", GameUtils.password); // 不记住密码
		assertFalse(GameUtils.rememberLogin);
		assertTrue(GameUtils.fullScreen && GameUtils.useGateway && !GameUtils.vibrateEnabled);
		// 经网关: 请求到达替身时仍带真实主机
		Harness.waitFor(() -> MainCanvas.state == MainCanvas.WORLD, 10000);
		// Turned off once the login is done, so later requests go direct.
		GameUtils.useGateway = false;
		// The request that went through the gateway carries the real host in an X-Online-Host
		// header naming the stub's port.
		Harness.waitFor(() -> Harness.serverLog.stream()
				.filter(l -> l.startsWith("GET /login?u=00036B6179") && l.endsWith("X-Online-Host: 127.0.0.1:" + Harness.port))
				.count() == 1, 5000);
	}

	@Test
	public void loginShowsWorldAndCachesTiles() throws Exception {
		long before = Harness.count("/tiles?id=");
		Harness.loginToWorld("amy");
		assertEquals("城外", MapRenderer.mapName);
		assertEquals(10, MainCanvas.map.mapWidth);
		assertEquals(3, MainCanvas.map.passTable.length);
		assertEquals(2, MainCanvas.map.objectTable.length);
		assertEquals(3, MainCanvas.map.tiles.length); // 两套图块, 第二套接在后面
		assertEquals("amy", Role.hero.name);
		assertEquals(3, Role.roleTable.size());
		// Both tile sets are fetched once; the second login reads them from the cache, so the
		// count stays the same.
		Harness.assertCount(before + 2, "/tiles?id=");
		Harness.loginToWorld("amy");
		Harness.assertCount(before + 2, "/tiles?id=");
	}

	@Test
	public void emptyNameAndWrongPasswordAreRefused() throws Exception {
		Harness.login(" ", "x");
		long logins = Harness.count("GET /login?");
		Thread.sleep(500);
		assertEquals(logins, Harness.count("GET /login?")); // 空名字不发请求, 停在表单 (提示框)
		// The alert, not the canvas, is on screen.
		assertNotSame(MainMidlet.canvas, MainMidlet.display.getCurrent());
		Harness.login("bob", "one");
		Harness.waitFor(() -> MainCanvas.state == MainCanvas.WORLD, 10000);
		Harness.login("bob", "two");
		Harness.waitBanner("密码错误");
		// A wrong password leaves the state at MENU.
		assertEquals(MainCanvas.MENU, MainCanvas.state);
	}

	@Test
	public void networkErrorsGiveBanners() throws Exception {
		Harness.loginToWorld("cat");
		MainCanvas.send("nothing", "");
		// An unknown path makes the stub answer 404; port 1 has no listener, so the banner shows
		// RequestQueue.lastStatus.
		Harness.waitBanner("网络错误:404");
		String host = GameUtils.serverHosts[0];
		GameUtils.serverHosts[0] = "127.0.0.1:1";
		Harness.login("cat", "pw");
		Harness.waitBanner("网络错误:errorPos=");
		GameUtils.serverHosts[0] = host;
	}
}
