/*
 * Keeps every known role in static registries and parses them from server streams: roleTable by
 * id, roleByKey by packed tile position for ids below 100, and 16 partySlots by party index.
 * readRoles fills the registries, reusing existing objects. Because readRole clears leader and
 * followers, linkRoles must run afterwards to rebuild groups from parentId. The hero's stats,
 * money and equipment slots are static fields filled by readGameState. equipItem, getAttribute and
 * changeAttribute read or edit them through Item2 category ranks.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Role {
  public static Hashtable roleTable = new Hashtable();
  public static Hashtable roleByKey = new Hashtable();
  /**
   * Indexed by partyIndex 0 to 15; readRoles fills it only for compact records, and findRoleById
   * falls back to it when roleTable has no match.
   */
  public static Role[] partySlots = new Role[16];
  public static byte partyCount = 0;
  public static Vector pendingRoles = new Vector();
  public static int noRoleId = -1000;
  public static Role hero = null;
  public static boolean dataLoaded = false;
  public static short strength;
  public static short agility;
  public static short intelligence;
  public static short attributePoints;
  public static int experience;
  public static int maxExperience;
  public static int money;
  public static int extraData = 0;

  public static short reputation;
  public static byte accessorySlot;
  /**
   * Five hero skill slots after readGameState; -1 marks an empty slot, and equipItem writes item
   * types into them.
   */
  public static byte[] skillSlots = new byte[0];

  public int id = -1;
  public byte type = -1;
  public int state;

  public short job;

  public byte posX;
  public byte posY;

  public int pixelX;
  public int pixelY;

  /**
   * Equipped item type for category rank 4, -1 when empty; readRole overwrites it from each
   * record.
   */
  public byte slot4Item = -1;
  public byte extraSlot = -1;
  public byte reserved = 0;

  /**
   * -1 means no group, the role's own id means it leads a group, and any other value is the id of
   * its leader; linkRoles turns this into leader and followers.
   */
  public int parentId = -1;
  public boolean active = false;
  public Vector followers = null;
  public Role leader = null;

  public byte partyIndex;

  public byte rank;
  public short hp;
  public short maxHp;
  public short mp;
  public short maxMp;
  public byte level;

  public String name;
  public String note;
  public byte moral;

   /**
    * 25 labels, indexes 0 to 24, the code range that getAttribute and changeAttribute switch on.
    */
   public static String[] labels = new String[]{
    "\u4f53\u529b", //\u4f53\u529b0
    "\u5185\u529b", //\u5185\u529b1
    "\u4f53\u4e0a\u9650", //\u4f53\u4e0a\u96502
    "\u5185\u4e0a\u9650", //\u5185\u4e0a\u96503
    "\u653b", //\u653b4
    "\u9632", //\u96325
    "\u7ea7", //\u7ea76
    "\u7ecf\u9a8c", //\u7ecf\u9a8c7
    "\u94b1", //\u94b18
    "X", //X9
    "Y", //Y10
    "X", //X11
    "Y", //Y12
    "\u519b", //\u519b13
    "\u58f0\u671b", //\u58f0\u671b14
    "\u72b6\u6001", //\u72b6\u600115
    "\u6b66\u8010", //\u6b66\u801016
    "\u9632\u8010", //\u9632\u801017
    "\u529b", //\u529b18
    "\u654f", //\u654f19
    "\u667a", //\u667a20
    "\u5c5e\u6027\u70b9", //\u5c5e\u6027\u70b921
    "\u51fa\u751f\u5730", //\u51fa\u751f\u573022
    "\u804c", //\u804c23
    "\u5e2e"//\u5e2e24
};

  public final boolean isFollower() {
    // leader is null for a solo role, the role itself for a group leader, and another role for a
    // follower; the three tests below split on that.
    if (this.leader == null || this.leader == this) {
      return false;
    }
    return true;
  }

  public final boolean isLeader() {
    if (this.leader == this) {
      return true;
    }
    return false;
  }

  public final boolean isSolo() {
    if (this.leader == null) {
      return true;
    }
    return false;
  }

  public final Role nextSibling() {// 取队列中的下一个
    if (this.leader == null) {
      return null;
    }
    Vector members;
    if ((members = this.leader.followers) != null && members.size() > 0) {
      // A leader's next is its first follower; a follower's next is the one after it, and the last
      // follower or one not in the list gets null.
      if (this.leader == this) {
        return (Role) members.elementAt(0);
      } else {
        for (int i = 0; i < members.size() - 1; i++) {
          if (members.elementAt(i) == this) {
            return (Role) members.elementAt(i + 1);
          }
        }
      }
    }
    return null;
  }

  public static void clearAll() {// 清除ROLE表的数据
    if (roleTable == null) {
      roleTable = new Hashtable();
    }
    roleTable.clear();
    if (roleByKey == null) {
      roleByKey = new Hashtable();
    }
    roleByKey.clear();
    if (pendingRoles == null) {
      pendingRoles = new Vector();
    }
    pendingRoles.removeAllElements();
    // hero, partyCount and the static hero stats are left untouched.
    noRoleId = -1000;
    for (int i = 0; i < 16; i++) {
      partySlots[i] = null;
    }
  }

  public static Enumeration allRoles() {
    if (roleTable == null) {
      roleTable = new Hashtable();
    }
    return roleTable.elements();
  }

  public static void removeRole(Role role) {
    roleTable.remove(new Integer(role.id));
  }

  public static Role findRoleById(int roleId) {
    if (roleTable == null) {
      roleTable = new Hashtable();
    }
    Role role;
    if ((role = (Role) roleTable.get(new Integer(roleId))) != null) {
      return role;
    }
    // Party slots are searched only when roleTable has no entry, so a table role wins over a slot
    // role with the same id.
    for (int i = 0; i < 16; i++) {
      Role slotRole;
      if ((slotRole = partySlots[i]) != null && (slotRole.id == roleId)) {
        return slotRole;
      }
    }
    return null;
  }

  public static Role findPendingRole(int roleId) {
    if (pendingRoles == null) {
      return null;
    }
    Role found = null;
    Enumeration enm = pendingRoles.elements();
    while (enm.hasMoreElements()) {
      Role role;
      if ((role = (Role) enm.nextElement()).id == roleId) {
        found = role;
        // A match that has a followers vector is returned at once; otherwise the last matching
        // role is kept, so among duplicates the one heading a group is preferred.
        if (role.followers != null) {
          return role;
        }
      }
    }
    return found;
  }

  public static Role findRoleByName(String name) {
    Enumeration enm = roleTable.elements();
    Role role;
    do {
      if (!enm.hasMoreElements()) {
        return null;
      }
      // Hashtable order is unspecified, so with duplicate names any one of them may come back.
      role = (Role) enm.nextElement();
    } while (!name.equals(role.name));
    return role;
  }

  public static Role findRoleAt(byte posX, byte posY) {
    Enumeration enm = roleTable.elements();
    Role role;
    do {
      if (!enm.hasMoreElements()) {
        return null;
      }
    } while ((role = (Role) enm.nextElement()).posX != posX || role.posY != posY
        || (role.state & 64) == 0);
    return role;
  }

  public static void readRoles(DataInputStream in, boolean fullMode, int heroId) throws IOException {
    if (roleTable == null) {
      roleTable = new Hashtable();
    }
    if (roleByKey == null) {
      roleByKey = new Hashtable();
    }
    // A full stream gives the count as a short, a compact one as a byte.
    int count = fullMode ? in.readShort() : in.readByte();
    for (int i = 0; i < count; i++) {
      Role role = readRole(in, fullMode, heroId);
      if (role.id < 100) {
        // The key packs posX into the low byte and posY above it: posX 3 and posY 2 give 3 | 512 =
        // 515. Compact records do not read a position, so the key uses the position the object
        // already held.
        roleByKey.put(new Short((short) (role.posX | role.posY << 8)), role);
      }
      if (fullMode) {
        roleTable.put(new Integer(role.id), role);
      } else if (role.partyIndex >= 0 && role.partyIndex <= 15) {
        partySlots[role.partyIndex] = role;
      }
    }
  }

  public static void linkRoles() {
    Enumeration enm = roleTable.elements();
    while (enm.hasMoreElements()) {
      Role role;
      // Ids below 1000 are never grouped.
      if ((role = (Role) enm.nextElement()) != null && role.id >= 1000) {
        if (role.parentId == -1) {
          role.leader = null;
          role.followers = null;
        } else if (role.parentId == role.id) {
          role.leader = role;
          if (role.followers == null) {
            role.followers = new Vector();
          }
        } else {
          Role parent;
          // A follower is attached only once, after readRole cleared its leader. The parent is
          // looked up and promoted: its parentId becomes its own id if it was -1, and its leader
          // becomes itself.
          if (role.leader == null && (parent = findRoleById(role.parentId)) != null) {
            role.leader = parent;
            if (parent.parentId == -1) {
              parent.parentId = parent.id;
            }
            if (parent.leader == null) {
              parent.leader = parent;
            }
            if (parent.followers == null) {
              parent.followers = new Vector();
            }
            // The contains check avoids listing a role twice in a followers vector that was not
            // reset.
            if (!parent.followers.contains(role)) {
              parent.followers.addElement(role);
            }
          }
        }
      }
    }
    // Second pass: a leader with no followers goes back to solo by clearing leader; its parentId
    // and empty vector are kept.
    enm = roleTable.elements();
    while (enm.hasMoreElements()) {
      Role role;
      if ((role = (Role) enm.nextElement()).leader == role && (role.followers == null || role.followers.isEmpty())) {
        role.leader = null;
      }
    }
  }

  public static void updateRole(Role source) {
    if (source == null) {
      return;
    }
    Role target;
    // An unknown id stores the source object itself. A known one keeps its object and copies only
    // position, grouping, level, rank, moral and note, so hp, name, type and state stay as they
    // were.
    if ((target = (Role) roleTable.get(new Integer(source.id))) == null) {
      roleTable.put(new Integer(source.id), source);
      return;
    }

    target.posX = source.posX;
    target.posY = source.posY;
    target.pixelX = source.pixelX;
    target.pixelY = source.pixelY;
    target.parentId = source.parentId;
    target.leader = source.leader;
    target.followers = source.followers;
    target.level = source.level;
    target.rank = source.rank;
    target.moral = source.moral;
    target.note = source.note;
  }

  public static Role[] readRoleArray(DataInputStream in) throws IOException {
    int count;
    if ((count = in.readShort()) < 0) {
      return null;
    }
    // Slot 0 is left null and roles fill 1 to count, so count 0 gives a one-element array; a
    // negative count returns null.
    Role[] array = new Role[count + 1];
    array[0] = null;
    for (int i = 1; i <= count; i++) {
      array[i] = readRoleCompact(in);
    }
    return array;
  }

  /**
   * The heroId always reuses the hero object. Other ids reuse an existing role when found, so
   * references held elsewhere stay valid.
   */
  public static Role readRole(DataInputStream in, boolean fullMode, int heroId) throws IOException {
    Role role;
    int id;
    if ((id = in.readInt()) == heroId) {
      if (hero == null) {
        hero = new Role();
      }
      role = hero;
    } else if ((role = findRoleById(id)) == null) {
      role = new Role();
    }
    role.followers = null;
    role.leader = null;

    role.id = id;
    role.type = in.readByte();

    if (fullMode) {
      role.posX = in.readByte();
      role.posY = in.readByte();
      // Pixel position is the tile times 16: posX 3 gives pixelX 48.
      role.pixelX = role.posX << 4;
      role.pixelY = role.posY << 4;
    }
    role.name = in.readUTF().trim();
    // Records with an id below 100 end after the name, leaving the fields below as they were on a
    // reused object.
    if (role.id < 100) {
      return role;
    }
    role.partyIndex = in.readByte();
    role.job = in.readShort();

    role.state = in.readShort();
    role.hp = in.readShort();
    role.maxHp = in.readShort();
    role.mp = in.readShort();
    role.maxMp = in.readShort();
    role.slot4Item = in.readByte();
    // Compact records end here; level, rank, parentId, moral and note are only present in full
    // records.
    if (!fullMode) {
      return role;
    }
    role.level = in.readByte();
    role.rank = in.readByte();
    // A rank outside 0 to 3 is stored as 0.
    if (role.rank < 0 || role.rank > 3) {
      role.rank = 0;
    }

    role.parentId = in.readInt();
    role.moral = in.readByte();
    role.note = in.readUTF().trim();

    // Only the record whose id equals heroId carries this trailing int.
    if (id == heroId) {
      extraData = in.readInt();
    }
    return role;
  }

  /**
   * Always reads the full layout including position. Always creates a new object and compares with
   * GameUtils.heroId instead of a parameter.
   */
  private static Role readRoleCompact(DataInputStream in) throws IOException {
    Role role = new Role();
    int id = in.readInt();
    role.id = id;

    role.type = in.readByte();
    role.posX = in.readByte();
    role.posY = in.readByte();
    role.pixelX = role.posX << 4;
    role.pixelY = role.posY << 4;
    role.name = in.readUTF().trim();
    // As in readRole, ids below 100 stop after the name.
    if (role.id < 100) {
      return role;
    }
    role.partyIndex = in.readByte();
    role.job = in.readShort();
    role.state = in.readShort();
    role.hp = in.readShort();
    role.maxHp = in.readShort();
    role.mp = in.readShort();
    role.maxMp = in.readShort();
    role.slot4Item = in.readByte();
    role.level = in.readByte();
    role.rank = in.readByte();
    if (role.rank < 0 || role.rank > 3) {
      role.rank = 0;
    }
    role.parentId = in.readInt();
    role.moral = in.readByte();
    role.note = in.readUTF().trim();
    if (id == GameUtils.heroId) {
      extraData = in.readInt();
    }
    return role;
  }

  public static void readGameState(DataInputStream in) throws IOException {
    // values are sent as unsigned 16-bit numbers
    experience = in.readShort();
    if (experience < 0) {
      // A read of -1 becomes 65535, so values up to 65535 are kept.
      experience += 65536;
    }
    maxExperience = in.readShort();
    if (maxExperience < 0) {
      maxExperience += 65536;
    }
    extraData = in.readInt();

    strength = in.readShort();
    agility = in.readShort();
    intelligence = in.readShort();
    attributePoints = in.readShort();
    reputation = in.readShort();
    money = in.readInt();

    accessorySlot = in.readByte();
    skillSlots = new byte[5];
    for (byte i = 0; i < 5; i++) {
      skillSlots[i] = in.readByte();
    }
    byte count = in.readByte();
    // The item table is rebuilt from scratch, and buffer keeps one count per category rank, so
    // rankFor must yield 0 to 5 for every item read.
    Item2.itemsById.clear();
    Item2.buffer = new byte[6];
    for (int i = 0; i < count; i++) {
      Item2 item = Item2.read(in);
      Item2.itemsById.put(new Integer(item.type), item);
      Item2.buffer[Item2.rankFor(item.itemId)]++;
    }
    // dataLoaded is set only after the whole block is read; a read failure throws before it.
    dataLoaded = true;
  }

  /**
   * requiredAttribute -1 means no requirement. Otherwise the attribute with that code must be at
   * least requiredValue.
   */
  public final boolean meetsRequirement(Item2 item) {
    if (item == null) {
      return false;
    } else if (item.requiredAttribute == -1) {
      return true;
    } else if (this.getAttribute(item.requiredAttribute) >= item.requiredValue) {
      return true;
    }
    return false;
  }

  public final boolean isEquipped(int category, int type) {
    // Only ranks 3, 4 and 5 hold equipment: any of the five skill slots, slot4Item or
    // accessorySlot; other ranks give false.
    switch (Item2.rankFor(category)) {
      case 3:
        for(int i = 0; i < 5; ++i) {
          if (skillSlots[i] == type) {
            return true;
          }
        }
        break;
      case 4:
        if (type == slot4Item) {
          return true;
        }
        break;
      case 5:
        if (type == accessorySlot) {
          return true;
        }
    }
    return false;
  }

  public final Item2 equipItem(Item2 item) {
    // Only the hero can equip. Each branch returns the item affected: the unequipped item, the
    // displaced item, or the new one when nothing was displaced.
    if (this.id != hero.id || item == null) {
      return null;
    } else {
      int category = item.itemId;
      switch (Item2.rankFor(category)) {
        case 3:
          short freeSlot = -1;
          for(byte i = 0; i < 5; ++i) {
            // Per slot, in order, the same item already there is removed, and a different item of
            // the same category (itemId) is swapped out. The first empty slot is also remembered.
            if (item.type == skillSlots[i]) {
              skillSlots[i] = -1;
              return item;
            }

            Item2 existing = (Item2)Item2.itemsById.get(new Integer(skillSlots[i]));
            if (existing != null && existing.itemId == category) {
              skillSlots[i] = item.type;
              return existing;
            }

            if (freeSlot == -1 && skillSlots[i] == -1) {
              freeSlot = i;
            }
          }

          if (freeSlot != -1) {
            skillSlots[freeSlot] = item.type;
            return item;
          }

          // All five slots hold other categories, so nothing changes and lastError is set.
          GameUtils.lastError = "skillmax";
          return null;
        case 4:
          // Equipping the item already in the slot toggles it off.
          if (item.type == slot4Item) {
            slot4Item = -1;
            return item;
          } else {
            Item2 oldWeapon = (Item2)Item2.itemsById.get(new Integer(slot4Item));
            slot4Item = item.type;
            return oldWeapon != null ? oldWeapon : item;
          }
        case 5:
          if (item.type == accessorySlot) {
            accessorySlot = -1;
            return item;
          } else {
            Item2 oldAccessory = (Item2)Item2.itemsById.get(new Integer(accessorySlot));
            accessorySlot = item.type;
            return oldAccessory != null ? oldAccessory : item;
          }
        default:
          return null;
      }
    }
  }

  public final int getAttribute(byte attribute) {
    // Any code not listed, including 4, 5, 16, 17, 22 and 24, gives 0.
    int value = 0;
    switch (attribute) {
      case 0:
        value = this.hp;
        break;
      case 1:
        value = this.mp;
        break;
      case 2:
        value = this.maxHp;
        break;
      case 3:
        value = this.maxMp;
        break;
      case 4:
      case 5:
      case 16:
      case 17:
      case 22:
      default:
        break;
      case 6:
        value = this.level;
        break;
      case 7:
        value = this.experience;
        break;
      case 8:
        value = money;
        break;
      case 9:
        value = this.posX;
        break;
      case 10:
        value = this.posY;
        break;
      case 11:
        value = this.posX;
        break;
      case 12:
        value = this.posY;
        break;
      case 13:
        value = this.moral;
        break;
      case 14:
        value = reputation;
        break;
      case 15:
        value = this.state;
        break;
      case 18:
        value = strength;
        break;
      case 19:
        value = agility;
        break;
      case 20:
        value = intelligence;
        break;
      case 21:
        value = attributePoints;
        break;
      case 23:
        value = this.job;
    }

    return value;
  }
  public final boolean changeAttribute(byte attribute, int amount) {
    switch (attribute) {
      case 0:
        // hp is clamped to 0 through maxHp: hp 30, maxHp 50 and amount 40 give 70, which is stored
        // as 50.
        this.hp += amount;
        if (this.hp >= this.maxHp) {
          this.hp = this.maxHp;
        }
        if (this.hp < 0) {
          this.hp = 0;
        }
        break;
      case 1:
        this.mp += amount;
        if (this.mp >= this.maxMp) {
          this.mp = this.maxMp;
        }
        if (this.mp < 0) {
          this.mp = 0;
        }
        break;
      case 2:
        this.maxHp += amount;
        // Maximum hp and mp never drop below 1.
        if (this.maxHp < 1) {
          this.maxHp = 1;
        }
        break;
      case 3:
        this.maxMp += amount;
        if (this.maxMp < 1) {
          this.maxMp = 1;
        }
        break;
      case 4:
      case 5:
      case 23:
      case 24:
        // These codes are accepted without any change and still return true.
        break;
      case 6:
        this.level += amount;
        break;
      case 7:
        this.experience += amount;
        break;
      case 8:
        money += amount;
        break;
      case 13:
        this.moral += amount;
        break;
      case 14:
        reputation += amount;
        break;
      case 15:
        // State is a bit set; the amount is XORed in, so applying the same amount twice restores
        // it.
        this.state ^= amount;
        break;
      case 18:
        strength += amount;
        break;
      case 19:
        agility += amount;
        break;
      case 20:
        intelligence += amount;
        break;
      case 21:
        attributePoints += amount;
        break;
      default:
        // Codes 9 to 12, 16, 17, 22 and anything unlisted change nothing and return false.
        return false;
    }
    return true;
  }
}
