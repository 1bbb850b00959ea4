/*
 * Plays the world map against the test server: walking and being blocked, talking to an NPC
 * through its script, portals between maps, and the debug keys. paint renders the canvas into an
 * off-screen Image, and pixels reads it back as ARGB ints; MenuTest uses both as well.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.startWithServer();
	}

	static void at(int x, int y) {
		assertEquals(x + "," + y, Role.hero.posX + "," + Role.hero.posY);
	}

	@Test
	public void walkStopsAtWallRockAndEdgeAndTrailReachesServer() throws Exception {
		Harness.loginToWorld("wal");
		// GameServer starts players on map 1 at (2,4). That map has wall tiles at row 2, columns 2
		// to 4, and a rock object at (5,4), so the right step from (4,4) is refused.
		at(2, 4);
		Harness.walk(Canvas.UP);
		at(2, 3);
		Harness.walk(Canvas.UP); // 墙
		at(2, 3);
		// rank follows the last direction walked: 0 after the step up, 1 after the steps right.
		assertEquals(0, Role.hero.rank);
		Harness.walk(Canvas.RIGHT);
		Harness.walk(Canvas.RIGHT);
		Harness.walk(Canvas.DOWN);
		Harness.walk(Canvas.RIGHT); // 石头
		at(4, 4);
		assertEquals(1, Role.hero.rank);
		// Four left steps take x from 4 to 0, and the fifth is refused at the map edge.
		for (int i = 0; i < 5; i++) {
			Harness.walk(Canvas.LEFT); // 地图边
		}
		at(0, 4);
		assertEquals(0, Role.hero.pixelX);
		// An empty act sends the trail. The server replays it from the entry tile and prints the
		// hero at (0,4) on map 1.
		MainCanvas.act("");
		Harness.waitFor(() -> Harness.count("at map 1 (0,4)") == 1, 10000);
	}

	@Test
	public void talkRunsScriptAndRecruitFollows() throws Exception {
		Harness.loginToWorld("tom");
		// NPC 5001 stands at (2,6), so one step down to (2,5) puts the hero next to it, and FIRE
		// starts the talk.
		Harness.walk(Canvas.DOWN);
		Harness.walk(Canvas.FIRE);
		Harness.waitFor(() -> ScrollList.instance != null, 5000);
		assertTrue(ScrollList.instance.detailLines[0][0].startsWith("阿青: "));
		Harness.action(Canvas.FIRE); // 对话
		Harness.waitFor(() -> ScrollList.instance != null && ScrollList.instance.itemCount == 2, 5000);
		Harness.action(Canvas.DOWN);
		Harness.action(Canvas.FIRE); // 不了
		// The second option sends answer 2 for event 1. The server logs it and recruits only on
		// answer 1.
		Harness.waitFor(() -> ScriptEvent.eventList == null && Harness.count("event 1 -> 2") == 1, 5000);
		assertTrue(Role.hero.isSolo());
		Harness.walk(Canvas.FIRE);
		Harness.waitFor(() -> ScrollList.instance != null, 5000);
		Harness.action(Canvas.FIRE);
		Harness.waitFor(() -> ScrollList.instance != null && ScrollList.instance.itemCount == 2, 5000);
		Harness.action(Canvas.FIRE); // 好啊
		// The first option makes the server add 5001 to the group, and the script's type 7 event
		// joins it to the hero.
		Harness.waitBanner("[阿青]加入了[tom]的队伍");
		Harness.waitFor(() -> ScriptEvent.eventList == null && !MainCanvas.queue.hasWork(), 5000);
		Role ally = Role.findRoleById(5001);
		assertSame(Role.hero, ally.leader);
		// After two steps up, the follower ends one tile behind, at (2,4), where the hero stood
		// before the last step.
		Harness.walk(Canvas.UP);
		Harness.walk(Canvas.UP);
		Harness.waitFor(() -> ScriptEvent.isModelFree(ally), 5000);
		at(2, 3);
		assertEquals("2,4", ally.posX + "," + ally.posY);
	}

	@Test
	public void portalChangesMapAndBack() throws Exception {
		Harness.loginToWorld("max");
		// Down to (2,5), six steps right to (8,5), then down onto the portal at (8,6), which leads
		// to map 2 at (1,1). There, five steps right and three down reach the portal at (6,4),
		// which leads back to map 1 at (7,6).
		Harness.walk(Canvas.DOWN);
		for (int i = 0; i < 6; i++) {
			Harness.walk(Canvas.RIGHT);
		}
		Harness.walk(Canvas.DOWN);
		Harness.waitFor(() -> MapRenderer.loadedMapId == 2 && Role.dataLoaded, 10000);
		assertEquals("山谷", MapRenderer.mapName);
		at(1, 1);
		for (int i = 0; i < 5; i++) {
			Harness.walk(Canvas.RIGHT);
		}
		for (int i = 0; i < 3; i++) {
			Harness.walk(Canvas.DOWN);
		}
		Harness.waitFor(() -> MapRenderer.loadedMapId == 1 && Role.dataLoaded, 10000);
		at(7, 6);
	}

	@Test
	public void debugViewAndWallPass() throws Exception {
		Harness.loginToWorld("dee");
		Image plain = paint();
		// '0' toggles debugMode, which changes the painted frame. '#' toggles wallFlag, which lets
		// the hero step onto the wall at (2,2). Pressing both keys again turns both off.
		Harness.key('0');
		assertTrue(MapRenderer.debugMode);
		assertFalse(java.util.Arrays.equals(pixels(plain), pixels(paint())));
		Harness.walk(Canvas.UP);
		Harness.walk(Canvas.UP);
		at(2, 3);
		Harness.key('#');
		Harness.walk(Canvas.UP); // 穿墙
		at(2, 2);
		Harness.key('#');
		Harness.key('0');
		assertFalse(MapRenderer.debugMode || MapRenderer.wallFlag);
	}

	static Image paint() {
		Image img = Image.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
		MainMidlet.canvas.paint(img.getGraphics());
		return img;
	}

	static int[] pixels(Image img) {
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return rgb;
	}
}
