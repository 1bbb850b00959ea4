/*
 * Unit checks for ScriptEvent: trail serialisation, the type 22 conditional jump, the private
 * group methods, the tick scheduler, and the type 25, 26 and 46 effects. rec builds a raw record
 * from typed fields. step runs the private execute once by reflection, so effects run without the
 * game loop. fighter places a Role with 50 hp in partySlots. The tests share static tables in Role
 * and ScriptEvent, which clearAll resets where a test depends on them.
 */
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
	public void trailIsCompactedToOneBytePerWalk() throws Exception {
		ScriptEvent.clearAll();
		ScriptEvent.enqueue(new ScriptEvent((byte) 2, 0x01020304, 1));
		ScriptEvent.enqueue(new ScriptEvent((byte) 2, 0x01020304, 3));
		ScriptEvent.enqueue(new ScriptEvent((byte) 5, 0x01020304, 1));
		// For type 2 walks with the same first field, 01020304 is written once and each walk then
		// adds one byte, 0xE0 plus its third argument. Walks 1 and 3 therefore give E1 and E3, and
		// the type 5 record that follows becomes the single byte D0.
		assertEquals("01020304E1E3D0", ScriptEvent.serializeAll(true));
		ScriptEvent.enqueue(new ScriptEvent((byte) 2, 0x01020304, 0));
		assertEquals("01020304E1E3D0E0", ScriptEvent.serializeAll(true)); // 换地图前一直累积
		ScriptEvent.clearAll();
		ScriptEvent.enqueue(new ScriptEvent((byte) 11, 7, (short) 1, (short) 2, 300));
		// A type 11 event keeps a full 12-byte record, starting with the int 7 and then the type
		// byte 0B.
		assertEquals("000000070B02", ScriptEvent.serializeAll(true).substring(0, 12));
		assertEquals(12, ScriptEvent.serializeAll(true).length() / 2);
		java.util.Vector<ScriptEvent> hit = new java.util.Vector<>();
		hit.add(rec(25, (byte) 1, (byte) 8, 1001, (short) 300));
		// serializeEvents with false produces bytes that the byte-array constructor reads back,
		// keeping the model id 1001 and the argument 300.
		ScriptEvent back = new ScriptEvent(ScriptEvent.serializeEvents(hit.elements(), false));
		assertEquals(1001, back.modelId);
		assertEquals(300, back.argX);
	}

	static int run(int variable, int op, int value, int target) throws Exception {
		ScriptEvent.variables[0] = variable;
		GameUtils.heroId = 1001;
		Role.hero = role(1001);
		Role.roleTable.put(1001, Role.hero);
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream d = new java.io.DataOutputStream(b);
		// Writes a type 22 record with these fields in order: a byte 0, a short 0, the comparison
		// op, the int to compare with, the jump target, and two pad bytes.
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
		// A result of 1 from runCurrentEvent is reported as -1, meaning no jump. Any other result
		// reports the eventIndex the event moved to.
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
		// A jump leaves eventIndex on the target byte. An unknown op gives -1. A target byte of -3
		// is read unsigned, so the index lands at 253.
		assertEquals(253, run(5, 0, 5, -3)); // 跳转下标按无符号读
	}

	static int group(String name, Role leader, Role member) throws Exception {
		// Calls a private static group method by reflection; it returns 0 on success and a
		// negative code otherwise.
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
		// Codes seen here: -6 when a leader adds itself, -4 for a role already in a group, -5 when
		// a member tries to lead, and -3 once the leader has three followers, which also sets
		// errorCode to 4. A member who joins takes the leader's posX.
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
		// Removing b leaves the other two followers in order. When the leader leaves, the group
		// dissolves and parentId resets to -1, and a second leave returns -1.
		assertEquals(0, leave(hero)); // 队长离开, 队伍解散
		assertTrue(hero.isSolo() && a.isSolo() && c.isSolo());
		assertEquals(-1, c.parentId);
		assertEquals(-1, leave(c));
	}

	/* 按字段宽度拼一条记录 */
	static ScriptEvent rec(int type, Object... fields) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream d = new java.io.DataOutputStream(b);
		d.writeByte(type);
		for (Object f : fields) {
			// The field width follows the boxed type, so callers must cast to byte or short; any
			// other field must be an Integer or the cast fails.
			if (f instanceof Byte) {
				d.writeByte((Byte) f);
			} else if (f instanceof Short) {
				d.writeShort((Short) f);
			} else {
				d.writeInt((Integer) f);
			}
		}
		return new ScriptEvent(b.toByteArray());
	}

	static int step(ScriptEvent e) throws Exception {
		Method m = ScriptEvent.class.getDeclaredMethod("execute");
		m.setAccessible(true);
		// execute returns a byte that is 0 while the event is still running, so the loops below
		// call step until it is non-zero.
		return (Byte) m.invoke(e);
	}

	static Role fighter(int id, int slot) {
		Role r = role(id);
		r.partyIndex = (byte) slot;
		r.hp = r.maxHp = 50;
		Role.partySlots[slot] = r;
		GameUtils.setPieceSprite(r);
		return r;
	}

	@Test
	public void tickStartsFloatsTogetherOthersOneByOneAndMotionsByList() throws Exception {
		Role.clearAll();
		ScriptEvent.clearAll();
		fighter(101, 8);
		ScriptEvent.enqueue(rec(26, 101, (byte) 0, -1));
		ScriptEvent.enqueue(rec(26, 101, (byte) 0, -2));
		ScriptEvent.enqueue(rec(25, (byte) 3, (byte) 0, 101, (short) 0));
		ScriptEvent.enqueue(rec(25, (byte) 3, (byte) 0, 101, (short) 0));
		// The two type 26 floats at the head of the queue start together and tick returns 1. Both
		// motions behind them stay queued.
		assertEquals(1, ScriptEvent.tick());
		assertEquals(2, ScriptEvent.runningEvents.size());
		assertEquals(2, ScriptEvent.eventQueue.size());
		ScriptEvent.clearAll();
		ScriptEvent.enqueue(rec(25, (byte) 3, (byte) 0, 101, (short) 0));
		ScriptEvent.enqueue(rec(25, (byte) 3, (byte) 0, 101, (short) 0));
		// Motions start one at a time: of two motions for model 101, one runs and one stays
		// queued.
		ScriptEvent.tick();
		assertEquals(1, ScriptEvent.runningEvents.size());
		assertEquals(1, ScriptEvent.eventQueue.size());
		ScriptEvent.clearAll();
		ScriptEvent.enqueue(rec(40, (byte) 1, (byte) 0, (byte) 2, (short) 0, (short) 0, (byte) 0));
		ScriptEvent.enqueue(rec(40, (byte) 1, (byte) 5, (byte) 2, (short) 0, (short) 0, (byte) 0));
		ScriptEvent.enqueue(rec(3, 101, (byte) 0));
		// The first type 40 record runs. The second, whose target byte is 5, is filed in
		// pendingByTarget under 5. The type 3 record stays queued, and an empty tick returns 0.
		ScriptEvent.tick();
		assertEquals(1, ScriptEvent.runningEvents.size());
		assertEquals(1, ((java.util.Vector) ScriptEvent.pendingByTarget.get(5)).size());
		assertEquals(1, ScriptEvent.eventQueue.size());
		ScriptEvent.clearAll();
		assertEquals(0, ScriptEvent.tick());
	}

	@Test
	public void modelEffectsAttackDefendEscapeAndItem() throws Exception {
		Role.clearAll();
		ScriptEvent.clearAll();
		GameUtils.heroId = 1001;
		Role hero = fighter(1001, 0), wolf = fighter(101, 8), thief = fighter(102, 10);
		int x = hero.pixelX;
		// Action 1 aimed at slot 8 takes eight steps and returns the attacker to its starting
		// pixelX.
		ScriptEvent attack = rec(25, (byte) 1, (byte) 8, 1001, (short) 0);
		int steps = 1;
		while (step(attack) == 0) {
			steps++;
		}
		assertEquals(8, steps);
		assertEquals(x, hero.pixelX);
		assertEquals(1, ScriptEvent.runningEvents.size()); // 打到 8 号位的特效
		step(rec(25, (byte) 3, (byte) 0, 1001, (short) 0));
		// Action 3 sets bit 16 of state in a single step.
		assertTrue((hero.state & 16) != 0);
		// Action 6 with argument 0 leaves the role in its slot; with argument 1 it clears the
		// role's partySlots entry.
		ScriptEvent escape = rec(25, (byte) 6, (byte) 0, 102, (short) 0);
		while (step(escape) == 0) {
		}
		assertSame(thief, Role.partySlots[10]); // 没逃掉
		escape = rec(25, (byte) 6, (byte) 0, 101, (short) 1);
		while (step(escape) == 0) {
		}
		assertNull(Role.partySlots[8]);
		assertNotNull(wolf);
		Item2.itemsById.clear();
		Item2 potion = RoleTest.item(5001, 1);
		potion.quantity = 2;
		// Action 7 uses the item with the given itemId: a quantity of 2 drops to 1. Using the last
		// one removes the item, so findByItemId returns null.
		ScriptEvent use = rec(25, (byte) 7, (byte) 0, 1001, (short) 5001);
		while (step(use) == 0) {
		}
		assertEquals(1, potion.quantity);
		assertEquals(0, hero.state & 16); // 别的动作清掉防御
		step(rec(25, (byte) 7, (byte) 0, 102, (short) 5001)); // 怪物用不掉玩家的物品
		assertEquals(1, potion.quantity);
		step(rec(25, (byte) 7, (byte) 0, 1001, (short) 5001));
		assertNull(Item2.findByItemId(5001));
	}

	@Test
	public void fadeColoursTheLeaderAndEachFollower() throws Exception {
		Role.clearAll();
		Role leader = fighter(101, 8), follower = role(102);
		leader.followers = new java.util.Vector();
		leader.followers.addElement(follower);
		// Fields after the type: the model id as a byte, two more bytes, then two colour ints. The
		// colour ends up in the state of the leader and of every follower.
		step(rec(46, (byte) 101, (byte) 0, (byte) 1, 0x123456, 0x123456));
		assertEquals(0x123456, leader.state);
		assertEquals(0x123456, follower.state);
	}

	@Test
	public void floatTextLabels() throws Exception {
		Role.clearAll();
		Role thief = fighter(102, 10);
		// Amount 0 floats a label with hp unchanged. With kind 0, amount -7 lowers hp from 50 to
		// 43, and kind 8 floats a money label. Each label is a Role in pendingRoles, named by its
		// text, with its colour in state: 255, 0xFF0000 and 0x00FF00.
		step(rec(26, 102, (byte) 0, 0));
		step(rec(26, 102, (byte) 0, -7));
		step(rec(26, 102, (byte) 8, 5));
		assertEquals(43, thief.hp);
		String labels = "";
		for (Object o : Role.pendingRoles) {
			Role r = (Role) o;
			labels += r.name + "/" + r.state + " ";
		}
		assertEquals("失误/255 体力-7/16711680 钱+5/65280 ", labels);
	}
}
