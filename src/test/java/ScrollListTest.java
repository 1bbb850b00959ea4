/*
 * Unit checks for ScrollList key handling and for GameUtils.splitTextByWidth, run on the device
 * from Harness.start. handleKey returns -1 while the list stays open and the chosen index on
 * confirm. Here '2' moves the selection up and '8' moves it down, both wrapping at the ends, and
 * '5' confirms.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollListTest {

	@BeforeClass
	public static void device() throws Exception {
		Harness.start();
	}

	@Test
	public void selectionWrapsAndConfirmReturnsIndex() {
		ScrollList list = new ScrollList(-1, -1, -1, -1, new String[] { "a", "b", "c" }, null, -1, -1, -1, -1, null);
		assertEquals(-1, list.handleKey('2', 0));
		assertEquals(2, list.selected);
		assertEquals(-1, list.handleKey('8', 0));
		assertEquals(0, list.selected);
		list.handleKey('8', 0);
		assertEquals(1, list.handleKey('5', 0));
		assertEquals(1, ScrollList.lastSelected);
	}

	@Test
	public void detailPagesStepBeforeConfirm() {
		ScrollList list = new ScrollList(-1, -1, -1, -1, null, null, -1, -1, -1, -1, new String[] { "p1", "p2\n\n\n\n\n\n\n\n\n" });
		list.handleKey('7', 0);
		// After '7', the first '5' is taken as a page step and returns -1; only the next '5'
		// confirms.
		assertEquals(-1, list.handleKey('5', 0));
		assertEquals(0, list.detailScroll); // 翻页从头显示, 范围按这一页算
		// p2 splits at its nine newlines into ten lines, so detailTotal is ten line heights.
		assertEquals(10 * GameUtils.lineHeight, list.detailTotal);
		assertEquals(1, list.handleKey('5', 0));
	}

	@Test
	public void splitTextByWidthWrapsAndKeepsNewlines() {
		String text = "一二三四五六七八九十一二三四五六七八九十";
		int w = GameUtils.font.charWidth('一') * 5;
		String[] lines = GameUtils.splitTextByWidth(text, GameUtils.font, w);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(GameUtils.font.stringWidth(lines[i]) <= w);
			all.append(lines[i]);
		}
		assertEquals(text, all.toString());
		assertTrue(lines.length > 4);
		// An explicit newline breaks the line even when the width allows more. A null text gives a
		// single error line instead of throwing.
		assertArrayEquals(new String[] { "ab", "c" }, GameUtils.splitTextByWidth("ab\nc", GameUtils.font, 500));
		assertEquals("BUG split: null", GameUtils.splitTextByWidth(null, GameUtils.font, 10)[0]);
	}
}
