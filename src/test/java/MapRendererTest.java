import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapRendererTest {

	@BeforeClass
	public static void device() throws Exception {
		Harness.start();
	}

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
		assertTrue(m.loadMap(map(7, 10, 8), true)); // 同一张地图的战斗区域: 地图留着
		assertEquals(8, MapRenderer.zoneMap.length);
		assertNotNull(m.mapGrid);
		assertTrue(m.loadMap(map(9, 10, 8), true)); // 别的地图的区域: 丢掉地图
		assertNull(m.mapGrid);
		assertEquals("m7", MapRenderer.mapName);
	}
}
