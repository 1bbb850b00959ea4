/*
 * Runs the game client as one canvas: a state machine over the server list, the world map and
 * battle, which turns keys and form commands into HTTP requests and decodes the tagged binary
 * replies. The background loop in run() drains the game and pay request queues, parses each reply,
 * advances one frame of the current state and repaints, every 80 ms. run(), keyPressed,
 * commandAction and paint all lock the canvas, so reply parsing, frames and input never
 * interleave. Progress is shared through static fields such as state, listKind, payStep and
 * tileSetsLoaded, which the parse, key and list-choice methods read and update.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/*
 * 主画布: 游戏入口, 状态机, 网络应答解析
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {

	/*状态: 服务器列表*/
	public static final byte MENU = 1;
	/*状态: 地图*/
	public static final byte WORLD = 2;
	/*状态: 战斗*/
	public static final byte BATTLE = 3;

	/**
	 * Current screen. 0 and MENU both fall to the server-list branches; WORLD and BATTLE choose
	 * the frame, key and paint paths.
	 */
	public static byte state = 0;
	public static MapRenderer map = null;
	/*游戏服务器请求队列*/
	public static RequestQueue queue = null;
	/*计费请求队列*/
	public static RequestQueue payQueue = null;
	/**
	 * Holds positive key codes as a char for the debug overlay; negative codes store 0.
	 */
	public static char lastKey = 0;
	/*战斗: 等玩家下指令, 服务器说战斗结束*/
	public static boolean inputReady = false;
	public static boolean battleOver = false;
	/*充值: 已跟到第几步 (-1 查询中), 当前页地址, 是否最后的查询*/
	public static int payStep = -1;
	/**
	 * payStep -1 means the next pay reply is a query result, while values from 0 up index
	 * PayInfo.steps for the next link to follow. payPageUrl is the page being fetched and becomes
	 * the referer of the next fetch.
	 */
	public static String payPageUrl = "";
	public static boolean payFinal = false;
	/*打开的菜单列表: 0 无(或脚本的对话), 1 游戏菜单, 2 物品, 3 状态, 4 充值, 5 战斗指令, 6 战斗用的物品*/
	public static byte listKind = 0;
	/*物品列表里的物品*/
	public static Item2[] listedItems = null;
	/*登录表单*/
	public static Form loginForm = null;
	public static TextField nameField = null;
	public static TextField passwordField = null;
	public static ChoiceGroup options = null;
	public static Command okCommand = new Command("确定", Command.OK, 1);
	public static Command backCommand = new Command("返回", Command.BACK, 2);
	/*地图要用的图块编号, 以及已装入的个数*/
	public static short[] tileSetIds = null;
	public static int tileSetsLoaded = 0;

	/**
	 * Saved settings are loaded before the screen mode and size are set. Application properties,
	 * when present, override every server host, the pay base URL and the gateway before the server
	 * list is shown.
	 */
	public MainCanvas(int firstState) {
		GameUtils.loadSave();
		setFullScreenMode(GameUtils.fullScreen);
		GameUtils.setScreenSize((short) getWidth(), (short) getHeight());
		map = new MapRenderer();
		queue = new RequestQueue();
		payQueue = new RequestQueue();
		// 设置把写死的地址指向本机
		String s = MainMidlet.instance.getAppProperty("Game-Host");
		if (s != null) {
			for (int i = 0; i < GameUtils.serverHosts.length; i++) {
				GameUtils.serverHosts[i] = s;
			}
		}
		if ((s = MainMidlet.instance.getAppProperty("Pay-Url")) != null) {
			PayInfo.baseUrl = s;
		}
		if ((s = MainMidlet.instance.getAppProperty("Gateway")) != null) {
			RequestQueue.gateway = s;
		}
		state = (byte) firstState;
		showServers();
	}

	protected void sizeChanged(int w, int h) {
		GameUtils.setScreenSize((short) w, (short) h);
	}

	/*服务器列表*/
	static void showServers() {
		ScrollList.instance = new ScrollList(-1, -1, -1, -1, GameUtils.serverNames, null, -1, -1, -1, -1, null);
		// Preselects the server saved in GameUtils.level.
		ScrollList.instance.select(GameUtils.level);
	}

	/*登录表单: 用户名, 密码, 选项*/
	void showLogin() {
		// The form title uses GameUtils.level, which keyPressed sets from the server-list choice
		// just before calling this.
		loginForm = new Form(GameUtils.serverNames[GameUtils.level]);
		nameField = new TextField("用户名", GameUtils.userName, 16, TextField.ANY);
		passwordField = new TextField("密码", GameUtils.password, 16, TextField.PASSWORD);
		options = new ChoiceGroup("选项", ChoiceGroup.MULTIPLE,
				new String[] { "记住密码", "振动", "全屏", "经网关连接" }, null);
		options.setSelectedFlags(new boolean[] { GameUtils.rememberLogin, GameUtils.vibrateEnabled,
				GameUtils.fullScreen, GameUtils.useGateway });
		loginForm.append(nameField);
		loginForm.append(passwordField);
		loginForm.append(options);
		loginForm.addCommand(okCommand);
		loginForm.addCommand(backCommand);
		loginForm.setCommandListener(this);
		MainMidlet.display.setCurrent(loginForm);
	}

	/**
	 * OK copies the form into the settings and saves them before the name is checked, so even a
	 * refused login keeps the new settings. Back, or any other command, only returns to the
	 * canvas. Name and password travel as hex of their UTF bytes.
	 */
	public synchronized void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			GameUtils.userName = nameField.getString();
			GameUtils.password = passwordField.getString();
			boolean[] flags = new boolean[4];
			options.getSelectedFlags(flags);
			GameUtils.rememberLogin = flags[0];
			GameUtils.vibrateEnabled = flags[1];
			GameUtils.fullScreen = flags[2];
			GameUtils.useGateway = flags[3];
			GameUtils.saveGame();
			setFullScreenMode(GameUtils.fullScreen);
			// When toUtfBytes gives null (the login test shows this for a name of one space), an
			// alert is shown over the form and no request is sent.
			if (GameUtils.toUtfBytes(GameUtils.userName) == null) {
				MainMidlet.display.setCurrent(new Alert("登录", "请输入用户名", null, AlertType.ERROR), loginForm);
				return;
			}
			send("login", "u=" + hex(GameUtils.userName) + "&p=" + hex(GameUtils.password));
		}
		MainMidlet.display.setCurrent(this);
	}

	static String hex(String s) {
		return GameUtils.toHexString(GameUtils.toUtfBytes(s));
	}

	/*报告动作: 带上走过的路*/
	static void act(String extra) {
		// extra must begin with "&" or be empty; callers pass strings like "&n=" + id.
		send("act", "id=" + GameUtils.heroId + "&m=" + ScriptEvent.serializeAll(true) + extra);
	}

	/*地图上的一帧: 脚本, 走到传送点*/
	void worldFrame() {
		ScriptEvent.updateAll();
		if (ScriptEvent.eventList != null) {
			int result = ScriptEvent.runCurrentEvent();
			// eventList is cleared before reporting so the next frame does not rerun the script.
			// The message and trigger logs are emptied after they are sent, so each answer is
			// reported once.
			if (result >= 16 || result == 2) {
				// 脚本结束或换地图: 报告回答和触发的事件
				ScriptEvent.eventList = null;
				act("&c=" + GameUtils.toHexString(ScriptEvent.encodeVector(ScriptEvent.messageLog)) + "&t="
						+ GameUtils.toHexString(ScriptEvent.serializeEvents(ScriptEvent.triggeredEvents.elements(), false)));
				ScriptEvent.messageLog.removeAllElements();
				ScriptEvent.triggeredEvents.removeAllElements();
			}
		}
		Role hero = Role.hero;
		// active is consumed here, so an arrival is checked only once. Only an object whose third
		// byte is 2 is reported, with the hero's coordinates.
		if (hero != null && hero.active) {
			hero.active = false;
			byte[] object = map.findObject(hero.posX, hero.posY);
			if (object != null && object[2] == 2) {
				act("&o=" + hero.posX + "," + hero.posY);
			}
		}
	}

	/*地图上的按键: 方向走, 确认对话*/
	void worldKey(int keyCode) {
		Role hero = Role.hero;
		// Keys are ignored before a hero exists and while a script runs.
		if (hero == null || ScriptEvent.eventList != null) {
			return;
		}
		if (keyCode == '0') {
			MapRenderer.debugMode = !MapRenderer.debugMode;
			return;
		}
		if (keyCode == '#') {
			MapRenderer.wallFlag = !MapRenderer.wallFlag;
			return;
		}
		// Key code -6 opens the game menu; keyPressed closes menus on -7.
		if (keyCode == -6) {
			showMenu();
			return;
		}
		// Directions are numbered 0 up, 1 right, 2 down, 3 left, and stored in hero.rank as the
		// facing.
		int dir = -1;
		switch (getGameAction(keyCode)) {
			case UP:
				dir = 0;
				break;
			case RIGHT:
				dir = 1;
				break;
			case DOWN:
				dir = 2;
				break;
			case LEFT:
				dir = 3;
				break;
			case FIRE:
				// FIRE talks to the role on the tile the hero faces; nothing is sent when that
				// tile is empty.
				byte[] front = GameUtils.stepPosition(hero.posX, hero.posY, hero.rank);
				Role role = Role.findRoleAt(front[0], front[1]);
				if (role != null) {
					act("&n=" + role.id);
				}
				return;
			default:
				return;
		}
		// The hero turns even when the move is refused, so a blocked key only changes facing. A
		// walk event of type 2 is created only when the model is idle and the step is passable.
		hero.rank = (byte) dir;
		if (ScriptEvent.isModelFree(hero) && map.canMove(hero, (byte) dir)) {
			ScriptEvent walk = new ScriptEvent((byte) 2, hero.id, dir);
			ScriptEvent.scheduleEvent(walk);
			ScriptEvent.enqueue(walk);
		}
	}

	/**
	 * Replaces any open list; listKind decides how listChoice reads the chosen index.
	 */
	static void openList(int kind, String[] names, int[] numbers, String[] details) {
		listKind = (byte) kind;
		ScrollList.instance = new ScrollList(-1, -1, -1, -1, names, numbers, -1, -1, -1, -1, details);
	}

	static void closeList() {
		ScrollList.instance = null;
		listKind = 0;
	}

	/*游戏菜单*/
	static void showMenu() {
		openList(1, new String[] { "物品", "状态", "充值", "退出" }, null, null);
	}

	/*物品列表: 类别, 名字, 装备标记, 数量, 说明*/
	static void showItems(int selected) {
		// listedItems keeps the enumeration order, so a list index maps straight to its item.
		// Equipped items get a "*" prefix. An out-of-range selection, as when the list shrinks,
		// falls back to row 0.
		int n = Item2.itemsById.size();
		if (n == 0) {
			ScriptEvent.showBanner("没有物品");
			return;
		}
		listedItems = new Item2[n];
		String[] names = new String[n];
		String[] details = new String[n];
		int[] numbers = new int[n];
		Enumeration items = Item2.itemsById.elements();
		for (int i = 0; i < n; i++) {
			Item2 item = listedItems[i] = (Item2) items.nextElement();
			names[i] = (Role.hero.isEquipped(item.itemId, item.type) ? "*" : "")
					+ Item2.typeNames[Item2.rankFor(item.itemId)] + " " + item.name;
			numbers[i] = item.quantity;
			details[i] = item.description;
		}
		openList(2, names, numbers, details);
		ScrollList.instance.select(selected < n ? selected : 0);
	}

	/*装备或卸下, 成功就报告装备*/
	static void equip(Item2 item) {
		Role hero = Role.hero;
		int rank = Item2.rankFor(item.itemId);
		// Items whose rank is below 3 cannot be equipped and are ignored with no banner.
		if (rank < 3) {
			return;
		}
		if (!hero.meetsRequirement(item)) {
			ScriptEvent.showBanner("需要" + Role.labels[item.requiredAttribute] + item.requiredValue);
			return;
		}
		// null means failure, with the reason in GameUtils.lastError. A different item coming back
		// is the one swapped out.
		Item2 result = hero.equipItem(item);
		if (result == null) {
			ScriptEvent.showBanner("skillmax".equals(GameUtils.lastError) ? "技能栏已满" : GameUtils.lastError);
			return;
		}
		if (result != item) {
			ScriptEvent.showBanner("换下了" + result.name);
		} else {
			ScriptEvent.showBanner((hero.isEquipped(item.itemId, item.type) ? "装备了" : "卸下了") + item.name);
		}
		// After any change every item's slot flag is rebuilt from the hero, then the whole item
		// table is reported.
		Enumeration items = Item2.itemsById.elements();
		while (items.hasMoreElements()) {
			Item2 each = (Item2) items.nextElement();
			each.slot = (byte) (hero.isEquipped(each.itemId, each.type) ? 1 : 0);
		}
		act("&e=" + Item2.serialize(Item2.itemsById));
	}

	/*状态列表: 名字, 官职, 职业, 各项属性*/
	static void showStatus() {
		Role hero = Role.hero;
		String[] names = new String[3 + Role.labels.length];
		int[] numbers = new int[names.length];
		names[0] = hero.name;
		names[1] = GameUtils.officialTitle(hero.level);
		names[2] = GameUtils.rankName(hero.job);
		// The first three rows hold name, title and job with -999999 as their number; row 3+i
		// holds attribute i.
		numbers[0] = numbers[1] = numbers[2] = -999999;
		for (int i = 0; i < Role.labels.length; i++) {
			names[3 + i] = Role.labels[i];
			numbers[3 + i] = hero.getAttribute((byte) i);
		}
		openList(3, names, numbers, null);
	}

	/*充值查询*/
	static void payCheck(boolean last) {
		// payStep -1 routes the next pay reply to parsePayResponse. With last set, the result is
		// shown as a banner instead of a confirm list.
		payStep = -1;
		payFinal = last;
		payQueue.enqueue(PayInfo.buildUrl(GameUtils.heroId, GameUtils.level, PayInfo.payCount));
	}

	/*计费应答: 查询结果, 或按步骤跟下一页*/
	static void payResponse(byte[] data) throws Exception {
		if (payStep < 0) {
			int result = PayInfo.parsePayResponse(data);
			if (result < 0) {
				ScriptEvent.showBanner("计费错误:" + result + " " + RequestQueue.lastStatus);
			} else if (payFinal) {
				ScriptEvent.showBanner(PayInfo.info + " " + PayInfo.tip);
			} else {
				openList(4, new String[] { "确认", "取消" }, null, new String[] { PayInfo.info + "\n" + PayInfo.tip });
			}
			return;
		}
		// Once following pages, a reply of two bytes or fewer is an error and resets the chain.
		if (data.length <= 2) {
			ScriptEvent.showBanner("计费错误:" + RequestQueue.lastStatus);
			payStep = -1;
			return;
		}
		// Worked example with two steps: confirming sets payStep 0 and fetches payUrl; the first
		// reply follows steps[0] (payStep becomes 1), the second follows steps[1] (payStep 2), and
		// the third reaches this check and runs the final query.
		if (payStep >= PayInfo.steps.length) {
			payCheck(true);
			return;
		}
		String link = PayInfo.extractLink(new String(data, "UTF-8"), PayInfo.steps[payStep++]);
		if (link.equals("None")) {
			ScriptEvent.showBanner("计费错误:" + link);
			payStep = -1;
			return;
		}
		// A relative link is resolved against the directory of the current page.
		if (!link.startsWith("http://")) {
			link = PayInfo.parentPath(payPageUrl) + link;
		}
		if (GameUtils.useGateway) {
			link = PayInfo.withPort80(link);
		}
		payFetch(link);
	}

	static void payFetch(String url) {
		// The referer must be taken from payPageUrl before payPageUrl is overwritten with the new
		// address.
		RequestQueue.referer = payPageUrl;
		payPageUrl = url;
		payQueue.enqueue(url);
	}

	/*菜单列表选中了一项*/
	void listChoice(int index) {
		// A choice in the status list (kind 3) has no case here, so that list stays open.
		switch (listKind) {
			case 1:
				closeList();
				if (index == 0) {
					showItems(0);
				} else if (index == 1) {
					showStatus();
				} else if (index == 2) {
					payCheck(false);
				} else if (index == 3) {
					GameUtils.saveGame();
					MainMidlet.instance.notifyDestroyed();
				}
				break;
			case 2:
				// The list is rebuilt at the same index so the equip marker updates and the cursor
				// stays put.
				equip(listedItems[index]);
				showItems(index);
				break;
			case 4:
				closeList();
				if (index == 0 && PayInfo.payUrl != null && PayInfo.payUrl.length() > 0) {
					payStep = 0;
					payPageUrl = "";
					payFetch(PayInfo.payUrl);
				}
				break;
			case 5:
				// 攻击 0, 防御 1, 物品 3, 逃跑 2
				closeList();
				// Menu index 2 opens the battle item list; index 3 is sent as action 2, and item
				// use goes out as action 3 with the item id. t= is the cursor slot. inputReady is
				// cleared so no second command goes out before battleFrame allows it.
				if (index == 2) {
					showBattleItems();
				} else {
					send("fight", "a=" + (index == 3 ? 2 : index) + "&t=" + GameUtils.pieceIndex);
					inputReady = false;
				}
				break;
			case 6:
				closeList();
				send("fight", "a=3&t=" + GameUtils.pieceIndex + "&i=" + listedItems[index].itemId);
				inputReady = false;
				break;
		}
	}

	/*向当前服务器发请求*/
	static void send(String path, String params) {
		// Every game request goes to the host of the server chosen in the list.
		queue.enqueue(GameUtils.serverHosts[GameUtils.level] + "/" + path + "?" + params);
	}

	/*解析游戏服务器的应答*/
	void parse(byte[] data) throws Exception {
		// Replies of at most two bytes are errors: two bytes form a little-endian status, for
		// example 0x94 and 0x01 give 148 + 256 = 404; a shorter reply shows
		// RequestQueue.lastStatus.
		if (data.length <= 2) {
			ScriptEvent.showBanner("网络错误:" + (data.length == 2 ? "" + ((data[0] & 255) | (data[1] & 255) << 8)
					: RequestQueue.lastStatus));
			return;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		int tag;
		// The reply is a run of sections, each starting with a tag byte. Tag 0 or the end of the
		// data stops parsing, and an unknown tag drops the rest.
		while ((tag = dis.read()) > 0) {
			switch (tag) {
				case 1:
					GameUtils.heroId = dis.readInt();
					break;
				case 2:
					// Roles and events are cleared before the new map loads. The tile set list is
					// a count byte followed by shorts, and loading restarts from the first set.
					Role.clearAll();
					ScriptEvent.clearAll();
					map.loadMap(dis, false);
					map.loadObjects(dis);
					map.loadPassTable(dis);
					tileSetIds = new short[dis.read()];
					for (int i = 0; i < tileSetIds.length; i++) {
						tileSetIds[i] = dis.readShort();
					}
					tileSetsLoaded = 0;
					loadTileSets();
					state = WORLD;
					closeList();
					break;
				case 3:
					// A tile image is cached under its id, added as the next set, and then
					// loadTileSets goes on with the ids after it.
					short id = dis.readShort();
					byte[] png = new byte[dis.readShort()];
					GameUtils.readFully(dis, png, 0, png.length);
					GameUtils.putCachedRecord(id, png);
					addTileSet(png);
					loadTileSets();
					break;
				case 4:
					Role.readRoles(dis, true, GameUtils.heroId);
					Role.linkRoles();
					MapRenderer.player = Role.hero;
					break;
				case 5:
					Role.readGameState(dis);
					// An open item list is rebuilt, keeping its selected row.
					if (listKind == 2) {
						showItems(ScrollList.instance.selected);
					}
					break;
				case 6:
					ScriptEvent.loadTexts(dis);
					break;
				case 7:
					ScriptEvent[] list = new ScriptEvent[dis.readShort()];
					for (int i = 0; i < list.length; i++) {
						list[i] = readRecord(dis);
					}
					// A new script replaces any running one and starts at its first event;
					// worldFrame runs it.
					ScriptEvent.eventList = list;
					ScriptEvent.eventIndex = 0;
					break;
				case 8:
					ScriptEvent.showBanner(dis.readUTF());
					break;
				case 9:
					// Battle setup: the zone map loads with true, all 16 party slots are cleared
					// before the roles are read, and battle images are cached by their type byte.
					map.loadMap(dis, true);
					Role.partyCount = dis.readByte();
					for (int i = 0; i < 16; i++) {
						Role.partySlots[i] = null;
					}
					Role.readRoles(dis, false, GameUtils.heroId);
					GameUtils.setAllPieceSprites(Role.partySlots);
					for (int n = dis.readByte(); n > 0; n--) {
						byte type = dis.readByte();
						MapRenderer.imageCache.put(new Integer(type), MapRenderer.readImage(dis));
					}
					// 光标先指向敌方
					GameUtils.pieceIndex = 7;
					moveCursor(1);
					state = BATTLE;
					battleOver = false;
					closeList();
					if (GameUtils.vibrateEnabled) {
						MainMidlet.display.vibrate(300);
					}
					break;
				case 10:
					// Unlike tag 7, these events are queued behind those already running.
					for (int n = dis.readShort(); n > 0; n--) {
						ScriptEvent.enqueue(readRecord(dis));
					}
					break;
				case 11:
					battleOver = true;
					break;
				default:
					return;
			}
		}
	}

	/*一条 12 字节的事件记录*/
	static ScriptEvent readRecord(DataInputStream dis) throws Exception {
		byte[] record = new byte[12];
		GameUtils.readFully(dis, record, 0, 12);
		return new ScriptEvent(record);
	}

	/*战斗光标移到下一个(或上一个)有人的格子*/
	static void moveCursor(int step) {
		// At most 16 tries, so the loop ends even when every slot is empty. Adding 16 keeps a
		// backward step non-negative: from 0, (0 - 1 + 16) % 16 = 15.
		for (int i = 0; i < 16; i++) {
			GameUtils.pieceIndex = (GameUtils.pieceIndex + step + 16) % 16;
			if (Role.partySlots[GameUtils.pieceIndex] != null) {
				return;
			}
		}
	}

	/*战斗的一帧: 效果放完才能下指令, 战斗结束回到地图*/
	void battleFrame() {
		// Commands are allowed only when tick() reports 0 and no request is pending, so a battle
		// ends only after its effects have played.
		inputReady = ScriptEvent.tick() == 0 && !queue.hasWork();
		if (inputReady && battleOver) {
			inputReady = battleOver = false;
			state = WORLD;
			closeList();
			act("");
		}
	}

	void battleKey(int keyCode) {
		if (!inputReady) {
			return;
		}
		switch (getGameAction(keyCode)) {
			case UP:
			case LEFT:
				moveCursor(-1);
				break;
			case DOWN:
			case RIGHT:
				moveCursor(1);
				break;
			case FIRE:
				openList(5, new String[] { "攻击", "防御", "物品", "逃跑" }, null, null);
				break;
		}
	}

	/*战斗用的物品: 有数量的用品*/
	static void showBattleItems() {
		// Only items of rank 1 with a positive quantity can be used in battle.
		java.util.Vector usable = new java.util.Vector();
		Enumeration items = Item2.itemsById.elements();
		while (items.hasMoreElements()) {
			Item2 item = (Item2) items.nextElement();
			if (Item2.rankFor(item.itemId) == 1 && item.quantity > 0) {
				usable.addElement(item);
			}
		}
		if (usable.isEmpty()) {
			ScriptEvent.showBanner("没有可用的物品");
			return;
		}
		listedItems = new Item2[usable.size()];
		usable.copyInto(listedItems);
		String[] names = new String[listedItems.length];
		int[] numbers = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = listedItems[i].name;
			numbers[i] = listedItems[i].quantity;
		}
		openList(6, names, numbers, null);
	}

	/*按顺序装入图块: 先查记录缓存, 没有就向服务器要, 等应答*/
	static void loadTileSets() {
		// Each id is looked up in the record cache in order, and the first one missing is
		// requested before the loop stops; the tag 3 reply adds it and resumes. For example, with
		// ids {A, B} and only A cached, A is added and B is requested.
		while (tileSetsLoaded < tileSetIds.length) {
			byte[] png = GameUtils.getCachedRecord(tileSetIds[tileSetsLoaded]);
			if (png == null) {
				send("tiles", "id=" + tileSetIds[tileSetsLoaded]);
				return;
			}
			addTileSet(png);
		}
	}

	static void addTileSet(byte[] png) {
		// The first set replaces the map's tiles and every later one is appended; the
		// post-increment tests the count before it rises.
		if (tileSetsLoaded++ == 0) {
			map.loadTiles(png);
		} else {
			map.appendTiles(png);
		}
	}

	public void run() {
		while (true) {
			synchronized (this) {
				try {
					byte[] data;
					// All pending game replies are parsed before one pay reply per pass.
					while ((data = queue.takeResult()) != null) {
						parse(data);
					}
					if ((data = payQueue.takeResult()) != null) {
						payResponse(data);
					}
					if (state == WORLD) {
						worldFrame();
					} else if (state == BATTLE) {
						battleFrame();
					} else {
						ScriptEvent.updateAll();
					}
					GameUtils.frameCount++;
				} catch (Exception e) {
					e.printStackTrace();
					ScriptEvent.showBanner("错误:" + e);
				}
			}
			// repaint is requested outside the lock so paint can take it.
			repaint();
			try {
				Thread.sleep(80);
			} catch (Exception e) {
			}
		}
	}

	protected synchronized void paint(Graphics g) {
		if (state == WORLD) {
			map.paintWorld(g);
		} else if (state == BATTLE) {
			map.paintFrame(g);
			if (inputReady) {
				map.drawUnit(g, GameUtils.pieceIndex);
			}
		} else {
			MapRenderer.drawBackground(g);
		}
		map.paintOverlay(g);
		if (state == WORLD) {
			Role hero = Role.hero;
			MapRenderer.drawDebugInfo(g, lastKey, hero != null && map.findObject(hero.posX, hero.posY) != null);
		}
		if (ScrollList.instance != null) {
			ScrollList.instance.paint(g);
		}
		if (listKind == 2) {
			map.paintOverlay(g); // 物品列表上再画一遍横幅, 装备的结果才看得见
		}
		MapRenderer.resetGraphics(g);
		// Drawn while any game request is pending.
		if (queue.hasWork()) {
			MapRenderer.drawSweep(g, 0x5AB2E4, GameUtils.screenWidth - 12, 2, 10, 5, GameUtils.frameCount);
		}
	}

	/*列表按键: 上为'2', 下为'8', 确认为'5'*/
	int listKey(int keyCode) {
		// ScrollList handles the digit keys, so UP, DOWN and FIRE are mapped to them.
		switch (getGameAction(keyCode)) {
			case UP:
				return '2';
			case DOWN:
				return '8';
			case FIRE:
				return '5';
		}
		return keyCode;
	}

	protected synchronized void keyPressed(int keyCode) {
		lastKey = keyCode > 0 ? (char) keyCode : 0;
		try {
			if (ScrollList.instance != null) {
				// -7 closes only menu lists; the server list (listKind 0) stays open.
				if (keyCode == -7 && listKind != 0) {
					// 右软键关菜单
					closeList();
					return;
				}
				int index = ScrollList.instance.handleKey(listKey(keyCode), 0);
				// On the server list the choice becomes GameUtils.level and opens the login form.
				if (index >= 0 && state == MENU) {
					ScrollList.lastSelected = -1;
					GameUtils.level = (byte) index;
					showLogin();
				} else if (index >= 0 && listKind != 0) {
					ScrollList.lastSelected = -1;
					listChoice(index);
				}
			} else if (state == WORLD) {
				worldKey(keyCode);
			} else if (state == BATTLE) {
				battleKey(keyCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ScriptEvent.showBanner("错误:" + e);
		}
	}
}
