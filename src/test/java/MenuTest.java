/*
 * Drives the in-game menu with key and action presses after logging in, and checks the item list,
 * the status list and the exit against the test server. menu(n) presses key -6, moves down n
 * entries and fires. pick waits until the queue is idle and listKind is 2, then selects the entry
 * whose name matches. The class starts the server once, and each test logs in under its own user
 * name.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.startWithServer();
	}

	/* 打开游戏菜单的第 n 项 */
	static void menu(int n) {
		Harness.key(-6);
		for (int i = 0; i < n; i++) {
			Harness.action(Canvas.DOWN);
		}
		Harness.action(Canvas.FIRE);
	}

	/* 在物品列表里选中名字为 name 的物品 */
	static void pick(String name) throws Exception {
		// The search below has no bound, so a name that is missing from listedItems ends in an
		// array index exception rather than a failed assertion.
		Harness.waitFor(() -> !MainCanvas.queue.hasWork() && MainCanvas.listKind == 2, 5000);
		int i = 0;
		while (!MainCanvas.listedItems[i].name.equals(name)) {
			i++;
		}
		ScrollList.instance.select(i);
		Harness.action(Canvas.FIRE);
	}

	@Test
	public void equipAndUnequipWithRefusals() throws Exception {
		Harness.loginToWorld("ivy");
		menu(0);
		assertEquals(12, ScrollList.instance.itemCount);
		int sword = java.util.Arrays.asList(MainCanvas.listedItems).indexOf(Item2.findById(3));
		assertEquals("*武器 铁剑", ScrollList.instance.itemLines[sword][0]);
		pick("长剑");
		Harness.waitBanner("换下了铁剑");
		// Harness.count matches the equipment line that GameServer prints, so this waits until the
		// server holds key 4, the long sword, as the weapon with no armour.
		Harness.waitFor(() -> Harness.count("weapon 4, armour -1") == 1, 5000);
		pick("长剑");
		Harness.waitBanner("卸下了长剑");
		pick("重剑");
		Harness.waitBanner("需要力50");
		Harness.waitFor(() -> { // 横幅的黑字画在开着的物品列表上面
			int[] px = WorldTest.pixels(WorldTest.paint());
			// The scan starts at the bottom lineHeight rows of the screen, where the banner text
			// falls. A black pixel there counts only while the item list is still open.
			for (int i = (GameUtils.screenHeight - GameUtils.lineHeight) * GameUtils.screenWidth; i < px.length; i++) {
				if ((px[i] & 0xFFFFFF) == 0) {
					return MainCanvas.listKind == 2;
				}
			}
			return false;
		}, 5000);
		pick("剑谱六");
		Harness.waitBanner("技能栏已满");
		pick("剑谱一");
		Harness.waitBanner("卸下了剑谱一");
		pick("剑谱六");
		Harness.waitBanner("装备了剑谱六");
		pick("长剑");
		Harness.waitFor(() -> Harness.count("weapon 4, armour -1") == 2, 5000);
		Harness.key(-7);
		assertNull(ScrollList.instance);
		// Logging in again reloads the hero from the server, so these checks show the choices were
		// stored there. Slot 4 holds key 4, and the skill slots hold 12 but no longer 7.
		Harness.loginToWorld("ivy");
		assertEquals(4, Role.hero.slot4Item);
		String skills = java.util.Arrays.toString(Role.skillSlots);
		assertTrue(skills, skills.contains("12") && !skills.contains("7"));
	}

	@Test
	public void statusListsAttributesTitleAndCalling() throws Exception {
		Harness.loginToWorld("sam");
		menu(1);
		assertEquals(3, MainCanvas.listKind);
		ScrollList list = ScrollList.instance;
		assertEquals("sam", list.itemLines[0][0]);
		assertEquals("县丞", list.itemLines[1][0]);
		assertEquals("战士", list.itemLines[2][0]);
		assertEquals("体力", list.itemLines[3][0]);
		assertEquals(100, list.itemNumbers[3]);
		assertEquals(10, list.itemNumbers[3 + 18]);
	}

	@Test
	public void exitSavesAndEnds() throws Exception {
		Harness.loginToWorld("eve");
		// level is set before the exit entry and cleared after it. The 2 that loadSave reads back
		// can only come from what the exit saved.
		GameUtils.level = 2;
		menu(3);
		GameUtils.level = 0;
		GameUtils.loadSave();
		assertEquals(2, GameUtils.level);
		assertEquals("eve", GameUtils.userName);
	}
}
