/*
 * Plays one fight script against the stub game server: walk to a fighter, talk, fight and check
 * damage, money, the defence flag, potion use and escape. The expected names and numbers are what
 * the stub sends for the player "bat".
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.startWithServer();
	}

	/* 和武师说话, 关掉对话, 等战斗开始, 等可以下指令 */
	static void challenge() throws Exception {
		Harness.walk(Canvas.FIRE);
		Harness.waitFor(() -> ScrollList.instance != null, 5000);
		Harness.action(Canvas.FIRE);
		ready();
		assertEquals(MainCanvas.BATTLE, MainCanvas.state);
	}

	static void ready() throws Exception {
		Harness.waitFor(() -> MainCanvas.state == MainCanvas.BATTLE && MainCanvas.inputReady, 20000);
	}

	/**
	 * FIRE opens the command list and DOWN moves index rows: 0 attack, 1 defend, 2 items, 3
	 * escape.
	 */
	static void command(int index) throws Exception {
		Harness.action(Canvas.FIRE);
		for (int i = 0; i < index; i++) {
			Harness.action(Canvas.DOWN);
		}
		Harness.action(Canvas.FIRE);
	}

	static void backOnMap() throws Exception {
		Harness.waitFor(() -> MainCanvas.state == MainCanvas.WORLD && !MainCanvas.queue.hasWork(), 20000);
		WorldTest.at(6, 2);
	}

	@Test
	public void fightDefendUseItemAndEscape() throws Exception {
		Harness.loginToWorld("bat");
		Harness.walk(Canvas.UP);
		for (int i = 0; i < 4; i++) {
			Harness.walk(Canvas.RIGHT);
		}
		Harness.walk(Canvas.UP);
		challenge();
		assertEquals(8, GameUtils.pieceIndex);
		assertEquals("山贼(2)", Role.partySlots[8].name);
		assertNotNull(MapRenderer.imageCache.get(2));
		// Painting holds the canvas lock, as the frame loop does.
		synchronized (MainMidlet.canvas) {
			WorldTest.paint(); // 战场, 血条, 光标都画得出来
		}
		// DOWN skips the empty slot 9 and lands on the next enemy, slot 10.
		Harness.action(Canvas.DOWN);
		assertEquals(10, GameUtils.pieceIndex);
		int money = Role.money;
		command(0);
		Harness.waitLabel(-10, "体力-20");
		Harness.waitLabel(-10, "体力-6");
		ready();
		assertEquals(0, Role.partySlots[10].hp);
		assertEquals(94, Role.hero.hp);
		Harness.action(Canvas.DOWN);
		command(0);
		Harness.waitLabel(-10, "钱+30");
		assertEquals(money + 30, Role.money);
		backOnMap();
		assertTrue(Role.hero.leader == null);

		assertEquals(0, Role.hero.rank); // 还面朝武师
		challenge();
		command(1);
		Harness.waitLabel(-10, "体力-3"); // 防御只掉三
		assertTrue((Role.hero.state & 16) != 0);
		ready();
		assertEquals(88, Role.hero.hp);
		Item2 potion = Item2.findByItemId(5001);
		command(2);
		Harness.action(Canvas.FIRE);
		Harness.waitLabel(-10, "体力+12");
		assertEquals(2, potion.quantity);
		ready();
		// Escaping returns to the map and leaves the potion count where the item use left it.
		command(3);
		backOnMap();
		assertEquals(2, Item2.findByItemId(5001).quantity);
	}
}
