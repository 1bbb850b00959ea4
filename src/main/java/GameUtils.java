/*
 * Holds shared static state and helpers for a MIDP application: screen and tile sizes set by
 * setScreenSize, text wrapping for a Font, settings kept in record store "oldwish3", and a small
 * byte-array cache in record store "cache". saveGame first makes sure the settings store holds
 * exactly one record, then overwrites record 1; loadSave reads that record back in the same field
 * order. The cache keeps its index in cacheSlots, mirrored to record 1 of its store, and ties it
 * to the current heroId. The remaining methods convert bytes, hex, ints, IP numbers, text and
 * board positions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/*
 * 工具类
 * 
 */
public final class GameUtils {

	/*屏幕宽度*/
	public static short screenWidth = 176;
	/*屏幕高度*/
	public static short screenHeight = 144;
	/*可视区宽度*/
	public static short viewWidth = 176;
	/*可视区高度*/
	public static short viewHeight = 144;
	/*半屏宽*/
	public static short halfScreenWidth = (short) (screenWidth >> 1);
	/*半屏高*/
	public static short halfScreenHeight = (short) (screenHeight >> 1);
	/*横向格子数*/
	public static byte tileCols = (byte) (viewWidth / 16 + 1);
	/*纵向格子数*/
	public static byte tileRows = (byte) (viewHeight / 16 + 1);
	/*横向格子数的一半*/
	public static byte halfTileCols = (byte) (tileCols >> 1);
	/*纵向格子数的一半*/
	public static byte halfTileRows = (byte) (tileRows >> 1);


	/**
	 * Tile column for each of the 16 piece indexes; it is read together with pieceSpriteYs at the
	 * same index by setPieceSprite, so both arrays must keep 16 entries.
	 */
	public static final byte[] pieceSpriteXs =
		{ 1, 2, 1, 2, 1, 2, 1, 2, 5, 6, 5, 6, 5, 6, 5, 6 };
	/**
	 * 棋子对应的格子Y坐标
	 */
	public static final byte[] pieceSpriteYs =
		{ 2, 2, 3, 3, 4, 4, 5, 5, 2, 2, 3, 3, 4, 4, 5, 5 };
	/*x偏移值*/
	public static int offsetX = 0;
	/*y偏移值*/
	public static int offsetY = 0;
	/*用户名*/
	public static String userName = "";
	/*密码*/
	public static String password = "";
	public static String logMessage = "";
	public static String lastError = "";
	/*记录登陆*/
	public static boolean rememberLogin = true;
	/*经网关连接*/
	public static boolean useGateway = false;
	/*存档标志位*/
	public static byte saveState = 0;
	/*选择关卡*/
	public static byte level = 0;
	/*震动*/
	public static boolean vibrateEnabled = false;
	/*全屏*/
	public static boolean fullScreen = false;

	public static long lastTimestamp = -1;
	public static int cellY = 0;
	public static int tempX = 0;
	public static byte animFrame = 0;
	public static int stepCounter = 0;
	public static long startTime = 0;
	public static int heroId = 0;
	public static int lastSlot = -1;
	public static String statusText = "";
	public static int selectedIndex = -1;
	public static int frameCount = 0;
	public static int pieceIndex = -1;
	public static final String[] serverNames =
		{ "咸阳", "邯郸", "长平" };
	public static final String[] serverHosts =
		{ "203.0.113.1", "203.0.113.2", "203.0.113.3" };
	public static String[] cachedNames = null;
	public static String[] cachedHosts = null;
	public static int[] cachedIds = null;
	public static int maxPieces = 25;
	public static byte gameMode = 3;
	public static byte difficulty = 'p';

