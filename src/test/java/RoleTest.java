import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoleTest {

	@BeforeClass
	public static void device() throws Exception {
		Harness.start();
	}

	static void role(DataOutputStream out, int id, int parent) throws Exception {
		out.writeInt(id);
		out.writeByte(0);
		out.writeByte(1);
		out.writeByte(2);
		out.writeUTF(" r" + id + " ");
		if (id < 100) {
			return;
		}
		out.writeByte(-1);
		out.writeShort(256);
		out.writeShort(0);
		out.write(new byte[9]);
		out.writeByte(4);
		out.writeByte(7); // rank out of range
		out.writeInt(parent);
		out.writeByte(0);
		out.writeUTF("");
		if (id == GameUtils.cacheKey) {
			out.writeInt(77);
		}
	}

	@Test
	public void readRolesAndLinkGroups() throws Exception {
		Role.clearAll();
		GameUtils.cacheKey = 1001;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(5);
		role(out, 1001, -1);
		role(out, 2001, 1001); // 跟随英雄, 英雄成为队长
		role(out, 3001, 3001); // 自称队长却没有队员
		role(out, 2002, 9999); // 队长不存在
		role(out, 50, 0); // 小于 100 的只有名字
		Role.readRoles(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true, 1001);
		Role.linkRoles();
		Role hero = Role.findRoleById(1001);
		assertSame(Role.hero, hero);
		assertEquals(77, Role.extraData);
		assertEquals("r2001", Role.findRoleById(2001).name);
		assertEquals(0, hero.rank);
		assertTrue(hero.isLeader());
		assertSame(hero, Role.findRoleById(2001).leader);
		assertSame(Role.findRoleById(2001), hero.nextSibling());
		assertTrue(Role.findRoleById(3001).isSolo());
		assertTrue(Role.findRoleById(2002).isSolo());
		assertEquals(1, Role.roleByKey.size());
	}
}
