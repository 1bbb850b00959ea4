/*
 * Checks that cached records belong to the current heroId: a record stored for one hero reads back
 * for that hero, is absent for another, and the test expects record 6 to be gone once the first
 * hero reads again.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameUtilsTest {

	@BeforeClass
	public static void device() throws Exception {
		Harness.start();
	}

	@Test
	public void cacheSlotsBelongToOnePlayer() {
		GameUtils.heroId = 1001;
		assertNull(GameUtils.getCachedRecord(5));
		assertTrue(GameUtils.putCachedRecord(5, new byte[] { 1, 2 }));
		assertTrue(GameUtils.putCachedRecord(6, new byte[] { 3 }));
		assertArrayEquals(new byte[] { 1, 2 }, GameUtils.getCachedRecord(5));
		assertArrayEquals(new byte[] { 3 }, GameUtils.getCachedRecord(6));
		GameUtils.heroId = 1002;
		assertNull(GameUtils.getCachedRecord(5));
		GameUtils.heroId = 1001;
		assertNull(GameUtils.getCachedRecord(6));
	}
}