	public static String extraText = "";
	private static Random random = new Random();
	public static final Font font;
	/**
	 * Text line spacing: the font height plus 2 pixels between lines.
	 */
	public static final int lineHeight;
	/**
	 * Cache index table: slot 0 is 0 until the table is loaded, then holds the last record id
	 * used; slot 1 holds the heroId that owns the cache; slots 2..10 hold the caller id stored in
	 * the record with that same id.
	 */
	public static int[] cacheSlots;

	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight() + 2;
		// Eleven entries cover the load flag, the owner and record ids 2..10, since record 1 holds
		// the table itself.
		cacheSlots = new int[11];
	}

	/**
	 * 取随机数
	 * 
	 * @param n
	 * @return<code> int </code>
	 */
	public static int randomInt(int n) {
		if (n == 0) {
			return 0;
		}
		// For positive n the remainder lies in -(n-1)..n-1, so its absolute value is 0..n-1; n
		// equal to 0 returns early to avoid division by zero.
		return Math.abs(random.nextInt() % n);
	}

	/**
	 * 随机取值  -n~n-1
	 * 
	 * @param n
	 * @return<code> int </code>
	 */
	public static int randomSymmetric(int n) {
		// Doubles the range and shifts it down, for example n=3 gives randomInt(6) in 0..5, minus
		// 3, so -3..2.
		return randomInt(n << 1) - n;
	}

	/**
	 * 设置屏幕
	 * 
	 * @param sw
	 * @param sh<code> void </code>
	 */
	public static final void setScreenSize(short sw, short sh) {
		screenWidth = sw;
		screenHeight = sh;
		//地图绘制的偏移值，使其在中心绘制
		offsetX = (sw - 128) >> 1;
		offsetY = (sh - 128) >> 1;
		halfScreenWidth = (short) (screenWidth >> 1);
		halfScreenHeight = (short) (screenHeight >> 1);
		// The view is capped at 240x320 while the screen fields keep the full size.
		setViewSize((short) (sw > 240 ? 240 : sw), (short) (sh > 320 ? 320 : sh));
	}

	/**
	 * 设置可视区大小
	 * 
	 * @param wViewW
	 * @param wViewH<code> void </code>
	 */
	private static void setViewSize(short wViewW, short wViewH) {
		viewWidth = wViewW;
		viewHeight = wViewH;
		// One extra tile per axis covers a partly shown tile when scrolling, for example 176/16=11
		// becomes 12 columns, halved to 6.
		tileCols = (byte) (viewWidth / 16);
		tileRows = (byte) (viewHeight / 16);
		tileCols += 1;
		tileRows += 1;
		halfTileCols = (byte) (tileCols >> 1);
		halfTileRows = (byte) (tileRows >> 1);
	}

	/**
	 * 文本换行
	 * 
	 * @param tContent
	 * @param tFont
	 * @param wWidth
	 * @return<code> String[] </code>
	 */
	public static String[] splitTextByWidth(String tContent, Font tFont, int wWidth) {
		if (tContent == null || tFont == null) {
			return new String[] { "BUG split: " + tContent };
		}

		int i = -1;
		StringBuffer tBuffer = new StringBuffer(tContent);
		int wLen = 0;
		i = -1;
		int wCount = 0;
		int wItem = 0;
		char[] chs = tContent.toCharArray();
		// Each character costs its width plus a 1-pixel gap; when the running width passes wWidth,
		// a newline is inserted before that character and the count restarts with its width. With
		// each char width 4 and wWidth 10, "abcde" becomes "ab\ncd\ne\n" with 3 lines.
		for (; ++i < chs.length;) {
			if (chs[i] == '\n') {
				wLen = 0;
				wCount++;
				continue;
			}
			wLen += (tFont.charWidth(chs[i]) + 1);
			if (wLen > wWidth) {
				// The buffer already holds wItem inserted newlines, so the source index i is
				// shifted by that many to land before the same character.
				tBuffer.insert(i + wItem, '\n');
				wItem++;
				wCount++;
				wLen = (tFont.charWidth(chs[i]) + 1);
			}
		}
		wCount++;
		// The trailing newline gives the last line a delimiter, and wCount is the exact number of
		// pieces for splitByChar.
		tBuffer.append('\n');
		return splitByChar(tBuffer.toString(), '\n', wCount);
	}

	/**
	 * 按char分割
	 * 
	 * @param ms
	 * @param mc
	 * @param nLen
	 * @return<code> String[] </code>
	 */
	public static String[] splitByChar(String ms, char mc, int nLen) {
		// A count of zero or less means count the delimiters and add one, so "a,b" with ',' gives
		// 2.
		if (nLen <= 0) {
			nLen = 1;
			int i = -1;
			while ((i = ms.indexOf(mc, i + 1)) >= 0)
				nLen++;

			if (nLen < 0) {
				return new String[] { ms };
			}
		}
		String[] as = new String[nLen];
		for (int i = 0, j = 0; i < nLen; i++) {
			j = ms.indexOf(mc);

			// Once no delimiter is left, the remaining text fills this slot and any slots still
			// left after it.
			if (j == -1) {
				as[i] = ms;
			} else {
				as[i] = ms.substring(0, j);
				ms = ms.substring(j + 1);
			}
		}
		return as;
	}

	/**
	 * string转utf字节流
	 * 
	 * @param ms
	 * @return<code> byte </code>
	 */
	public static byte[] toUtfBytes(String ms) {
		if (ms == null || "".equals(ms.trim())) {
			return null;
		}
		ByteArrayOutputStream byteOutPut = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteOutPut);
		byte[] temp = null;
		try {
			// writeUTF puts a 2-byte length before the modified UTF-8 bytes; null or blank input
			// returns null before any writing.
			dos.writeUTF(ms);
			temp = byteOutPut.toByteArray();
			dos.close();
			byteOutPut.close();
		} catch (Exception e) {
		}
		return temp;
	}

	/**
	 * byte转16进制字符串
	 * 
	 * @param bs
	 * @return<code> String </code>
	 */
	public static String toHexString(byte[] bs) {
		if (bs == null) {
			return "";
		}
		int nTemp;
		String hexStr1 = "";
		for (int i = 0; i < bs.length; i++) {
			// Bytes are signed, so negatives are moved to 0..255 and padded to two upper-case
			// digits: -1 gives "FF", 5 gives "05".
			if ((nTemp = bs[i]) < 0) {
				nTemp += 256;
			}
			String hexStr = Integer.toHexString(nTemp)
					.toUpperCase();

			if (hexStr.length() < 2) {
				hexStr = "0" + hexStr;
			}
			hexStr1 += hexStr;
		}
		return hexStr1;
	}

	/**
	 * 检测存储
	 * 
	 * @return<code> void </code>
	 */
	private static void initSaveStore() {
		byte data[] = new byte[1];
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("oldwish3", true);
			// Any count other than one is replaced by a fresh store with a 1-byte placeholder in
			// record 1, which the nested saveGame then overwrites; that nested call finds one
			// record and so does not recreate the store again.
			if (rs.getNumRecords() != 1) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("oldwish3");
				rs = RecordStore.openRecordStore("oldwish3", true);
				rs.addRecord(data, 0, 1);
				saveGame();
			}
		} catch (Exception e) {
		}
		closeStore(rs);
	}

	/**
	 * 读存档
	 * 
	 * @return<code> void </code>
	 */
	public static void loadSave() {
		// readWriteRecord opens without creating the store, so a missing store or a failed read
		// gives null, and saveState 1 marks that no save exists.
		byte[] result = readWriteRecord(1, null, "oldwish3");
		if (result == null) {
			saveState = 1;
			return;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(result);
		DataInputStream dis = new DataInputStream(bais);
		// Reads in the exact order saveGame writes; if a read fails part way, fields read before
		// it keep their new values and the rest keep their old ones.
		try {
			rememberLogin = dis.readBoolean();
			userName = dis.readUTF();
			password = dis.readUTF();
			saveState = dis.readByte();
			level = dis.readByte();
			if (level < 0) {
				level = 0;
			}
			vibrateEnabled = dis.readBoolean();
			fullScreen = dis.readBoolean();
			useGateway = dis.readBoolean();
		} catch (Exception e) {
		}
		closeStream(dis);
		closeStream(bais);
	}

	/**
	 * 游戏保存
	 * 
	 * @return<code> void </code>
	 */
	public static void saveGame() {
		initSaveStore();
		ByteArrayOutputStream byteOutPut = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteOutPut);
		try {
			dos.writeBoolean(rememberLogin);
			// When login is not remembered the password is written as an empty string, so the
			// record layout stays the same for loadSave.
			if (rememberLogin) {
				dos.writeUTF(userName.trim());
				dos.writeUTF(password.trim());
			} else {
				dos.writeUTF(userName.trim());
				dos.writeUTF("");
			}
			dos.writeByte(saveState);
			dos.writeByte(level);
			dos.writeBoolean(vibrateEnabled);
			dos.writeBoolean(fullScreen);
			dos.writeBoolean(useGateway);
			// The bytes are taken before the streams are closed; record 1 is expected to exist
			// after initSaveStore.
			readWriteRecord(1, byteOutPut.toByteArray(), "oldwish3");
			dos.close();
			byteOutPut.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 关闭存档
	 * 
	 * @param rs<code> void </code>
	 */
	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 读写存档
	 * 
	 * @param nRecordId
	 * @param wData
	 * @param tRecordName
	 * @return<code> byte[] </code>
	 */
	private static byte[] readWriteRecord(
			int nRecordId, byte[] wData, String tRecordName) {
		RecordStore rs = null;
		byte[] buffer = null;
		try {
			// Passing null data reads the record into a buffer sized by getRecordSize; non-null
			// data overwrites it and the method returns null.
			rs = RecordStore.openRecordStore(tRecordName, false);
			if (wData == null) {
				buffer = new byte[rs.getRecordSize(nRecordId)];
				rs.getRecord(nRecordId, buffer, 0);
			} else {
				rs.setRecord(nRecordId, wData, 0, wData.length);
			}
		} catch (Exception e) {
		}
		closeStore(rs);
		return buffer;
	}

	/**
	 * 取缓存数组
	 * 
	 * @param nId
	 * @return<code> byte[] </code>
	 */
	public static byte[] getCachedRecord(int nId) {
		RecordStore rs = null;
		byte[] buffer = null;
		int i = 0;

		// Slot 0 means the id is not cached or the cache was just cleared for a new owner.
		if ((i = findCacheSlot(nId)) == 0) {
			return null;
		}
		try {
			rs = RecordStore.openRecordStore("cache", true);
			buffer = rs.getRecord(i);
			cacheSlots[0] = i;
		} catch (Exception e) {
		}
		closeStore(rs);
		return buffer;
	}

	/**
	 * 清空所有赋为初始值，删除缓存数组
	 * 
	 * @return<code> void </code>
	 */
	public static void clearCache() {
		try {
			// Setting slot 0 to 1 marks the table as loaded, so findCacheSlot will not read it
			// back from the store being deleted, and the cache now belongs to heroId.
			cacheSlots[0] = 1;
			cacheSlots[1] = heroId;

			for (int i = 2; i <= 10; i++) {
				cacheSlots[i] = 0;
			}
			RecordStore.deleteRecordStore("cache");
		} catch (Exception e) {
		}

	}

	/**
	 * 获取缓存slot位置
	 * 
	 * @param nId
	 * @return<code> int </code>
	 */
	private static int findCacheSlot(int nId) {
		RecordStore rs = null;
		// Loads the table from record 1 on first use; a shorter stored table is copied into 11
		// entries so later slot indexes stay in range.
		if (cacheSlots[0] == 0) {
			try {
				rs = RecordStore.openRecordStore("cache", true);
				if (rs.getNumRecords() >= 1) {
					byte[] buffer = rs.getRecord(1);
					if (buffer != null) {
						cacheSlots = bytesToInts(buffer);
						if (cacheSlots.length < 11) {
							int[] newSlots = new int[11];
							for (int i = 0; i < cacheSlots.length; i++) {
								newSlots[i] = cacheSlots[i];
							}
							cacheSlots = newSlots;
						}
						cacheSlots[0] = 1;
					}
				}
			} catch (Exception e) {
			}
			closeStore(rs);
		}

		// A cache written for another heroId is wiped and reported as a miss.
		if (cacheSlots[1] != heroId) {
			clearCache();
			return 0;
		}
		for (int i = 2; i <= 10; i++) {
			if (cacheSlots[i] == nId) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * 保存byte数组
	 * 
	 * @param nId
	 * @param data
	 * @return<code> boolean </code>
	 */
	public static boolean putCachedRecord(int nId, byte data[]) {
		boolean success = false;
		RecordStore rs = null;
		try {
			// An id already cached needs no write and counts as success.
			if (findCacheSlot(nId) > 0) {
				return true;
			}
			int avaliable;
			// 空间不足或记录已满时清空缓存后重试一次
			for (boolean first = false;;) {
				rs = RecordStore.openRecordStore("cache", true);
				avaliable = rs.getSizeAvailable();
				// Precedence makes this first || (space && count): the first pass needs 100 bytes
				// spare beyond the data and under 10 records; otherwise the cache is cleared and
				// the second pass stops without checking.
				if (first || (avaliable >= data.length + 100)
						&& (rs.getNumRecords() < 10)) {
					break;
				}
				closeStore(rs);
				clearCache();
				first = true;
			}

			// A new or cleared store gets the table as its first record, so data records follow
			// it.
			if (rs.getNumRecords() < 1) {
				byte[] iArray = intsToBytes(cacheSlots);
				rs.addRecord(iArray, 0, iArray.length);
			}
			if (avaliable >= data.length + 100) {
				// The record id from addRecord is used directly as the slot index, so it must stay
				// within 2..10 for the table.
				int slot = rs.addRecord(data, 0, data.length);
				cacheSlots[slot] = nId;
				cacheSlots[0] = slot;
				success = true;
			}
			// The table is written back on each path through here, even when the data did not fit.
			byte[] iArray = intsToBytes(cacheSlots);
			rs.setRecord(1, iArray, 0, iArray.length);
		} catch (Exception e) {
		}
		closeStore(rs);
		return success;
	}

	/**
	 * ip解析
	 * 
	 * @param ip
	 * @return<code> String </code>
	 */
	public static String ipToString(int ip) {
		// Takes the highest byte first; masking each byte with 0xFF keeps parts in 0..255 when the
		// int is negative.
		return "" + ((ip >> 24) & 0xFF) + "."
				+ ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 8) & 0xFF) + "."
				+ (ip & 0xFF);
	}

	/**
	 * 关闭流
	 * 
	 * @param is<code> void </code>
	 */
	public static void closeStream(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
		}
	}

	public static void closeStream(OutputStream os) {
		try {
			if (os != null) {
				os.close();

			}
		} catch (Exception e) {
		}
	}

	public static byte[] stepPosition(byte column, byte row, byte direction) {
		byte x = column;
		byte y = row;

		// Directions 0..3 step up, right, down and left on a grid where y grows downward; any
		// other value returns the position unchanged.
		switch (direction) {

			case 0:
				y--;
			break;

			case 1:
				x++;
			break;

			case 2:
				y++;
			break;

			case 3:
				x--;
			break;

		}
		return new byte[] { x, y };
	}

	public static int readFully(DataInputStream dis, byte[] buffer, int offset, int len) throws IOException {
		int total = offset;
		int n;
		// Stops when len bytes have arrived or read returns 0 or -1 at end of stream, and returns
		// the number of bytes actually read, which may be less than asked.
		while (len > 0 && (n = dis.read(buffer, offset, len)) > 0) {
			len -= n;
			offset += n;
		}
		return offset - total;
	}

	public static void setPieceSprite(Role role) {
		byte index;
		// Only piece indexes 0..15 map to a fixed tile; other roles are left untouched.
		if (role == null || (index = role.partyIndex) < 0 || index >= 16) {
			return;
		}
		role.posX = pieceSpriteXs[index];
		role.posY = pieceSpriteYs[index];
		// Tiles are 16 pixels, so index 9 gives tile 6,2 and pixels 96+offsetX, 32+offsetY;
		// indexes 0..7 get rank 1 and 8..15 get rank 3.
		role.pixelX = (role.posX << 4) + offsetX;
		role.pixelY = (role.posY << 4) + offsetY;
		role.rank = index < 8 ? (byte) 1 : (byte) 3;
	}

	public static void setAllPieceSprites(Role[] roles) {
		// Only a full set of 16 roles is placed; null entries inside it are skipped by
		// setPieceSprite.
		boolean invalid = roles == null || roles.length != 16;
		if (invalid) {
			return;
		}
		for (int i = 0; i < roles.length; i++) {
			setPieceSprite(roles[i]);
		}
	}

	public static int parseIntSafe(String str) {
		if (str == null || str.length() <= 0) {
			return 0;
		}
		int result = 0;
		try {
			// Null, empty or non-numeric text gives 0, so 0 cannot be told apart from a failed
			// parse.
			result = Integer.parseInt(str.trim());
		} catch (Exception e) {
		}
		return result;
	}

	private static byte[] intsToBytes(int[] values) {
		// Little-endian, four bytes per int, lowest byte first; bytesToInts reverses it.
		byte[] bytes = new byte[values.length << 2];
		int j = 0;
		for (int i = 0, n = values.length; i < n; i++) {
			bytes[j] = (byte) (values[i] & 0xFF);
			bytes[j + 1] = (byte) (values[i] >> 8 & 0xFF);
			bytes[j + 2] = (byte) (values[i] >> 16 & 0xFF);
			bytes[j + 3] = (byte) (values[i] >> 24 & 0xFF);
			j += 4;
		}

		return bytes;
	}

	private static int[] bytesToInts(byte[] bytes) {
		// Bytes past the last full group of four are ignored; the top byte is not widened, so its
		// sign carries into the result.
		int[] values = new int[bytes.length >> 2];
		int j = 0;
		for (int i = 0, n = values.length; i < n; i++) {
			values[i] =
					((bytes[j] >= 0 ? bytes[j] : (bytes[j] + 256)) & 255
							| ((bytes[j + 1] >= 0 ? bytes[j + 1] : (bytes[j + 1] + 256)) << 8)
							| ((bytes[j + 2] >= 0 ? bytes[j + 2] : (bytes[j + 2] + 256)) << 16)
							| (bytes[j + 3] << 24));
			j += 4;
		}
		return values;
	}

	public static final String rankName(int rank) {
		// Unlisted values, such as 8, 128 or a sum of listed ones, fall to the default name.
		switch (rank) {
			case 0:
				return "无";

			case 1:
				return "学者";

			case 2:
				return "谋士";

			case 4:
				return "医者";

			case 16:
				return "游士";

			case 32:
				return "刺客";

			case 64:
				return "侠客";

			case 256:
				return "战士";

			case 512:
				return "先锋";

			case 1024:
				return "禁卫";

			default:
				return "怪人";

		}
	}

	public static String officialTitle(byte level) {
		// Levels 0 and 1 share a title; negatives and values above 17 fall to the default.
		switch (level) {
			case 0:
			case 1:
				return "平民";

			case 2:
				return "县尉";

			case 3:
				return "县丞";

			case 4:
				return "县令";

			case 5:
				return "郡尉";

			case 6:
				return "郡丞";

			case 7:
				return "郡守";

			case 8:
				return "都尉";

			case 9:
				return "中尉";

			case 10:
				return "少府";

			case 11:
				return "廷尉";

			case 12:
				return "卫尉";

			case 13:
				return "郎中令";

			case 14:
				return "御史大夫";

			case 15:
				return "太尉";

			case 16:
				return "将军";

			case 17:
				return "国尉";

			default:
				return "怪人";

		}
	}

	public static String cutAtDelimiter(String str) {
		String[] delimiters =
			{ ".", "#", "*", "。" };
		boolean found = str.startsWith(delimiters[0])
				|| str.startsWith(delimiters[1])
				|| str.startsWith(delimiters[2])
				|| str.startsWith(delimiters[3]);
		// Only text that starts with one of the four marks is cut; the marks are searched from
		// index 1 in list order, not by position, and the prefix up to and including the first
		// match is returned. For example "#ab.c#" returns "#ab." because "." is checked before
		// "#".
		if (found) {
			int pos = -1;
			for (int i = 0; i < delimiters.length; ++i) {
				pos = str.indexOf(delimiters[i], 1);
				if (pos >= 0) {
					return str.substring(0, pos + 1);
				}
				if (i == delimiters.length - 1) {
					return "";
				}
			}
		}
		return "";
	}

	public static String urlEncodeFrom(String input, int offset) {
		final char[] chars =
			{ ' ', '/', '?', '=', '&' };
		final String[] replacements =
			{ "%20", "%2F", "%3F", "%3D", "%26" };
		char[] data = null;
		String rep = "";
		String result = input;

		if (input == null || offset < 0 || chars.length < replacements.length) {
			System.out.println("BUG replace");
			return input;
		}
		data = input.toCharArray();
		int len = data.length;
		int repLen = chars.length;
		// Characters before offset are copied unchanged; from offset on, each of the five listed
		// characters becomes its percent escape, so "a b?c" with offset 2 gives "a b%3Fc".
		result = input.substring(0, offset); // 截取开头无需处理的部分
		for (int i = offset; i < len; i++) {
			char tmp = data[i];
			rep = "";
			for (int j = 0; j < repLen; j++) {
				if (chars[j] == tmp) {
					tmp = 0;
					rep = replacements[j];
					break;
				}
			}
			result += tmp > 0 ? "" + tmp : rep;
		}
		return result;
	}
}
