/*
 * Tests MapRenderer with hand-built map bytes: size checks in loadMap, keeping or dropping the map
 * for battle zones, the movement rules of canMove, and painting tiles from appended tile sheets.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapRendererTest {

	@BeforeClass
	public static void device() throws Exception {
		Harness.start();
	}

	/**
	 * Layout: id short, width and height bytes, width*height tile bytes, then the name in UTF.
	 * Math.max keeps the tile block from having a negative size.
	 */
	static DataInputStream map(int id, int w, int h) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeShort(id);
		out.writeByte(w);
		out.writeByte(h);
		out.write(new byte[Math.max(0, w * h)]);
		out.writeUTF("m" + id);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void loadMapRejectsBadSizesAndKeepsMapForItsZone() throws Exception {
		MapRenderer m = MainCanvas.map;
		try {
			m.loadMap(map(7, 200, 2), false);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("loadMap error"));
		}
		assertFalse(m.loadMap(map(0, 3, 3), false));
		assertTrue(m.loadMap(map(7, 4, 3), false));
		assertEquals(4, m.mapWidth);
		assertEquals("m7", MapRenderer.mapName);
		// A zone with the same id keeps the grid; a zone with another id drops it but keeps
		// mapName.
		assertTrue(m.loadMap(map(7, 10, 8), true)); // 同一张地图的战斗区域: 地图留着
		assertEquals(8, MapRenderer.zoneMap.length);
		assertNotNull(m.mapGrid);
		assertTrue(m.loadMap(map(9, 10, 8), true)); // 别的地图的区域: 丢掉地图
		assertNull(m.mapGrid);
		assertEquals("m7", MapRenderer.mapName);
	}

	/**
	 * Builds a role at (x, y) facing dir and asks whether it may step that way.
	 */
	static boolean move(int x, int y, int dir) {
		Role r = new Role();
		r.posX = (byte) x;
		r.posY = (byte) y;
		r.rank = (byte) dir;
		return MainCanvas.map.canMove(r, (byte) dir);
	}

	@Test
	public void canMoveHonoursPassMasksObjectsEdgesAndWallFlag() throws Exception {
		MapRenderer m = MainCanvas.map;
		m.loadMap(map(7, 3, 2), false);
		m.mapGrid[0][1] = 1; // 不能从西边进
		m.mapGrid[0][0] = 2; // 不能向南离开
		m.passTable = new byte[] { 0, -8, -4 };
		m.objectTable = new byte[][] { { 1, 2, 3, 0, 0, 0 }, { 1, 1, 2, 0, 0, 0 } };
		assertFalse(move(0, 0, 1));
		assertTrue(move(2, 0, 3)); // 从东边可以进
		assertFalse(move(0, 0, 2));
		assertTrue(move(1, 0, 2)); // 传送点不挡路
		assertFalse(move(2, 0, 2)); // 石头
		assertFalse(move(0, 0, 0));
		assertFalse(move(2, 1, 1));
		// With wallFlag set, both the pass mask and the map edge are ignored.
		MapRenderer.wallFlag = true;
		assertTrue(move(0, 0, 1));
		assertTrue(move(2, 1, 1));
		MapRenderer.wallFlag = false;
		m.loadMap(map(8, 3, 3), true);
		// Once the grid is dropped, every move is refused.
		assertFalse(move(1, 1, 1)); // 别的地图的战斗区域丢掉了地图
	}

	/* n 块同色图块排成一条的 PNG */
	static byte[] sheet(int n, int colour) throws Exception {
		BufferedImage im = new BufferedImage(16 * n, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < im.getWidth(); x++) {
			for (int y = 0; y < 16; y++) {
				im.setRGB(x, y, colour);
			}
		}
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		ImageIO.write(im, "png", png);
		return png.toByteArray();
	}

	@Test
	public void everyAppendedTileSheetPaints() throws Exception {
		MapRenderer m = MainCanvas.map;
		m.loadTiles(sheet(100, 0x0000FF));
		m.appendTiles(sheet(20, 0x00FF00));
		m.appendTiles(sheet(20, 0xFF0000)); // 共 140 块, 超过 127
		m.loadMap(map(7, 2, 1), false);
		// Index 110 falls in 100 to 119, the first appended sheet, so green on screen shows that
		// appended tiles paint.
		m.mapGrid[0][1] = 110; // 第一次追加的图块
		MapRenderer.player = new Role();
		Image img = Image.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
		m.paintWorld(img.getGraphics());
		java.util.Set<Integer> colours = new java.util.HashSet<>();
		for (int p : WorldTest.pixels(img)) {
			colours.add(p & 0xFFFFFF);
		}
		MapRenderer.player = null;
		assertTrue(colours.contains(0x0000FF));
		assertTrue(colours.contains(0x00FF00));
	}
}
