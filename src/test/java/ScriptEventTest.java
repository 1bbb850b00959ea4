import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptEventTest {

	@BeforeClass
	public static void device() throws Exception {
		Harness.start();
	}

	@Test
	public void trailIsCompactedToOneBytePerWalk() {
		ScriptEvent.clearAll();
		ScriptEvent.enqueue(new ScriptEvent((byte) 2, 0x01020304, 1));
		ScriptEvent.enqueue(new ScriptEvent((byte) 2, 0x01020304, 3));
		ScriptEvent.enqueue(new ScriptEvent((byte) 5, 0x01020304, 1));
		assertEquals("01020304E1E3D0", ScriptEvent.serializeAll(true));
		ScriptEvent.enqueue(new ScriptEvent((byte) 2, 0x01020304, 0));
		assertEquals("01020304E1E3D0E0", ScriptEvent.serializeAll(true)); // 换地图前一直累积
		ScriptEvent.clearAll();
		ScriptEvent.enqueue(new ScriptEvent((byte) 11, 7, (short) 1, (short) 2, 300));
		assertEquals("000000070B02", ScriptEvent.serializeAll(true).substring(0, 12));
		assertEquals(12, ScriptEvent.serializeAll(true).length() / 2);
	}

	static int run(int variable, int op, int value, int target) throws Exception {
		ScriptEvent.variables[0] = variable;
		GameUtils.cacheKey = 1001;
		Role.hero = role(1001);
		Role.roleTable.put(1001, Role.hero);
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream d = new java.io.DataOutputStream(b);
		d.writeByte(22);
		d.writeByte(0);
		d.writeShort(0);
		d.writeByte(op);
		d.writeInt(value);
		d.writeByte(target);
		d.write(new byte[2]);
		ScriptEvent.eventList = new ScriptEvent[] { new ScriptEvent(b.toByteArray()), null, null, null };
		ScriptEvent.eventIndex = 0;
		int result = ScriptEvent.runCurrentEvent();
		return result == 1 ? -1 : ScriptEvent.eventIndex;
	}

	@Test
	public void checkConditionComparesAndJumps() throws Exception {
		assertEquals(3, run(5, 0, 5, 3));
		assertEquals(-1, run(5, 1, 5, 3));
		assertEquals(3, run(6, 2, 5, 3));
		assertEquals(-1, run(6, 3, 5, 3));
		assertEquals(3, run(6, 4, 5, 3));
		assertEquals(-1, run(5, 5, 5, 3));
		assertEquals(-1, run(5, 9, 5, 3)); // 不认识的比较
		assertEquals(253, run(5, 0, 5, -3)); // 跳转下标按无符号读
	}

	static int group(String name, Role leader, Role member) throws Exception {
		Method m = ScriptEvent.class.getDeclaredMethod(name, Role.class, Role.class);
		m.setAccessible(true);
		return (Integer) m.invoke(null, leader, member);
	}

	static int leave(Role r) throws Exception {
		Method m = ScriptEvent.class.getDeclaredMethod("removeFromGroup", Role.class);
		m.setAccessible(true);
		return (Integer) m.invoke(null, r);
	}

	static Role role(int id) {
		Role r = new Role();
		r.id = id;
		r.name = "r" + id;
		return r;
	}

	@Test
	public void groupRules() throws Exception {
		Role.hero = role(1001);
		Role hero = Role.hero;
		hero.posX = 4;
		Role a = role(2001), b = role(2002), c = role(2003), d = role(2004);
		assertEquals(-6, group("addToGroup", hero, hero));
		assertEquals(0, group("addToGroup", hero, a));
		assertEquals(4, a.posX);
		assertEquals(-4, group("addToGroup", hero, a)); // 已在队中
		assertEquals(-5, group("addToGroup", a, d)); // 队员不能带人
		assertEquals(0, group("addToGroup", hero, b));
		assertEquals(0, group("addToGroup", hero, c));
		assertEquals(-3, group("addToGroup", hero, d)); // 满了
		assertEquals(4, ScriptEvent.errorCode);
		assertSame(c, b.nextSibling());
		assertEquals(0, leave(b));
		assertEquals(2, hero.followers.size());
		assertTrue(b.isSolo());
		assertEquals(0, leave(hero)); // 队长离开, 队伍解散
		assertTrue(hero.isSolo() && a.isSolo() && c.isSolo());
		assertEquals(-1, c.parentId);
		assertEquals(-1, leave(c));
	}
}
