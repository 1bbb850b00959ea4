/*
 * Takes the top-up offer from the game menu against the test server. It cancels once, then
 * confirms, and checks which pay pages were fetched and with which Referer headers. offer opens
 * menu entry 2 and waits for the detail list, listKind 4.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PayTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.startWithServer();
	}

	static void offer() throws Exception {
		MenuTest.menu(2);
		Harness.waitFor(() -> MainCanvas.listKind == 4, 10000);
		assertTrue(ScrollList.instance.detailLines[0][0].startsWith("充值十元"));
	}

	@Test
	public void payFollowsPagesAndShowsUnpaid() throws Exception {
		Harness.loginToWorld("pat");
		offer();
		Harness.action(Canvas.DOWN);
		Harness.action(Canvas.FIRE); // 取消
		assertNull(ScrollList.instance);
		offer();
		Harness.action(Canvas.FIRE);
		Harness.waitBanner("尚未付费");
		String page = "http://127.0.0.1:" + Harness.port + "/wap/";
		Harness.assertCount(1, "GET /wap/pay?gd=1001&x=/");
		Harness.assertCount(1, "GET /wap/confirm?gd=1001&fee=10&x=/  Referer: " + page + "pay?gd=1001");
		Harness.assertCount(1, "GET /wap/done?gd=1001&x=/  Referer: " + page + "confirm?gd=1001&fee=10");
		// The server's check always answers unpaid, so the pay count stays 0. Pointing baseUrl at
		// port 1 makes the next offer fail with -99.
		Harness.assertCount(3, "GET /cm/gamevalid?gd=1001&gs=0&gn=");
		assertEquals(0, PayInfo.payCount);
		PayInfo.baseUrl = "http://127.0.0.1:1/cm/gamevalid";
		MenuTest.menu(2);
		Harness.waitBanner("计费错误:-99");
	}
}
