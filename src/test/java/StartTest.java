/*
 * Starts the device and checks that the first screen is the three-entry server menu, that the last
 * host uses the test port, and that body image 5 is loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsServerList() throws Exception {
		Harness.start();
		assertEquals(MainCanvas.MENU, MainCanvas.state);
		assertEquals(3, ScrollList.instance.itemCount);
		assertEquals(GameUtils.serverNames[1], ScrollList.instance.itemLines[1][0]);
		assertNotNull(MainCanvas.map.bodyImages[5]);
		assertEquals("127.0.0.1:" + Harness.port, GameUtils.serverHosts[2]);
	}
}
