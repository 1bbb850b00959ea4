/*
 * Runs a scripted event system over game roles. Each ScriptEvent is one typed command, decoded
 * from a byte record or built in code, and execute advances it one step per call, returning 0
 * until it finishes with a nonzero result code. runCurrentEvent takes commands from eventList and
 * moves or jumps eventIndex by the bits of that result. Events on eventQueue, added by enqueue or
 * by a result with 4 set, are started by tick: either into runningEvents or into the per-role
 * lists of pendingByTarget, where updateAll runs only each list's head. Finished walks hand a
 * follow-on walk to the next role through pendingByModel, on-screen labels play out one by one
 * through dialogQueue, and the encoding methods write events back as fixed 12-byte records,
 * optionally packed and hex-encoded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ScriptEvent
{
  /**
   * Maps an Integer role id to a Vector of events waiting on that role. updateAll runs only the
   * head of each list, so events for one role run in order while different roles advance side by
   * side. Invite and kick events sit in two lists at once.
   */
  public static Hashtable pendingByTarget;
  /**
   * Roles used by type 4 events: resolveModel takes the first entry as the model, and
   * applyModelState mode 2 walks the first four.
   */
  public Role[] models;
  /**
   * Events waiting to start. tick takes from the front only when runningEvents and pendingByTarget
   * are both empty, and serializeAll drains it into savedEvents.
   */
  public static Vector eventQueue;
  /**
   * Events kept for serialization; serializeAll appends eventQueue to it and encodes the whole
   * list.
   */
  public static Vector savedEvents;
  /**
   * Label motions from showMessage and showBanner. updateAll executes only the first one per call
   * and drops it once it returns 1, so these play strictly one after another.
   */
  public static Vector dialogQueue;
  /**
   * Every event here is executed on each tick by removeFinished and removed once it returns 1.
   */
  public static Vector runningEvents;
  /**
   * Text by Integer id, filled by loadTexts and read by showDialog and showChoice through argY.
   */
  public static Hashtable dialogTexts;
  /**
   * The script being run by runCurrentEvent. eventIndex is the position in it, moved forward by
   * bit 0 of a result or set directly by jumps. Both are reset when a type 4 event ends the
   * script.
   */
  public static ScriptEvent[] eventList;
  public static int eventIndex;
  public static int resumeIndex;
  /**
   * Counters checked and changed by consumeResource; checkRequirements saves and restores them
   * around its two checks.
   */
  public static byte stateByte;
  public static int stateInt;
  /**
   * Collects the 6-byte encodeRecord entries written when a choice is answered.
   */
  public static Vector messageLog;
  /**
   * Sixteen script variables, written by setVariable and showChoice and read by checkCondition;
   * every access checks the index against the array length first.
   */
  public static int[] variables;
  /**
   * Events handed on for handling elsewhere: types 15 and 28 when run, type 16 when its
   * requirements pass, and type 4 when runCurrentEvent reaches it.
   */
  public static Vector triggeredEvents;
  /**
   * Set by the group and role checks on failure; addToGroup sets it for most failures only when
   * the hero is one of the two roles.
   */
  public static int errorCode;
  public byte type; // Event type identifier
  public int modelId; // Target role ID
  public int secondId;  // Secondary ID (for two-participant events)
  private Role model; // Cached model reference
  private Role secondModel; // Cached secondary model reference
  public String text; // Text content for display
  public byte action; // Generic action parameter
  public byte flags; // Generic flags parameter
  public byte mode; // Event behavior mode
  public short argX;  // X coordinate or parameter
  public short argY;  // Y coordinate or parameter
  public short argZ;  // Third short parameter
  public int value; // Generic integer value
  public int value2;  // Second integer value
  public int step;  // current step of event (1 for init)
  public int duration;  // duration
  /**
   * For type 43 this instead holds a spawn coordinate read from the record, which createModel
   * shifts left 6 bits into pixelX.
   */
  private int stepX;  // per-step offset X
  private int stepY;  // per-step offset Y
  /**
   * For type 43, offsetX and offsetY carry the new role's posX and posY instead.
   */
  private int offsetX;  // per-step change of stepX (for curve)
  private int offsetY;  // per-step change of stepY (for curve)
  /**
   * Maps a role id to one follow-on walk (type 10) created when that role finishes a walk.
   * updateAll moves it onto the next role's list, and placing, removing or regrouping a role
   * discards its entry.
   */
  static Hashtable pendingByModel;

  static
  {
    pendingByTarget = new Hashtable();
    eventQueue = new Vector();
    savedEvents = new Vector();
    dialogQueue = new Vector();
    runningEvents = new Vector();
    dialogTexts = new Hashtable();
    eventList = null;
    // eventIndex starts at -1, so runCurrentEvent returns 16 until a script and an index are set.
    eventIndex = -1;
    resumeIndex = -1;
    stateByte = -1;
    stateInt = 0;
    messageLog = new Vector();
    variables = new int[16];
    triggeredEvents = new Vector();
    errorCode = 0;
    pendingByModel = new Hashtable();
  }

  /**
   * Builds a simple event from one extra argument. Types 7, 8, 32 and 33 take it as the second
   * role id, and types 2, 3, 5, 6, 10, 19 and 44 as the low byte of action; any other type ignores
   * it. updateAll uses this form to create the follow-on type 10 walk.
   */
  public ScriptEvent(byte type, int modelId, int arg)
  {
    this.models = null;
    this.modelId = 0;
    this.secondId = 0;
    this.model = null;
    this.secondModel = null;
    this.text = "";
    this.step = 0;
    this.duration = 1;
    this.stepX = 0;
    this.stepY = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    this.type = type;
    this.modelId = modelId;
    switch (this.type)
    {
    case 7:
    case 8:
    case 32:
    case 33:
      this.secondId = arg;
      break;
    case 2:
    case 3:
    case 10:
    case 19:
    case 44:
      this.action = (byte)arg;
      break;
    case 5:
    case 6:
      this.action = (byte)arg;
    }
  }

  /**
   * Builds an event from two shorts and an int, placed by type. Types 4, 8 and 25 keep arg1 and
   * arg2 as action and flags and arg3 as argX. Type 30 keeps all three as argX, argY and argZ.
   * Types 11 and 26 put arg1 in action, and type 11 also keeps arg2 in flags. Other types keep
   * only type and modelId.
   */
  public ScriptEvent(byte type, int modelId, short arg1, short arg2, int arg3)
  {
    this.models = null;
    this.modelId = 0;
    this.secondId = 0;
    this.model = null;
    this.secondModel = null;
    this.text = "";
    this.step = 0;
    this.duration = 1;
    this.stepX = 0;
    this.stepY = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    this.type = type;
    this.modelId = modelId;
    switch (this.type)
    {
    case 4:
    case 8:
    case 25:
      this.action = (byte)arg1;
      this.flags = (byte)arg2;
      this.argX = (short)arg3;
      return;
    case 11:
      this.action = (byte)arg1;
      this.flags = (byte)arg2;
      break;
    case 15:
      this.action = (byte)arg1;
      // Casting through byte keeps only the low 8 bits with their sign, so an arg2 of 200 gives
      // argX = -56.
      this.argX = (short)(byte)arg2;
      break;
    case 26:
      this.action = (byte)arg1;
      break;
    case 30:
      this.argX = arg1;
      this.argY = arg2;
      this.argZ = (short)arg3;
      return;
    default:
      return;
    }
    // Only types 11, 15 and 26 reach this point, and they take arg3 as value.
    this.value = arg3;
  }

  /**
   * Builds the motion events (types 40, 41, 42, 45) that this class queues for labels and effects;
   * any other type keeps only type and modelId, with duration 1.
   */
  private ScriptEvent(byte type, int modelId, byte duration, short argX, short argY, byte flags)
  {
    this.models = null;
    this.modelId = 0;
    this.secondId = 0;
    this.model = null;
    this.secondModel = null;
    this.text = "";
    this.step = 0;
    this.duration = 1;
    this.stepX = 0;
    this.stepY = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    this.type = type;
    this.modelId = modelId;
    switch (type)
    {
    case 40:
    case 41:
    case 42:
    case 45:
      // Motion events keep their start and end flags in flags.
      this.duration = duration;
      this.argX = argX;
      this.argY = argY;
      this.flags = flags;
      break;
    default:
    }
  }

  /**
   * Decodes one big-endian record whose first byte is the type; which fields follow, and in what
   * order, depends on the type. Null or empty data leaves every default, including type 0. A
   * record that ends early stops at the missing field: the exception is swallowed, so fields read
   * before it keep their values and the rest keep their defaults.
   */
  public ScriptEvent(byte[] data)
  {
    this.models = null;
    this.modelId = 0;
    this.secondId = 0;
    this.model = null;
    this.secondModel = null;
    this.text = "";
    this.step = 0;
    this.duration = 1;
    this.stepX = 0;
    this.stepY = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    if ((data == null) || (data.length < 1))
      return;
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(data);
    DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
    try
    {
      this.type = localDataInputStream.readByte();
      switch (this.type)
      {
      default:
        break;
      case 40:
      case 41:
      case 42:
      case 45:
        // For motion records, action holds the id of the role whose waiting list tick puts the
        // motion on, or 0 to run it directly. The last byte goes to mode rather than flags.
        this.modelId = localDataInputStream.readByte();
        this.action = localDataInputStream.readByte();
        this.duration = localDataInputStream.readByte();
        this.argX = localDataInputStream.readShort();
        this.argY = localDataInputStream.readShort();
        this.mode = localDataInputStream.readByte();
        break;
      case 43:
        this.modelId = localDataInputStream.readByte();
        this.action = localDataInputStream.readByte();
        this.flags = localDataInputStream.readByte();
        // A type 43 record describes a role to create. flags becomes its type, stepX/stepY and
        // offsetX/offsetY hold its coordinates, and value holds its state. duration 1 makes it run
        // once.
        this.stepX = localDataInputStream.readByte();
        this.stepY = localDataInputStream.readByte();
        this.offsetX = localDataInputStream.readByte();
        this.offsetY = localDataInputStream.readByte();
        this.value = localDataInputStream.readInt();
        this.duration = 1;
        break;
      case 44:
        this.modelId = localDataInputStream.readByte();
        this.action = localDataInputStream.readByte();
        break;
      case 46:
        this.modelId = localDataInputStream.readByte();
        this.action = localDataInputStream.readByte();
        this.duration = localDataInputStream.readByte();
        this.value = localDataInputStream.readInt();
        this.value2 = localDataInputStream.readInt();
        break;
      case 25:
        this.action = localDataInputStream.readByte();
        this.flags = localDataInputStream.readByte();
        this.modelId = localDataInputStream.readInt();
        this.argX = localDataInputStream.readShort();
        break;
      case 7:
      case 32:
      case 33:
        this.modelId = localDataInputStream.readInt();
        this.secondId = localDataInputStream.readInt();
        this.action = localDataInputStream.readByte();
        break;
      case 4:
        this.modelId = localDataInputStream.readInt();
        this.argX = localDataInputStream.readShort();
        // A stored short below zero is moved up by 256, so -56 becomes 200; writeTo applies the
        // same adjustment before writing.
        if (this.argX < 0)
          this.argX += 256;
        this.action = localDataInputStream.readByte();
        this.flags = localDataInputStream.readByte();
        this.mode = localDataInputStream.readByte();
        break;
      case 2:
      case 3:
      case 5:
      case 6:
      case 19:
        this.modelId = localDataInputStream.readInt();
        this.action = localDataInputStream.readByte();
        this.flags = localDataInputStream.readByte();
        this.mode = localDataInputStream.readByte();
        break;
      case 8:
        this.modelId = localDataInputStream.readInt();
        this.argX = localDataInputStream.readShort();
        if (this.argX < 0)
          this.argX += 256;
        this.action = localDataInputStream.readByte();
        this.flags = localDataInputStream.readByte();
        break;
      case 11:
        this.modelId = localDataInputStream.readInt();
        this.flags = localDataInputStream.readByte();
        this.value = localDataInputStream.readInt();
        this.action = localDataInputStream.readByte();
        break;
      case 12:
        // Types 12, 16, 21 and 22 carry no role id in the record; they act on the role given by
        // GameUtils.heroId.
        this.modelId = GameUtils.heroId;
        this.action = localDataInputStream.readByte();
        this.argX = localDataInputStream.readShort();
        this.argY = localDataInputStream.readShort();
        this.argZ = localDataInputStream.readShort();
        // This short is read only to step past it; its value is not kept.
        localDataInputStream.readShort();
        break;
      case 15:
        this.modelId = localDataInputStream.readInt();
        this.action = localDataInputStream.readByte();
        this.argX = localDataInputStream.readShort();
        this.value = localDataInputStream.readInt();
        break;
      case 16:
        this.modelId = GameUtils.heroId;
        this.action = localDataInputStream.readByte();
        this.value = localDataInputStream.readInt();
        this.flags = localDataInputStream.readByte();
        this.value2 = localDataInputStream.readInt();
        this.mode = localDataInputStream.readByte();
        break;
      case 22:
        this.modelId = GameUtils.heroId;
        this.action = localDataInputStream.readByte();
        this.argX = localDataInputStream.readShort();
        this.flags = localDataInputStream.readByte();
        this.value = localDataInputStream.readInt();
        this.mode = localDataInputStream.readByte();
        break;
      case 21:
        this.modelId = GameUtils.heroId;
        this.action = localDataInputStream.readByte();
        this.value = localDataInputStream.readInt();
        this.value2 = localDataInputStream.readInt();
        break;
      case 13:
        this.modelId = localDataInputStream.readInt();
        this.action = localDataInputStream.readByte();
        this.argX = localDataInputStream.readShort();
        this.argY = localDataInputStream.readShort();
        // Read only to skip one byte between argY and flags.
        localDataInputStream.readByte();
        this.flags = localDataInputStream.readByte();
        break;
      case 28:
        this.modelId = localDataInputStream.readInt();
        this.action = localDataInputStream.readByte();
        this.value = localDataInputStream.readInt();
        this.flags = localDataInputStream.readByte();
        break;
      case 26:
        this.modelId = localDataInputStream.readInt();
        this.action = localDataInputStream.readByte();
        this.value = localDataInputStream.readInt();
      }
    }
    catch (Exception localException)
    {
    }
    // The catch above falls through to here, so both streams are closed whether or not reading
    // failed.
    GameUtils.closeStream(localDataInputStream);
    GameUtils.closeStream(localByteArrayInputStream);
  }

  /**
   * Fills model and secondModel on first use and leaves them alone once set. Positive ids go
   * through Role.findRoleById, except that a type 4 event with models uses models[0]. Negative ids
   * are searched in Role.pendingRoles: a match that has followers is taken at once, otherwise the
   * last match wins. Type 43 is skipped because createModel builds its model. A failed lookup only
   * sets GameUtils.logMessage, and execute then ends the event.
   */
  private void resolveModel()
  {
    if (this.type == 43)
      return;
    if ((this.modelId > 0) && (this.model == null))
    {
      if ((this.type == 4) && (this.models != null))
      {
        this.model = this.models[0];
        return;
      }
      this.model = Role.findRoleById(this.modelId);
      if (this.model == null)
        GameUtils.logMessage = ("BUG resolveModel: " + this.modelId);
    }
    if ((this.modelId < 0) && (this.model == null))
    {
      Enumeration roles = Role.pendingRoles.elements();
      while (roles.hasMoreElements())
      {
        Role role = (Role)roles.nextElement();
        if (role.followers != null)
        {
          if (role.id != this.modelId)
            continue;
          this.model = role;
          return;
        }
        if (role.id != this.modelId)
          continue;
        this.model = role;
      }
      if (this.model == null)
        GameUtils.logMessage = ("BUG resolveModel p: " + this.modelId);
    }
    if ((this.secondId > 0) && (this.secondModel == null))
    {
      this.secondModel = Role.findRoleById(this.secondId);
      if (this.secondModel == null)
        GameUtils.logMessage = ("BUG resolveModel: " + this.secondId);
    }
  }

  /**
   * Applies a type 4 event by mode. Mode 0 places the model on tile (action, flags), along with
   * its followers if it leads a group. Mode 1 removes the model and any followers. Mode 2
   * refreshes each non-null models entry through Role.updateRole and places the role found for its
   * id on the same tile. The result is 2 only when the removed role is the hero's leader, and 1
   * otherwise.
   */
  private byte applyModelState()
  {
    switch (this.mode)
    {
    case 0:
      if ((this.model.leader == this.model) && (this.model.followers != null))
      {
        Enumeration localEnumeration = this.model.followers.elements();
        while (localEnumeration.hasMoreElements())
        {
          Role follower = (Role)localEnumeration.nextElement();
          follower.posX = this.action;
          follower.posY = this.flags;
          // Pixel coordinates are tile coordinates shifted left 4 bits, so tile 3 becomes pixel
          // 48. Each moved role also loses any stored follow-on walk.
          follower.pixelX = (follower.posX << 4);
          follower.pixelY = (follower.posY << 4);
          pendingByModel.remove(new Integer(follower.id));
        }
      }
      this.model.posX = this.action;
      this.model.posY = this.flags;
      this.model.pixelX = (this.model.posX << 4);
      this.model.pixelY = (this.model.posY << 4);
      pendingByModel.remove(new Integer(this.model.id));
      break;
    case 1:
      if ((this.model.leader == this.model) && (this.model.followers != null))
      {
        Enumeration followers = this.model.followers.elements();
        while (followers.hasMoreElements())
        {
          Role follower = (Role)followers.nextElement();
          Role.removeRole(follower);
          pendingByModel.remove(new Integer(follower.id));
        }
      }
      // A follower is detached from its group first, so its leader's followers no longer lists a
      // removed role.
      if (this.model.isFollower())
        removeFromGroup(this.model);
      Role.removeRole(this.model);
      pendingByModel.remove(new Integer(this.model.id));
      // Returning 2 sets a bit above bit 0, so updateAll returns early and runCurrentEvent does
      // not advance eventIndex.
      if (this.model == Role.hero.leader)
        return 2;
      break;
    case 2:
      for (int i = 0; i < 4; i++)
      {
        if (this.models[i] != null)
        {
          Role.updateRole(this.models[i]);
          Role role = Role.findRoleById(this.models[i].id);
          role.posX = this.action;
          role.posY = this.flags;
          role.pixelX = (role.posX << 4);
          role.pixelY = (role.posY << 4);
        }
      }
      Role.linkRoles();
    }
    return 1;
  }

  /**
   * Moves the model one tile in direction action: 0 lowers pixelY, 1 raises pixelX, 2 raises
   * pixelY and 3 lowers pixelX. Four steps of 4 pixels add up to 16, one tile at the << 4 scale,
   * and only the last step changes posX or posY. rank keeps the direction.
   */
  private byte stepWalk()
  {
    if (this.step == 1)
      this.duration = 4;
    this.model.rank = this.action;
    switch (this.action)
    {
    case 0:
      this.model.pixelY -= 4;
      break;
    case 1:
      this.model.pixelX += 4;
      break;
    case 2:
      this.model.pixelY += 4;
      break;
    case 3:
      this.model.pixelX -= 4;
    }
    // 0x1 & (1 - reserved) turns 0 into 1 and 1 into 0; a reserved of 2 also becomes 1.
    this.model.reserved = ((byte)(0x1 & 1 - this.model.reserved));
    if (this.step < this.duration)
      return 0;
    switch (this.action)
    {
    case 0:
      this.model.posY -= 1;
      break;
    case 1:
      this.model.posX += 1;
      break;
    case 2:
      this.model.posY += 1;
      break;
    case 3:
      this.model.posX -= 1;
    }
    this.model.active = true;
    return 1;
  }

  /**
   * Sets the model's rank to action for a single step without moving it, flipping reserved the
   * same way stepWalk does.
   */
  private byte waitStep()
  {
    if (this.step == 1)
      this.duration = 1;
    this.model.rank = this.action;
    this.model.reserved = ((byte)(0x1 & 1 - this.model.reserved));
    if (this.step < this.duration)
      return 0;
    return 1;
  }

  private byte setFacing()
  {
    this.model.extraSlot = this.action;
    return 1;
  }

  /**
   * For the hero or the hero's leader, this stores value in GameUtils.tempX and returns 5: bit 0
   * advances the script, and 4 makes runCurrentEvent put the event on eventQueue. A follower is
   * left unchanged. Any other role gets state bit 0 set, which execute keeps because it skips its
   * state clearing for type 11.
   */
  private byte markOrExit()
  {
    if ((this.model == Role.hero.leader) || (this.model == Role.hero))
    {
      GameUtils.tempX = this.value;
      return 5;
    }
    if (this.model.isFollower())
      return 1;
    this.model.state |= 1;
    return 1;
  }

  /**
   * Type 7 makes the role secondId the leader and this model its new member, through addToGroup. A
   * missing second role sets errorCode 1, and addToGroup's own return value is ignored.
   */
  private byte recruitModel()
  {
    if (this.secondModel == null)
    {
      errorCode = 1;
      return 1;
    }
    addToGroup(this.secondModel, this.model);
    return 1;
  }

  /**
   * Type 33 removes secondModel from its group only when it is listed among this model's
   * followers; otherwise errorCode becomes 1, and the event still finishes.
   */
  private byte kickModel()
  {
    if (this.secondModel == null)
    {
      errorCode = 1;
      return 1;
    }
    if ((this.model.followers == null) || (!this.model.followers.contains(this.secondModel)))
    {
      errorCode = 1;
      return 1;
    }
    removeFromGroup(this.secondModel);
    return 1;
  }

  /**
   * Type 32 is the reverse of recruitModel, with this model as leader and secondModel as member.
   */
  private byte inviteModel()
  {
    if (this.secondModel == null)
    {
      errorCode = 1;
      return 1;
    }
    addToGroup(this.model, this.secondModel);
    return 1;
  }

  /**
   * Type 5 with action 1 sets state bit 64 and rank 2; action 0 and other values change nothing.
   * execute returns before calling this when model is null.
   */
  private byte hideModel()
  {
    if (this.model == null)
      return 1;
    switch (this.action)
    {
    case 1:
      this.model.state |= 64;
      this.model.rank = 2;
      break;
    case 0:
    }
    return 1;
  }

  private byte showModel()
  {
    if (this.model == null)
    {
      errorCode = 1;
      return 1;
    }
    if (this.action == 1)
    {
      // & -65 clears only bit 64, undoing hideModel; note is cleared for every role except the
      // hero.
      this.model.state &= -65;
      if (this.model != Role.hero)
        this.model.note = "";
    }
    return 1;
  }

  /**
   * Type 44 drops every role in Role.pendingRoles whose id equals modelId. Matches are gathered
   * first and removed in a second loop, so the Vector is not changed while it is being enumerated.
   */
  private byte removeModelsById()
  {
    Vector localVector = new Vector();
    Enumeration localEnumeration = Role.pendingRoles.elements();
    while (localEnumeration.hasMoreElements())
    {
      Role role = (Role)localEnumeration.nextElement();
      if (role.id != this.modelId)
        continue;
      localVector.addElement(role);
    }
    localEnumeration = localVector.elements();
    while (localEnumeration.hasMoreElements())
    {
      Role role = (Role)localEnumeration.nextElement();
      Role.pendingRoles.removeElement(role);
    }
    return 1;
  }

  /**
   * Type 43 creates a role from the decoded record fields, with hp 0 and maxHp 360. If
   * Role.findPendingRole already returns a role for this id, the new one is also added to that
   * role's followers. In every case it is appended to Role.pendingRoles.
   */
  private byte createModel()
  {
    this.model = new Role();
    this.model.id = this.modelId;
    this.model.type = this.flags;
    // The stored coordinates are shifted left 6 bits, so a stored 5 becomes a pixelX of 320.
    this.model.pixelX = (this.stepX << 6);
    this.model.pixelY = (this.stepY << 6);
    this.model.posX = (byte)this.offsetX;
    this.model.posY = (byte)this.offsetY;
    this.model.state = this.value;
    this.model.hp = 0;
    this.model.maxHp = 360;
    Role localRole;
    if ((localRole = Role.findPendingRole(this.modelId)) != null)
    {
      if (localRole.followers == null)
        localRole.followers = new Vector();
      localRole.followers.addElement(this.model);
    }
    Role.pendingRoles.addElement(this.model);
    return 1;
  }

  /**
   * Type 45 moves the role by argX and argY, split evenly over duration steps, on posX/posY rather
   * than pixels. Integer division drops any remainder: argX 16 over 3 steps moves 5 each, 15 in
   * total. Bit 0x1 of flags adds the role to Role.pendingRoles on the first step, and bit 0x2
   * removes it on the last.
   */
  private byte slideModel(Role role)
  {
    if (this.step == 1)
    {
      this.stepX = (this.argX / this.duration);
      this.stepY = (this.argY / this.duration);
      if ((this.flags & 0x1) != 0)
        Role.pendingRoles.addElement(role);
    }
    role.posX += this.stepX;
    role.posY += this.stepY;
    if (this.step == this.duration)
    {
      if ((this.flags & 0x2) != 0)
        Role.pendingRoles.removeElement(role);
      return 1;
    }
    return 0;
  }

  /**
   * Type 40 works like slideModel, but on pixelX/pixelY and with the distance shifted left 6 bits
   * first: argX 16 over 8 steps gives a stepX of 1024 / 8 = 128 per step. With argX and argY both
   * 0 it only holds the role for duration steps.
   */
  private byte slideModelScaled(Role role)
  {
    if (this.step == 1)
    {
      this.stepX = (this.argX << 6) / this.duration;
      this.stepY = (this.argY << 6) / this.duration;
      if ((this.flags & 0x1) != 0)
        Role.pendingRoles.addElement(role);
    }
    role.pixelX += this.stepX;
    role.pixelY += this.stepY;
    if (this.step == this.duration)
    {
      if ((this.flags & 0x2) != 0)
        Role.pendingRoles.removeElement(role);
      return 1;
    }
    return 0;
  }

  /**
   * Type 41 moves with a constant change of speed so that the total equals the low-byte distance.
   * With start speed v, distance d and n steps, the change per step is 2(d - v n) times 64,
   * divided by n and by n - 1. Example: v 2, d 20, n 5 gives an offset of 64 and a stepX of 128.
   * The steps then move 128, 192, 256, 320 and 384, which add up to 1280, that is 20 shifted left
   * 6. It needs a duration of at least 2, since it divides by duration - 1.
   */
  private byte curveModel(Role role)
  {
    if (this.step == 1)
    {
      // high byte: start speed, low byte: total distance
      this.stepX = (byte)(this.argX >> 8);
      this.stepY = (byte)(this.argY >> 8);
      byte distanceX = (byte)(this.argX & 0xFF);
      byte distanceY = (byte)(this.argY & 0xFF);
      this.offsetX = (2 * (distanceX - this.stepX * this.duration) << 6);
      this.offsetX /= this.duration;
      this.offsetX /= this.duration - 1;
      this.offsetY = (2 * (distanceY - this.stepY * this.duration) << 6);
      this.offsetY /= this.duration;
      this.offsetY /= this.duration - 1;
      this.stepX <<= 6;
      this.stepY <<= 6;
      if ((this.flags & 0x1) != 0)
        Role.pendingRoles.addElement(role);
    }
    role.pixelX += this.stepX;
    role.pixelY += this.stepY;
    if (this.step == this.duration)
    {
      if ((this.flags & 0x2) != 0)
        Role.pendingRoles.removeElement(role);
      return 1;
    }
    return 0;
  }

  /**
   * Type 42: each step first takes away the previous random offset, then applies a new one from
   * GameUtils.randomSymmetric on argX and argY, shifted left 6 bits. The last step removes its
   * offset too, so the role ends where it began.
   */
  private byte shakeModel(Role role)
  {
    if (this.step == 1)
    {
      this.stepX = 0;
      this.stepY = 0;
      if ((this.flags & 0x1) != 0)
        Role.pendingRoles.addElement(role);
    }
    role.pixelX -= this.stepX;
    role.pixelY -= this.stepY;
    this.stepX = GameUtils.randomSymmetric(this.argX);
    this.stepX <<= 6;
    this.stepY = GameUtils.randomSymmetric(this.argY);
    this.stepY <<= 6;
    role.pixelX += this.stepX;
    role.pixelY += this.stepY;
    if (this.step == this.duration)
    {
      if ((this.flags & 0x2) != 0)
        Role.pendingRoles.removeElement(role);
      role.pixelX -= this.stepX;
      role.pixelY -= this.stepY;
      return 1;
    }
    return 0;
  }

  /**
   * Type 46: value and value2 hold the start and target colors as 0xRRGGBB. Each channel is set to
   * its start value plus GameUtils.randomInt of its distance to the target, and the result is
   * packed back into state. value itself is never updated, so every step starts again from the
   * start color. The event ends when step reaches duration.
   */
  private byte fadeColor(Role role)
  {
    int red = this.value >> 16 & 0xFF;
    int green = this.value >> 8 & 0xFF;
    int blue = this.value & 0xFF;
    int targetRed = this.value2 >> 16 & 0xFF;
    int targetGreen = this.value2 >> 8 & 0xFF;
    int targetBlue = this.value2 & 0xFF;
    red += GameUtils.randomInt(targetRed - red);
    green += GameUtils.randomInt(targetGreen - green);
    blue += GameUtils.randomInt(targetBlue - blue);
    role.state = (red << 16 | green << 8 | blue);
    if (this.step == this.duration)
      return 1;
    return 0;
  }

  /**
   * Type 26 applies changeAttribute(action, value) to the model, then adds a label role with a new
   * negative id. Two motions queued on the label's id run in turn: a type 41 curve over 14 steps,
   * then a type 40 pause of 4 steps whose flags 2 removes the label. The label already sits in
   * Role.pendingRoles, so resolveModel finds it by its negative id.
   */
  private byte spawnFloatText()
  {
    this.model.changeAttribute(this.action, this.value);
    this.duration = 1;
    Role label = new Role();
    label.id = (--Role.noRoleId);
    label.type = -10;
    label.pixelX = (this.model.pixelX << 6);
    label.pixelY = (this.model.pixelY << 6);
    label.name = "失误";
    label.state = 255;
    // A change of 0 keeps the default label and state 255. Otherwise the label is the Role.labels
    // entry plus the signed amount, with "+" before gains.
    if (this.value != 0)
    {
      label.name = Role.labels[this.action];
      if (this.value > 0)
      {
        label.name = (label.name + "+");
        // Gains use state 0x00FF00 and losses 0xFF0000, in the same packing that fadeColor writes.
        label.state = 65280;
      }
      else
      {
        label.state = 16711680;
      }
      label.name = (label.name + this.value);
    }
    Role.pendingRoles.addElement(label);
    ScriptEvent motion = new ScriptEvent((byte)41, label.id, (byte)14, (short)0, (short)-1042, (byte)0);
    addToWaiting(motion, new Integer(label.id));
    motion = new ScriptEvent((byte)40, label.id, (byte)4, (short)0, (short)0, (byte)2);
    addToWaiting(motion, new Integer(label.id));
    return 1;
  }

  /**
   * Type 25 runs the effect chosen by action and reports 1 only when step reaches duration. The
   * helpers set that duration on the first step: 8 for a turn, 6 for a pose and 16 for an escape.
   * Actions 3, 4 and 5 finish at once, since duration stays 1. State bit 16 is cleared first for
   * every action except 3, which sets it.
   */
  private byte applyModelEffect()
  {
    Item2 item;
    if (this.action != 3)
      this.model.state &= -17;
    switch (this.action)
    {
    case 1:
      handleTurn();
      break;
    case 2:
      setPoseState();
      break;
    case 3:
      this.model.state |= 16;
      break;
    case 5:
      // partyIndex ^ 1 moves the model between the two slots of a pair, for example 4 and 5, and
      // clears the old slot.
      Role.partySlots[this.model.partyIndex] = null;
      this.model.partyIndex ^= 1;
      Role.partySlots[this.model.partyIndex] = this.model;
      GameUtils.setPieceSprite(this.model);
      return 1;
    case 6:
      handleEscape();
      break;
    case 7:
      // The item is used up only on the first step and only for the hero. When its quantity
      // reaches 0, its entry is removed from Item2.itemsById under item.type.
      if ((this.modelId == GameUtils.heroId) && (this.step == 1))
      {
        if (((item = Item2.findByItemId(this.argX)) != null) && (item.quantity > 0))
          item.quantity -= 1;
        if ((item != null) && (item.quantity <= 0))
          Item2.itemsById.remove(new Integer(item.type));
      }
      setPoseState();
      break;
    case 4:
    }
    if (this.step < this.duration)
      return 0;
    return 1;
  }

  /**
   * Plays the model's escape over 16 steps. With argX 1 it succeeds: the message is shown at step
   * 1, the model moves up 8 pixels at step 4 and back at step 5, then from step 6 it moves 8
   * pixels per step, toward lower pixelX when partyIndex is below 8. Its party slot is cleared at
   * step 16. With any other argX it only toggles reserved and restores its sprite at the last
   * step.
   */
  private void handleEscape()
  {
    int dx;
    if (this.argX == 1)
      switch (this.step)
      {
      case 1:
        this.duration = 16;
        String message = this.model.name + "逃跑了!";
        showMessage(message);
        return;
      case 4:
        this.model.pixelY -= 8;
        return;
      case 5:
        this.model.pixelY += 8;
        return;
      // Steps 2 and 3 also land here, so they only set reserved from the step's parity.
      default:
        if (this.step > 5)
        {
          dx = this.model.partyIndex < 8 ? -8 : 8;
          this.model.pixelX += dx;
        }
        this.model.reserved = (byte)(this.step & 0x1);
        if (this.step == this.duration)
          Role.partySlots[this.model.partyIndex] = null;
        return;
      }
    switch (this.step)
    {
    case 1:
      this.duration = 16;
      String message = this.model.name + "逃跑不成...";
      showMessage(message);
      return;
    default:
      this.model.reserved = (byte)(this.step & 0x1);
      if (this.step == this.duration)
        GameUtils.setPieceSprite(this.model);
      return;
    }
  }

  /**
   * Sets reserved to 2 on step 1 and returns it to 0 on step 6 of a six-step pose; steps 2 to 5
   * leave it unchanged.
   */
  private void setPoseState()
  {
    switch (this.step)
    {
    case 1:
      this.duration = 6;
      this.model.reserved = 2;
      break;
    case 6:
      this.model.reserved = 0;
      break;
    case 2:
    case 3:
    case 4:
    case 5:
    }
  }

  /**
   * Plays an eight-step turn. The model moves 8 pixels at steps 1 and 2 and back at steps 6 and 7,
   * so it ends where it began; the direction is -8 when rank is 3 and +8 otherwise. At step 3, an
   * effect role is placed on the piece sprite given by flags, and a type 45 motion for it goes
   * straight into runningEvents. reserved toggles except while its bit 2 is set, which step 3 sets
   * and step 5 clears.
   */
  private void handleTurn()
  {
    if ((this.model.reserved & 0x2) == 0)
      this.model.reserved = (byte)(1 - this.model.reserved);
    switch (this.step)
    {
    case 1:
      this.duration = 8;
      if (this.model.rank == 3)
        this.stepX = -8;
      else
        this.stepX = 8;
      this.stepY = 0;
      this.model.pixelX += this.stepX;
      break;
    case 2:
      this.model.pixelX += this.stepX;
      break;
    case 3:
      this.model.reserved = 2;
      Role effect = new Role();
      effect.type = -11;
      effect.id = (--Role.noRoleId);
      effect.state = 16777215;
      effect.partyIndex = this.flags;
      if ((this.flags >= 0) && (this.flags < 16))
      {
        // Piece sprite coordinates go through << 4 and then << 6; a flags outside 0..15 leaves the
        // effect at 0, 0.
        effect.pixelX = (GameUtils.pieceSpriteXs[this.flags] << 4);
        effect.pixelY = (GameUtils.pieceSpriteYs[this.flags] << 4);
      }
      effect.pixelX <<= 6;
      effect.pixelY <<= 6;
      effect.posX = 0;
      effect.posY = 0;
      // model is set by hand because flags bit 0x1 adds the effect to Role.pendingRoles only on
      // the motion's first step, so resolveModel's search would not find it before then.
      ScriptEvent motion = new ScriptEvent((byte)45, effect.id, (byte)8, (short)16, (short)16, (byte)3);
      motion.model = effect;
      runningEvents.addElement(motion);
      break;
    case 4:
      break;
    case 5:
      this.model.reserved = 0;
      break;
    case 6:
      this.model.pixelX -= this.stepX;
      break;
    case 7:
      this.model.pixelX -= this.stepX;
      break;
    case 8:
      this.model.reserved = 0;
    }
  }

  /**
   * Type 21 stores value in variables[action], first adding GameUtils.randomInt(|value2| + 1) when
   * value2 is nonzero. The roll is added to the field itself, so running the same event again
   * starts from the previous total. An out-of-range action stores nothing.
   */
  private byte setVariable()
  {
    if ((this.action >= 0) && (this.action < variables.length))
    {
      if (this.value2 != 0)
      {
        int range = Math.abs(this.value2);
        int roll = GameUtils.randomInt(range + 1);
        this.value += roll;
      }
      variables[this.action] = this.value;
    }
    return 1;
  }

  /**
   * Names the speaker of a dialog line: source 3 is the hero, 1 is the role with id roleId, and 2
   * is a fixed system label. Missing roles and unknown sources get placeholder strings.
   */
  private static String getSourceName(byte source, int roleId)
  {
    switch (source)
    {
    case 3:
      if (Role.hero == null)
        return "null_myPlayer";
      return Role.hero.name;
    case 1:
      Role role = Role.findRoleById(roleId);
      if (role == null)
        return "NPC_" + roleId;
      return role.name;
    case 2:
      return "系统";
    }
    return "???";
  }

  /**
   * Type 12 works in two phases with ScrollList. The first call opens a one-line list with the
   * speaker and text and returns 0, and execute then raises duration to 99999 so that the event
   * keeps running. Once ScrollList.lastSelected is 0 or more, the next call closes the list and
   * returns 1. A missing text shows the logged message instead.
   */
  private byte showDialog()
  {
    String text = (String)dialogTexts.get(new Integer(this.argY));
    if (text == null)
    {
      GameUtils.logMessage = ("Dialog text=null " + this.argY);
      text = GameUtils.logMessage;
    }
    if (ScrollList.lastSelected >= 0)
    {
      ScrollList.instance = null;
      ScrollList.lastSelected = -1;
      return 1;
    }
    if (ScrollList.instance == null)
    {
      ScrollList.lastSelected = -1;
      String[] lines = new String[1];
      lines[0] = (getSourceName(this.action, this.argX) + ": " + text);
      ScrollList.instance = new ScrollList(-1, -1, -1, -1, null, null, -1, -1, -1, -1, lines);
      return 0;
    }
    return 0;
  }

  /**
   * Type 13 uses the text's first line as the prompt and each further line as an option. When an
   * option is picked, its 1-based number goes into variables[flags], and a record of eventIndex,
   * 13 and that number is added to messageLog; picking the second option stores 2. Empty or
   * missing text ends the event at once.
   */
  private byte showChoice()
  {
    String text = (String)dialogTexts.get(new Integer(this.argY));
    if ((text == null) || (text.length() < 1))
    {
      GameUtils.logMessage = ("MultipleChoice text=null " + this.argY);
      return 1;
    }
    if (ScrollList.lastSelected >= 0)
    {
      if ((this.flags >= 0) && (this.flags < variables.length))
      {
        variables[this.flags] = (ScrollList.lastSelected + 1);
        byte[] answer = encodeRecord((byte)eventIndex, (byte)13, ScrollList.lastSelected + 1);
        messageLog.addElement(answer);
      }
      else
      {
        GameUtils.logMessage = ("BUG MC byteValue1 out of bound: " + this.flags);
      }
      ScrollList.instance = null;
      ScrollList.lastSelected = -1;
      return 1;
    }
    if (ScrollList.instance == null)
    {
      String[] lines = GameUtils.splitByChar(text, '\n', -1);
      String[] prompt = new String[1];
      prompt[0] = (getSourceName(this.action, this.argX) + ": " + lines[0]);
      String[] options = new String[lines.length - 1];
      for (int i = 1; i < lines.length; i++)
        options[(i - 1)] = lines[i];
      ScrollList.instance = new ScrollList(-1, -1, -1, -1, options, null, -1, -1, -1, -1, prompt);
      ScrollList.lastSelected = -1;
      return 0;
    }
    return 0;
  }

  /**
   * Compares left with right by op: 0 equal, 1 not equal, 2 at least, 3 at most, 4 greater, 5
   * less. Ops 6 and 7 repeat 0 and 1, and any other op gives false.
   */
  private static boolean compareValues(int left, int op, int right)
  {
    switch (op)
    {
    case 0:
      if (left == right)
        return true;
      return false;
    case 1:
      if (left != right)
        return true;
      return false;
    case 2:
      if (left >= right)
        return true;
      return false;
    case 3:
      if (left <= right)
        return true;
      return false;
    case 4:
      if (left > right)
        return true;
      return false;
    case 5:
      if (left < right)
        return true;
      return false;
    case 6:
      if (left == right)
        return true;
      return false;
    case 7:
      if (left != right)
        return true;
      return false;
    }
    return false;
  }

  /**
   * Type 22 reads a current value chosen by action: 0 a variable, 1 a hero attribute, 2 an item
   * count, 3 bits of Role.extraData masked by value. It jumps to mode when compareValues(current,
   * flags, value) holds, and action 4 jumps without a test. A jump returns 8, whose bit 0 is
   * clear, so runCurrentEvent keeps the new eventIndex instead of adding 1. A failed test returns
   * 1, and the script goes on.
   */
  private byte checkCondition()
  {
    int current = 0;
    switch (this.action)
    {
    case 0:
      if ((this.argX >= 0) && (this.argX < variables.length))
        current = variables[this.argX];
      break;
    case 1:
      current = Role.hero.getAttribute((byte)this.argX);
      // Attribute 15 is masked by value, so only the bits set in value are compared.
      if (this.argX == 15)
        current &= this.value;
      break;
    case 2:
      current = Item2.sumQuantity(this.argX);
      break;
    case 3:
      current = Role.extraData & this.value;
      break;
    case 4:
      if (this.mode == -1)
      {
        eventIndex = 9999;
        GameUtils.logMessage = ("EventJump to special -1 index: " + this.mode);
      }
      else
      {
        // mode is read as an unsigned byte here, so -56 becomes 200, while -1 is sent to 9999
        // instead.
        eventIndex = (this.mode < 0 ? 256 + this.mode : this.mode);
      }
      return 8;
    // An unknown action still goes on to compare, with current at 0.
    default:
      GameUtils.logMessage = ("EventJump unknown type: " + this.action);
    }
    if (!compareValues(current, this.flags, this.value))
      return 1;
    eventIndex = (this.mode < 0 ? 256 + this.mode : this.mode);
    return 8;
  }

  /**
   * Type 16 needs both resources to pass consumeResource: first value with count action, then
   * value2 with count flags. If either fails, stateByte and stateInt go back to their saved
   * values, so a first check that passed is undone. On success the script jumps to mode, taken as
   * signed here, and the event goes to triggeredEvents.
   */
  private byte checkRequirements()
  {
    byte savedByte = stateByte;
    int savedInt = stateInt;
    if ((consumeResource(this.value, this.action)) && (consumeResource(this.value2, this.flags)))
    {
      eventIndex = this.mode;
      triggeredEvents.addElement(this);
      return 8;
    }
    stateByte = savedByte;
    stateInt = savedInt;
    return 1;
  }

  private static boolean consumeResource(int value, int count)
  {
    byte rank;
    boolean stackable;
    int held;
    // A count of 0 only adds value to stateInt and refuses to take it below 0. For any other
    // count, value is an item id and count a signed count.
    if (count == 0)
    {
      if (stateInt + value < 0)
        return false;
      stateInt += value;
      return true;
    }
    // For an item, held is its total quantity, and a rank of 1 or 2 marks it as stacking. A
    // negative count needs at least that many held. A non-stacking item then lowers stateByte by
    // the count, and a stacking one by 1 only when its stack is used up.
    held = Item2.sumQuantity(value);
    rank = Item2.rankFor(value);
    stackable = (rank == 2) || (rank == 1);
    if (count < 0)
    {
      if (held + count < 0)
        return false;
      if ((held > 0) && (held + count >= 0))
      {
        if (!stackable)
          stateByte = (byte)(stateByte + count);
        else if (held + count == 0)
          stateByte = (byte)(stateByte - 1);
      }
      return true;
    }
    // A positive count of a non-stacking item raises stateByte by count and is refused above 20. A
    // stacking item needs room for one more in stateByte only when none is held, and its total may
    // not pass 99: held 95 plus count 5 is refused.
    if (!stackable)
    {
      if (stateByte + count > 20)
        return false;
      stateByte = (byte)(stateByte + count);
      return true;
    }
    if ((held == 0) && (stateByte + 1 > 20))
      return false;
    if (held + count > 99)
      return false;
    if (held == 0)
      stateByte = (byte)(stateByte + 1);
    return true;
  }

  /**
   * Runs one step of the event and returns 0 while it is still going, otherwise a result code: 1
   * lets runCurrentEvent move to the next entry, 2 stops updateAll early, 4 queues the event, and
   * 8 marks a jump. Pending text is shown first, even on a call that then ends the event. A step
   * count at or past duration returns 1 without acting, so finished events stay finished. A role
   * that cannot be resolved also ends the event, except for type 43.
   */
  private byte execute()
  {
    byte b = 0;
    if (this.text.length() > 0)
    {
      showMessage(this.text);
      this.text = "";
    }
    if (this.step >= this.duration)
      return 1;
    resolveModel();
    if ((this.model == null) && (this.type != 43))
      return 1;
    // step is raised before the handler runs, so handlers see 1 on their first call, and the
    // default duration of 1 makes one call enough.
    this.step += 1;
    Enumeration localEnumeration;
    switch (this.type)
    {
    case 2:
    case 10:
      b = stepWalk();
      break;
    case 3:
      b = waitStep();
      break;
    case 4:
      b = applyModelState();
      break;
    case 5:
      b = hideModel();
      break;
    case 6:
      b = showModel();
      break;
    case 7:
      b = recruitModel();
      break;
    case 11:
      b = markOrExit();
      break;
    case 12:
      b = showDialog();
      if (b == 0)
        this.duration = 99999;
      break;
    case 13:
      b = showChoice();
      if (b == 0)
        this.duration = 99999;
      break;
    case 15:
      triggeredEvents.addElement(this);
      b = 1;
      break;
    case 16:
      b = checkRequirements();
      break;
    case 19:
      b = setFacing();
      break;
    case 21:
      b = setVariable();
      break;
    case 22:
      b = checkCondition();
      break;
    case 25:
      b = applyModelEffect();
      break;
    case 26:
      b = spawnFloatText();
      break;
    case 28:
      triggeredEvents.addElement(this);
      b = 1;
      break;
    case 32:
      b = inviteModel();
      break;
    case 33:
      b = kickModel();
      break;
    case 40:
      b = slideModelScaled(this.model);
      // Followers get the same motion. b ends up as the last follower's result, which equals the
      // leader's because they share step and duration.
      if (this.model.followers != null)
      {
        localEnumeration = this.model.followers.elements();
        while (localEnumeration.hasMoreElements())
          b = slideModelScaled((Role)localEnumeration.nextElement());
      }
      break;
    case 41:
      b = curveModel(this.model);
      if (this.model.followers != null)
      {
        localEnumeration = this.model.followers.elements();
        while (localEnumeration.hasMoreElements())
          b = curveModel((Role)localEnumeration.nextElement());
      }
      // The speed changes once per step, after leader and followers have all moved, so they all
      // share one speed.
      this.stepX += this.offsetX;
      this.stepY += this.offsetY;
      break;
    case 42:
      b = shakeModel(this.model);
      break;
    case 43:
      b = createModel();
      break;
    case 44:
      b = removeModelsById();
      break;
    case 45:
      b = slideModel(this.model);
      if (this.model.followers != null)
      {
        localEnumeration = this.model.followers.elements();
        while (localEnumeration.hasMoreElements())
          b = slideModel((Role)localEnumeration.nextElement());
      }
      break;
    case 46:
      b = fadeColor(this.model);
      if (this.model.followers != null)
      {
        localEnumeration = this.model.followers.elements();
        while (localEnumeration.hasMoreElements())
        {
          b = fadeColor((Role)localEnumeration.nextElement());
        }
      }
      break;
    default:
      break;
    }
    // clears bit 0 and the top four bits of the state
    if ((this.model != null) && (this.type != 11))
      this.model.state &= 0xFFFFFFE;
    return b;
  }

  /**
   * Advances all waiting events once and returns the OR of their results. The head of dialogQueue
   * runs first. Stored follow-on walks in pendingByModel are released next. Then each role's list
   * runs only its first event and removes it once it returns nonzero, with invite and kick running
   * only when they head both lists they sit on. A completed walk stores a matching type 10 walk
   * for the role's next sibling. A combined result above 1 returns at once, skipping the pruning
   * of emptied lists.
   */
  public static int updateAll()
  {
    int status = 0;
    int removed = 0;
    if ((dialogQueue.size() >= 1) && (((ScriptEvent)dialogQueue.firstElement()).execute() == 1))
      dialogQueue.removeElementAt(0);
    Enumeration localEnumeration = pendingByModel.keys();
    while (localEnumeration.hasMoreElements())
    {
      Integer localInteger = (Integer)localEnumeration.nextElement();
      ScriptEvent localScriptEvent = (ScriptEvent)pendingByModel.get(localInteger);
      // A stored walk is moved to the front of its own role's list only when the list under the
      // walker's parentId starts with another walk (type 2 or 10); it is then dropped from
      // pendingByModel.
      int parentId = Role.findRoleById(localInteger.intValue()).parentId;
      Vector localVector;
      if (((localVector = (Vector)pendingByTarget.get(new Integer(parentId))) != null) && (!localVector.isEmpty()) && ((((ScriptEvent)localVector.firstElement()).type == 2) || (((ScriptEvent)localVector.firstElement()).type == 10)))
      {
        prependWaiting(localScriptEvent);
        pendingByModel.remove(localInteger);
      }
    }
    localEnumeration = pendingByTarget.keys();
    while (localEnumeration.hasMoreElements())
    {
      Integer localInteger = (Integer)localEnumeration.nextElement();
      Vector localVector = (Vector)pendingByTarget.get(localInteger);
      if ((localVector == null) || (localVector.isEmpty()))
        continue;
      ScriptEvent localScriptEvent = (ScriptEvent)localVector.elementAt(0);
      // A null entry is dropped so the list can move on.
      if (localScriptEvent == null)
      {
        localVector.removeElementAt(0);
        removed = 1;
        continue;
      }
      if ((localScriptEvent.type == 32) || (localScriptEvent.type == 33))
      {
        // invite/kick runs only once it heads both the leader's and the member's list
        if (localInteger.intValue() != localScriptEvent.modelId)
          continue;
        Vector leaderList = (Vector)pendingByTarget.get(new Integer(localScriptEvent.modelId));
        Vector memberList = (Vector)pendingByTarget.get(new Integer(localScriptEvent.secondId));
        if (leaderList == null)
        {
          GameUtils.logMessage = ("BUG1: INVITE/KICK leaderList=null : c=" + localScriptEvent);
          localVector.removeElement(localScriptEvent);
          removed = 1;
          continue;
        }
        if (memberList == null)
        {
          GameUtils.logMessage = ("BUG2: INVITE/KICK memberList=null " + localScriptEvent);
          localVector.removeElement(localScriptEvent);
          removed = 1;
          continue;
        }
        if (!leaderList.contains(localScriptEvent))
        {
          GameUtils.logMessage = ("BUG3: INVITE/KICK leaderList not contains control " + localScriptEvent);
          localVector.removeElement(localScriptEvent);
          removed = 1;
          continue;
        }
        if (!memberList.contains(localScriptEvent))
        {
          GameUtils.logMessage = ("BUG4: INVITE/KICK memberList not contains control " + localScriptEvent);
          localVector.removeElement(localScriptEvent);
          removed = 1;
          continue;
        }
        if ((memberList.firstElement() != localScriptEvent) || (leaderList.firstElement() != localScriptEvent))
          continue;
        // Once run, the event leaves both lists in the same call, and a kick also drops the kicked
        // role's stored walk.
        status |= localScriptEvent.execute();
        leaderList.removeElement(localScriptEvent);
        memberList.removeElement(localScriptEvent);
        removed = 1;
        if (localScriptEvent.type == 33)
          pendingByModel.remove(new Integer(localScriptEvent.secondId));
      }
      else
      {
        // Other events leave their list only when they return nonzero; a 0 keeps them at the head
        // for the next call.
        byte result;
        if ((result = localScriptEvent.execute()) == 0)
          continue;
        status |= result;
        localVector.removeElement(localScriptEvent);
        removed = 1;
      }
      if (status > 1)
        return status;
      switch (localScriptEvent.type)
      {
      case 2:
      case 10:
        Role localRole;
        if ((localScriptEvent.model != null) && ((localRole = localScriptEvent.model.nextSibling()) != null))
        {
          // The follow-on walk keeps the same direction and is keyed by the walker's id, not the
          // sibling's, which is the key the release loop above looks up.
          ScriptEvent localNext = new ScriptEvent((byte)10, localRole.id, localScriptEvent.action);
          pendingByModel.put(new Integer(localScriptEvent.modelId), localNext);
        }
        break;
      }
    }
    if (removed != 0)
      pruneEmptyLists();
    return status;
  }

  /**
   * Runs the event at eventIndex in eventList and returns its result, with 16 ORed in once the
   * index has left the list. A result of 16 alone means there is no list or no valid index, and -9
   * means the slot was null and has been skipped. A type 4 event is not executed here: it ends the
   * script and returns 2.
   */
  public static int runCurrentEvent()
  {
    if (eventList == null)
    {
      GameUtils.logMessage = "BUG: eventExe: eventList=null";
      return 16;
    }
    if ((eventIndex < 0) || (eventIndex >= eventList.length))
    {
      return 16;
    }
    ScriptEvent event;
    if ((event = eventList[eventIndex]) == null)
    {
      GameUtils.logMessage = ("BUG: eventExe: null control: eventIndex=" + eventIndex);
      eventIndex += 1;
      return -9;
    }
    if (event.type == 4)
    {
      // mode becomes 0 when argX equals MapRenderer.loadedMapId and 1 otherwise. The event is then
      // handed to triggeredEvents, the script is cleared and Role.dataLoaded is reset.
      event.mode = ((byte)(event.argX == MapRenderer.loadedMapId ? 0 : 1));
      triggeredEvents.addElement(event);
      eventIndex = -1;
      eventList = null;
      Role.dataLoaded = false;
      return 2;
    }
    int result;
    // Example: a result of 5 from markOrExit has 4 set, so the event is queued, and bit 0 set, so
    // eventIndex moves on. A jump result of 8 does neither, keeping the index the jump set.
    if (((result = event.execute()) & 0x4) == 4)
      eventQueue.addElement(event);
    if ((result & 0x1) == 1)
      eventIndex += 1;
    if ((eventIndex < 0) || (eventIndex >= eventList.length))
      result |= 16;
    return result;
  }

  /**
   * Empties the pending, queued, running and saved event collections; dialogQueue, eventList and
   * variables are left as they are.
   */
  public static void clearAll()
  {
    pendingByTarget.clear();
    pendingByModel.clear();
    eventQueue.removeAllElements();
    runningEvents.removeAllElements();
    savedEvents.removeAllElements();
  }

  public static void enqueue(ScriptEvent event)
  {
    eventQueue.addElement(event);
  }

  /**
   * Executes each running event once and removes those that returned exactly 1. They are collected
   * first, so runningEvents is not changed during its enumeration. An event that returned another
   * nonzero code stays until a later call, when execute's step check returns 1.
   */
  private static void removeFinished()
  {
    Vector localVector = null;
    Enumeration localEnumeration = runningEvents.elements();
    while (localEnumeration.hasMoreElements())
    {
      ScriptEvent localScriptEvent = (ScriptEvent)localEnumeration.nextElement();
      if (localScriptEvent.execute() == 1)
      {
        if (localVector == null)
          localVector = new Vector();
        localVector.addElement(localScriptEvent);
      }
    }
    if (localVector == null)
      return;
    localEnumeration = localVector.elements();
    while (localEnumeration.hasMoreElements())
    {
      ScriptEvent localScriptEvent = (ScriptEvent)localEnumeration.nextElement();
      runningEvents.removeElement(localScriptEvent);
    }
  }

  /**
   * Drives queued events for one frame. Running events and waiting lists are advanced first, and
   * while any remain, nothing new starts and 1 is returned. Otherwise the head of eventQueue
   * starts: a run of type 26 events starts together, a single event below type 40 runs alone, and
   * a run of motion events (40 and above) starts together. A result of 0 means nothing is left to
   * do.
   */
  public static int tick()
  {
    removeFinished();
    updateAll();
    if (runningEvents.size() + pendingByTarget.size() > 0)
      return 1;
    if (eventQueue.size() <= 0)
      return 0;
    ScriptEvent localScriptEvent = (ScriptEvent)eventQueue.firstElement();
    if (localScriptEvent.type == 26)
    {
      // consecutive type-26 events start together
      do
      {
        runningEvents.addElement(localScriptEvent);
        eventQueue.removeElementAt(0);
        if (eventQueue.isEmpty())
          return 1;
      }
      while ((localScriptEvent = (ScriptEvent)eventQueue.firstElement()).type == 26);
      return 1;
    }
    // Types below 40 start one at a time, so the next one waits until this one and every list
    // entry it added have finished.
    if (localScriptEvent.type < 40)
    {
      runningEvents.addElement(localScriptEvent);
      eventQueue.removeElementAt(0);
      return 1;
    }
    if (localScriptEvent.type >= 40)
    {
      // A motion with a nonzero action waits on the list of the role id in action, so it starts
      // only after that role's earlier events; action 0 starts it straight away.
      do
      {
        if (localScriptEvent.action == 0)
          runningEvents.addElement(localScriptEvent);
        else
          addToWaiting(localScriptEvent, new Integer(localScriptEvent.action));
        eventQueue.removeElement(localScriptEvent);
        if (eventQueue.isEmpty())
          return 1;
        localScriptEvent = (ScriptEvent)eventQueue.firstElement();
      }
      while (localScriptEvent.type >= 40);
      return 1;
    }
    return 1;
  }

  /**
   * Drops keys whose list is null or empty, so that pendingByTarget.size() in tick counts only
   * roles with work left.
   */
  public static void pruneEmptyLists()
  {
    Enumeration keys = pendingByTarget.keys();
    while (keys.hasMoreElements())
    {
      Object key = keys.nextElement();
      Vector list;
      if (((list = (Vector)pendingByTarget.get(key)) == null) || (list.isEmpty()))
        pendingByTarget.remove(key);
    }
  }

  /**
   * A role is free when no events wait on its id; a null role is never free.
   */
  public static boolean isModelFree(Role role)
  {
    if (role == null)
      return false;
    if (pendingByTarget == null)
      return true;
    Vector list;
    if ((list = (Vector)pendingByTarget.get(new Integer(role.id))) == null)
      return true;
    return list.isEmpty();
  }

  /**
   * Queues event on the list for modelId. Invite and kick are also queued on the list for
   * secondId, since updateAll runs them only when they head both. Events with modelId 0 are
   * dropped.
   */
  public static void scheduleEvent(ScriptEvent event)
  {
    if ((event == null) || (event.modelId == 0))
      return;
    addToWaiting(event, new Integer(event.modelId));
    if ((event.type == 32) || (event.type == 33))
      addToWaiting(event, new Integer(event.secondId));
  }

  /**
   * Appends to the list for roleId, creating that list on first use.
   */
  private static void addToWaiting(ScriptEvent event, Integer roleId)
  {
    if ((event == null) || (roleId == null))
      return;
    Vector localVector;
    if ((localVector = (Vector)pendingByTarget.get(roleId)) == null)
    {
      localVector = new Vector();
      pendingByTarget.put(roleId, localVector);
    }
    localVector.addElement(event);
  }

  /**
   * Puts a type 10 walk at the front of its role's list so it runs before anything already waiting
   * there; other types and a modelId of 0 are ignored.
   */
  private static void prependWaiting(ScriptEvent event)
  {
    if ((event == null) || (event.modelId == 0) || (event.type != 10))
      return;
    Integer roleId = new Integer(event.modelId);
    Vector localVector;
    if ((localVector = (Vector)pendingByTarget.get(roleId)) == null)
    {
      localVector = new Vector();
      pendingByTarget.put(roleId, localVector);
    }
    localVector.insertElementAt(event, 0);
  }

  /**
   * Shows message as a label role placed from GameUtils.offsetX and offsetY, with the row before
   * the << 6 shift kept at 1 or more. Its type 40 motion, which does not move, holds the label for
   * 16 steps and then removes it through flags 2. It goes to the front of dialogQueue, so it runs
   * before labels already waiting there.
   */
  private static void showMessage(String message)
  {
    Role localRole = new Role();
    localRole.name = message;
    localRole.type = -21;
    localRole.id = (--Role.noRoleId);
    localRole.pixelX = (GameUtils.offsetX + 16 << 6);
    localRole.pixelY = ((GameUtils.offsetY > 16 ? GameUtils.offsetY - 16 : 1) << 6);
    localRole.state = 16777215;
    Role.pendingRoles.addElement(localRole);
    ScriptEvent localScriptEvent = new ScriptEvent((byte)40, localRole.id, (byte)16, (short)0, (short)0, (byte)2);
    dialogQueue.insertElementAt(localScriptEvent, 0);
  }

  /**
   * Plays a banner through three queued label motions, in order: a type 41 curve in over 5 steps
   * whose flags 1 adds the label to Role.pendingRoles, a type 40 hold of 20 steps, and a type 41
   * curve out over 5 steps whose flags 2 removes it. Each motion gets its model set by hand, since
   * the label is not in Role.pendingRoles until the first motion starts. A null message shows
   * nothing.
   */
  public static void showBanner(String message)
  {
    if (message == null)
      return;
    Role localRole = new Role();
    localRole.name = message;
    localRole.type = -20;
    localRole.id = (--Role.noRoleId);
    localRole.pixelX = 8128;
    localRole.pixelY = (GameUtils.screenHeight - GameUtils.lineHeight << 6);
    ScriptEvent localScriptEvent = new ScriptEvent((byte)41, localRole.id, (byte)5, (short)-3448, (short)0, (byte)1);
    localScriptEvent.model = localRole;
    dialogQueue.addElement(localScriptEvent);
    localScriptEvent = new ScriptEvent((byte)40, localRole.id, (byte)20, (short)0, (short)0, (byte)0);
    localScriptEvent.model = localRole;
    dialogQueue.addElement(localScriptEvent);
    localScriptEvent = new ScriptEvent((byte)41, localRole.id, (byte)5, (short)136, (short)0, (byte)2);
    localScriptEvent.model = localRole;
    dialogQueue.addElement(localScriptEvent);
  }

  /**
   * Makes member follow leader and returns 0, or a negative code: -1 for a null role, -6 when both
   * are the same role, -5 when leader already follows someone else, -4 when member is already
   * grouped, -2 when member is already listed, and -3 when the group already has 3 followers.
   * Apart from the null case, errorCode is set only when the hero is involved.
   */
  private static int addToGroup(Role leader, Role member)
  {
    if ((leader == null) || (member == null))
    {
      errorCode = 1;
      return -1;
    }
    if (leader == member)
    {
      if (leader == Role.hero)
        errorCode = 6;
      return -6;
    }
    if ((leader.leader != null) && (leader.leader != leader))
    {
      if ((leader == Role.hero) || (member == Role.hero))
        errorCode = 2;
      return -5;
    }
    if (member.leader != null)
    {
      if ((member == Role.hero) || (leader == Role.hero))
        errorCode = 5;
      return -4;
    }
    if (leader.followers == null)
    {
      leader.followers = new Vector();
      leader.leader = leader;
    }
    else if (leader.followers.contains(member))
    {
      if ((leader == Role.hero) || (member == Role.hero))
        errorCode = 5;
      return -2;
    }
    if (leader.followers.size() >= 3)
    {
      if ((leader == Role.hero) || (member == Role.hero))
        errorCode = 4;
      return -3;
    }
    // The new member starts on the last follower's spot and facing, or on the leader's when there
    // are no followers yet, so a group lines up in joining order.
    Role last = leader;
    if (leader.followers.size() > 0)
      last = (Role)leader.followers.lastElement();
    member.posX = last.posX;
    member.posY = last.posY;
    member.pixelX = last.pixelX;
    member.pixelY = last.pixelY;
    member.rank = last.rank;
    leader.followers.addElement(member);
    member.leader = leader;
    member.parentId = leader.id;
    leader.parentId = leader.id;
    // A banner is shown only when the leader is the hero or the hero's leader.
    if ((leader == Role.hero) || (leader == Role.hero.leader))
    {
      String text = "[" + member.name + "]加入了[" + leader.name + "]的队伍";
      showBanner(text);
    }
    return 0;
  }

  /**
   * Takes role out of its group and returns 0, or a negative code with errorCode set when role or
   * its leader is null, the leader is not its own leader, or the leader has no followers. Removing
   * the leader disbands the whole group; removing a member keeps the rest, and a group left empty
   * is dissolved. Either way, every follower is first moved onto the leader's position and facing
   * and loses its stored walk, and MapRenderer.player is reset to the hero.
   */
  private static int removeFromGroup(Role role)
  {
    if (role == null)
    {
      errorCode = 1;
      return -1;
    }
    Role leader;
    if ((leader = role.leader) == null)
    {
      errorCode = 1;
      return -1;
    }
    if (leader.leader != leader)
    {
      errorCode = 2;
      return -2;
    }
    if (leader.followers == null)
    {
      errorCode = 3;
      return -3;
    }
    pendingByModel.remove(new Integer(leader.id));
    Enumeration followers = leader.followers.elements();
    while (followers.hasMoreElements())
    {
      Role follower = (Role)followers.nextElement();
      pendingByModel.remove(new Integer(follower.id));
      follower.posX = leader.posX;
      follower.posY = leader.posY;
      follower.pixelX = leader.pixelX;
      follower.pixelY = leader.pixelY;
      follower.rank = leader.rank;
    }
    if (leader == role)
    {
      followers = leader.followers.elements();
      while (followers.hasMoreElements())
      {
        Role follower = (Role)followers.nextElement();
        follower.leader = null;
        follower.parentId = -1;
      }
      leader.followers.removeAllElements();
      leader.followers = null;
      leader.leader = null;
      leader.parentId = -1;
    }
    else
    {
      role.leader = null;
      role.parentId = -1;
      leader.followers.removeElement(role);
      if (leader.followers.isEmpty())
      {
        leader.followers = null;
        leader.leader = null;
      }
    }
    MapRenderer.player = Role.hero;
    return 0;
  }

  /**
   * Writes the event's type and then, big-endian, the fields for that type; any other type writes
   * only its type byte. Types 2, 3 and 19 write just the role id and action, and toBytes pads the
   * rest with zeros, so the reader gets zeros for flags and mode. Type 16 writes no role id, in
   * line with the reader's use of GameUtils.heroId.
   */
  private void writeTo(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    paramDataOutputStream.writeByte(this.type);
    switch (this.type)
    {
    case 2:
    case 3:
    case 19:
      paramDataOutputStream.writeInt(this.modelId);
      paramDataOutputStream.writeByte(this.action);
      break;
    case 4:
      paramDataOutputStream.writeInt(this.modelId);
      // Adding 256 to a negative argX changes the field itself, not just the written value.
      if (this.argX < 0)
        this.argX = (short)(this.argX + 256);
      paramDataOutputStream.writeShort(this.argX);
      paramDataOutputStream.writeByte(this.action);
      paramDataOutputStream.writeByte(this.flags);
      paramDataOutputStream.writeByte(this.mode);
      break;
    case 5:
    case 6:
      paramDataOutputStream.writeInt(this.modelId);
      paramDataOutputStream.writeByte(this.action);
      break;
    case 7:
    case 8:
    case 32:
    case 33:
      paramDataOutputStream.writeInt(this.modelId);
      paramDataOutputStream.writeInt(this.secondId);
      paramDataOutputStream.writeByte(this.action);
      break;
    case 11:
      paramDataOutputStream.writeInt(this.modelId);
      paramDataOutputStream.writeByte(this.flags);
      paramDataOutputStream.writeInt(this.value);
      paramDataOutputStream.writeByte(this.action);
      break;
    case 15:
      paramDataOutputStream.writeInt(this.modelId);
      paramDataOutputStream.writeByte(this.action);
      paramDataOutputStream.writeShort(this.argX);
      paramDataOutputStream.writeInt(this.value);
      break;
    case 16:
      paramDataOutputStream.writeByte(this.action);
      paramDataOutputStream.writeInt(this.value);
      paramDataOutputStream.writeByte(this.flags);
      paramDataOutputStream.writeInt(this.value2);
      paramDataOutputStream.writeByte(this.mode);
      break;
    default:
      break;
    case 25:
      paramDataOutputStream.writeByte(this.action);
      paramDataOutputStream.writeByte(this.flags);
      paramDataOutputStream.writeInt(this.modelId);
      paramDataOutputStream.writeShort(this.argX);
      break;
    case 30:
      paramDataOutputStream.writeInt(this.modelId);
      paramDataOutputStream.writeShort(this.argX);
      paramDataOutputStream.writeShort(this.argY);
      paramDataOutputStream.writeShort(this.argZ);
      break;
    case 28:
      paramDataOutputStream.writeInt(this.modelId);
      paramDataOutputStream.writeByte(this.action);
      paramDataOutputStream.writeInt(this.value);
      paramDataOutputStream.writeByte(this.flags);
      break;
    }
  }

  /**
   * Turns one event into a 12-byte record, zero-filled after what writeTo wrote: a type 2 event
   * fills the first 6 bytes and leaves 6 zeros.
   */
  private static byte[] toBytes(ScriptEvent event)
  {
    byte[] data = null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      event.writeTo(out);
      data = bytes.toByteArray();
      out.close();
      bytes.close();
    }
    catch (Exception localException)
    {
    }
    // each event is stored as a fixed 12-byte record
    byte[] record = new byte[12];
    System.arraycopy(data, 0, record, 0, data.length);
    return record;
  }

  /**
   * Moves everything still on eventQueue to the end of savedEvents and returns all saved events as
   * a hex string, packed when compact is true. savedEvents keeps its contents, so each call covers
   * every event saved so far.
   */
  public static String serializeAll(boolean compact)
  {
    Enumeration localEnumeration = eventQueue.elements();
    while (localEnumeration.hasMoreElements())
      savedEvents.addElement(localEnumeration.nextElement());
    eventQueue.removeAllElements();
    return GameUtils.toHexString(serializeEvents(savedEvents.elements(), compact));
  }

  /**
   * Packs index, type and value into 6 bytes, with value big-endian: 258 becomes 0, 0, 1, 2 in the
   * last four bytes.
   */
  public static byte[] encodeRecord(byte index, byte type, int value)
  {
    byte[] record = new byte[6];
    record[0] = index;
    record[1] = type;
    record[2] = (byte)(value >> 24 & 0xFF);
    record[3] = (byte)(value >> 16 & 0xFF);
    record[4] = (byte)(value >> 8 & 0xFF);
    record[5] = (byte)(value & 0xFF);
    return record;
  }

  /**
   * Joins 6-byte records end to end; each element must be a byte array of at least 6 bytes.
   */
  public static byte[] encodeVector(Vector records)
  {
    int count = records.size();
    byte[] data = new byte[6 * records.size()];
    for (int j = 0; j < count; j++)
      System.arraycopy(records.elementAt(j), 0, data, j * 6, 6);
    return data;
  }

  /**
   * Concatenates the 12-byte records of every event in order, then packs them when compact is
   * true.
   */
  public static byte[] serializeEvents(Enumeration events, boolean compact)
  {
    byte[] data = null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      while (events.hasMoreElements())
        bytes.write(toBytes((ScriptEvent)events.nextElement()));
      data = bytes.toByteArray();
      bytes.close();
    }
    catch (Exception localException)
    {
    }
    if (compact)
      return compactBytes(data, (byte)12);
    return data;
  }

  // keeps the first record's model id, then packs common event types into a single byte
  private static byte[] compactBytes(byte[] data, byte recordSize)
  {
    // Bytes 1 to 4 of the first record come first. Common records then shrink to one byte: type 2
    // becomes 0xE0 OR its action at offset 5, type 3 becomes 0xF0 OR it, type 19 becomes 0xC0 OR
    // it with actions outside 0..15 replaced by 10, type 5 becomes 0xD0 and type 6 becomes 0xD1.
    // Type 2 with action 3 gives 0xE3. Any other record keeps its type byte and the 7 bytes from
    // offset 5, dropping its 4-byte role id, so it takes 8 bytes instead of 12.
    int length = 0;
    int total;
    if ((total = data.length) == 0)
      return new byte[0];
    // A buffer as long as the input always suffices, since 4 + 8n never exceeds 12n for n records
    // of at least one.
    byte[] packed = new byte[data.length];
    System.arraycopy(data, 1, packed, 0, 4);
    length += 4;
    for (int offset = 0; offset < total; offset += recordSize)
      if (data[offset] == 2)
      {
        packed[length] = (byte)(224 | data[(offset + 5)]);
        length++;
      }
      else if (data[offset] == 3)
      {
        packed[length] = (byte)(240 | data[(offset + 5)]);
        length++;
      }
      else if (data[offset] == 19)
      {
        int action;
        if (((action = data[(offset + 5)]) < 0) || (action > 15))
          action = 10;
        packed[length] = (byte)(192 | action);
        length++;
      }
      else if (data[offset] == 5)
      {
        packed[length] = -48;
        length++;
      }
      else if (data[offset] == 6)
      {
        packed[length] = -47;
        length++;
      }
      else
      {
        packed[length] = data[offset];
        length++;
        System.arraycopy(data, offset + 5, packed, length, 7);
        length += 7;
      }
    byte[] result = new byte[length];
    System.arraycopy(packed, 0, result, 0, length);
    return result;
  }

  /**
   * Replaces dialogTexts with a short count followed by that many pairs of a short id and a string
   * in the modified UTF-8 form that DataInputStream.readUTF reads. A later id equal to an earlier
   * one overwrites it.
   */
  public static void loadTexts(DataInputStream in)
    throws IOException
  {
    dialogTexts.clear();
    int count = in.readShort();
    for (int j = 0; j < count; j++)
    {
      short id = in.readShort();
      String text = in.readUTF();
      dialogTexts.put(new Integer(id), text);
    }
  }
}
