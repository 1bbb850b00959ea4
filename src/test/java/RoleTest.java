/*
 * Unit checks for parsing Role records and linking parties, for the equip and requirement rules,
 * and for Item2.serialize and rankFor. role() writes one record in the layout readRoles takes. Ids
 * below 100 carry only the header and name; the others add stats, rank, parent id and, for the
 * hero, a trailing int. The tests share static tables (Role.hero, skillSlots, Item2.itemsById) and
 * reset the ones they use.
 */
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
		// The name is padded with spaces, and the test expects readRoles to return it trimmed, as
		// r2001.
		out.writeUTF(" r" + id + " ");
		if (id < 100) {
			return;
		}
		out.writeByte(-1);
		out.writeShort(256);
		out.writeShort(0);
		out.write(new byte[9]);
		out.writeByte(4);
		// The hero's rank is asserted to read back as 0 from this value.
		out.writeByte(7); // rank out of range
		out.writeInt(parent);
		out.writeByte(0);
		out.writeUTF("");
		if (id == GameUtils.heroId) {
			out.writeInt(77);
		}
	}

	@Test
	public void readRolesAndLinkGroups() throws Exception {
		Role.clearAll();
		GameUtils.heroId = 1001;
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
		// Only 2001 links to a leader, and roleByKey is asserted to end with a single entry.
		assertEquals(1, Role.roleByKey.size());
	}

	static Item2 item(int itemId, int key) {
		Item2 item = new Item2();
		item.itemId = itemId;
		item.type = (byte) key;
		item.name = "i" + key;
		item.requiredAttribute = -1;
		// Items are stored under their key, not their itemId, so two entries can share an itemId,
		// as book and sameBook do.
		Item2.itemsById.put(key, item);
		return item;
	}

	@Test
	public void equipItemRules() {
		Role.hero = new Role();
		Role hero = Role.hero;
		hero.id = 1001;
		Item2.itemsById.clear();
		Item2 oldSword = item(10001, 1), newSword = item(10002, 2), book = item(20001, 3), sameBook = item(20001, 4);
		Item2 otherBook = item(20002, 5), potion = item(5001, 6);
		hero.slot4Item = 1;
		// Equipping a weapon returns the one it displaced. Equipping the worn weapon again returns
		// that same weapon and sets slot4Item to -1.
		assertSame(oldSword, hero.equipItem(newSword)); // 换下的旧武器
		assertEquals(2, hero.slot4Item);
		assertSame(newSword, hero.equipItem(newSword)); // 再装一次就卸下
		assertEquals(-1, hero.slot4Item);
		Role.skillSlots = new byte[] { -1, 3, -1, -1, -1 };
		assertSame(book, hero.equipItem(book));
		assertEquals(-1, Role.skillSlots[1]);
		Role.skillSlots = new byte[] { 9, 3, 9, 9, 9 };
		// A book whose itemId matches the one in a skill slot takes that slot, so key 3 becomes 4,
		// and the old book is returned. When all five slots hold other books, the call returns
		// null and sets lastError.
		assertSame(book, hero.equipItem(sameBook)); // 同类技能书互换
		assertEquals(4, Role.skillSlots[1]);
		Role.skillSlots = new byte[] { 9, 9, 9, 9, 9 };
		assertNull(hero.equipItem(otherBook));
		assertEquals("skillmax", GameUtils.lastError);
		// A potion cannot be equipped, and a Role other than Role.hero cannot equip anything; both
		// cases return null.
		assertNull(hero.equipItem(potion));
		assertNull(new Role().equipItem(newSword)); // 只有英雄能装备
	}

	@Test
	public void meetsRequirementChecksTheGradeAttribute() {
		Role hero = new Role();
		Item2 item = item(10003, 7);
		assertTrue(hero.meetsRequirement(item));
		// Attribute 18 is compared with Role.strength and the check is at-least: 49 fails and 50
		// passes against a required 50. A requiredAttribute of -1 always passes, and a null item
		// fails.
		item.requiredAttribute = 18;
		item.requiredValue = 50;
		Role.strength = 49;
		assertFalse(hero.meetsRequirement(item));
		Role.strength = 50;
		assertTrue(hero.meetsRequirement(item));
		assertFalse(hero.meetsRequirement(null));
	}

	@Test
	public void serializeWritesEquippedItemsOnly() {
		Item2.itemsById.clear();
		assertEquals("", Item2.serialize(Item2.itemsById));
		item(10001, 1).slot = 0;
		Item2 worn = item(15001, 2);
		worn.slot = 1;
		worn.value = 300;
		// Only items whose slot is not 0 are written. The output is the count 01, then key 02,
		// slot 01, and the value 300 as the four bytes 0000012C.
		assertEquals("010201" + "0000012C", Item2.serialize(Item2.itemsById));
	}

	@Test
	public void rankForBounds() {
		// rankFor does not rise with the value. The asserted points give 0 below 500, 2 from 500
		// to 4999, 1 at 5000, 4 at 10000, 5 at 15000, 3 at 24999, and 0 again at 25000.
		assertEquals(0, Item2.rankFor(499));
		assertEquals(2, Item2.rankFor(500));
		assertEquals(2, Item2.rankFor(4999));
		assertEquals(1, Item2.rankFor(5000));
		assertEquals(4, Item2.rankFor(10000));
		assertEquals(5, Item2.rankFor(15000));
		assertEquals(3, Item2.rankFor(24999));
		assertEquals(0, Item2.rankFor(25000));
	}
}
