/*
 * Stand-in for the game server and the billing server that the client talks to. It is not the
 * real server: a small world kept in a few arrays, answering by path whatever the Host
 * header, in the binary sections that MainCanvas parses. JDK only.
 *
 *   java stubs/GameServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GameServer {

    static final int HERO = 1, MAP = 2, TILES = 3, ROLES = 4, STATE = 5, TEXTS_TAG = 6, SCRIPT = 7, MESSAGE = 8, BATTLE = 9, EFFECTS = 10, END = 11;

    // the maps, indexed by map id - 1: 0 grass, 1 wall, 2 path
    static final String[][] ROWS = {
        { "0000000000", "0000000000", "0011100000", "0000000000",
          "0000000000", "0000022200", "0000000020", "0000000000" },
        { "00000000", "02222200", "00100020", "00100020", "00000020", "00000000" } };
    static final String[] MAP_NAMES = { "城外", "山谷" };
    // tile sets of each map: the first is loaded, the rest appended
    static final int[][] MAP_TILESETS = { { 1, 3 }, { 2, 3 } };
    static final int[][] TILESET_COLOURS = { {}, { 0x3C8C3C, 0x6E6E6E }, { 0x8CA050, 0x505064 }, { 0xB49664 } };
    // the wall tile blocks every direction
    static final byte[] PASS = { 0, -15, 0 };
    // objects: map, x, y, type (2 portal, 3 rock), target map, target x, target y
    static final int[][] OBJECTS = { { 1, 8, 6, 2, 2, 1, 1 }, { 1, 5, 4, 3, 0, 0, 0 }, { 2, 6, 4, 2, 1, 7, 6 } };
    // NPCs: id, map, x, y, body type
    static final int[][] NPCS = { { 5001, 1, 2, 6, 1 }, { 5002, 1, 6, 1, 2 } };
    static final String[] NPC_NAMES = { "阿青", "武师" };
    static final int[] START = { 1, 2, 4 };

    // items: itemId, inventory key, quantity, level, requirement attribute (-1 none), amount
    static final int[][] ITEMS = {
        { 5001, 1, 3, 0, -1, 0 }, { 600, 2, 1, 0, -1, 0 },
        { 10001, 3, 1, 1, -1, 0 }, { 10002, 4, 1, 2, 18, 5 }, { 10003, 5, 1, 3, 18, 50 },
        { 15001, 6, 1, 1, -1, 0 },
        { 20001, 7, 1, 1, -1, 0 }, { 20002, 8, 1, 1, -1, 0 }, { 20003, 9, 1, 1, -1, 0 },
        { 20004, 10, 1, 1, -1, 0 }, { 20005, 11, 1, 1, -1, 0 }, { 20006, 12, 1, 1, -1, 0 } };
    static final String[] ITEM_NAMES = { "金创药", "信函", "铁剑", "长剑", "重剑", "布甲",
        "剑谱一", "剑谱二", "剑谱三", "剑谱四", "剑谱五", "剑谱六" };
    static final String[] ITEM_TEXTS = { "回复体力三十", "交给城里的人", "普通的铁剑", "需要力五",
        "需要力五十", "普通的布甲", "技能书", "技能书", "技能书", "技能书", "技能书", "技能书" };

    static class Player {
        int id;
        String name, password;
        int map = START[0], entryX, entryY, x = START[1], y = START[2];
        List<Integer> group = new ArrayList<>();
        int rank = 2;
        int hp = 100, maxHp = 100, mp = 30, maxMp = 30, money = 50;
        int weapon = 3, accessory = -1;
        int[] skills = { 7, 8, 9, 10, 11 };
        Map<Integer, Integer> quantity = new HashMap<>();
        int lastScript;
        Fighter[] battle;
        boolean defending;
    }

    static class Fighter {
        int id, type, hp, maxHp, slot;
        String name;

        Fighter(int id, int type, int hp, int slot, String name) {
            this.id = id;
            this.type = type;
            this.hp = this.maxHp = hp;
            this.slot = slot;
            this.name = name;
        }
    }

    // monsters: id (below 1000), sheet type, hp, name with its level in brackets
    static final Object[][] MONSTERS = { { 101, 1, 20, "山贼(2)" }, { 102, 2, 20, "野狼(1)" } };

    static final Map<String, Player> PLAYERS = new HashMap<>();
    static final Map<Integer, Player> BY_ID = new HashMap<>();
    static Player fighting;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("GameServer on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String referer = ex.getRequestHeaders().getFirst("Referer");
        String online = ex.getRequestHeaders().getFirst("X-Online-Host");
        System.out.println("GET " + ex.getRequestURI() + (referer != null ? "  Referer: " + referer : "")
                + (online != null ? "  X-Online-Host: " + online : ""));
        byte[] body;
        int code = 200;
        try {
            synchronized (PLAYERS) {
                body = path.startsWith("/wap/") || path.equals("/cm/gamevalid")
                        ? billing(path, q, "http://" + ex.getRequestHeaders().getFirst("Host"))
                        : answer(path, q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
        }
        if (body == null) {
            code = 404;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /*
     * Billing, always unpaid: the check answers count, info type, info, pay url, steps, tip; the
     * pay pages carry the links that the steps pick (relative, with &amp;), the last says unpaid.
     */
    static byte[] billing(String path, Map<String, String> q, String host) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (path) {
            case "/cm/gamevalid" -> {
                out.writeByte(0);
                out.writeByte(1);
                out.writeUTF("充值十元, 得银两一千");
                out.writeUTF(host + "/wap/pay?gd=" + q.get("gd"));
                out.writeByte(2);
                out.writeByte(1);
                out.writeByte(0);
                out.writeUTF("尚未付费");
            }
            case "/wap/pay" -> out.write(("<p><a href=\"/wap/help?a=1\">帮助</a> <a  href = \"confirm?gd="
                    + q.get("gd") + "&amp;fee=10\">确认</a></p>").getBytes("UTF-8"));
            case "/wap/confirm" -> out.write(("<p><a href=\"done?gd=" + q.get("gd") + "\">完成</a></p>").getBytes("UTF-8"));
            case "/wap/done" -> out.write("<p>尚未付费</p>".getBytes("UTF-8"));
            default -> {
                return null;
            }
        }
        return bytes.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
            }
        }
        return q;
    }

    static byte[] answer(String path, Map<String, String> q) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (path) {
            case "/login" -> login(out, utf(q.get("u")), utf(q.get("p")));
            case "/tiles" -> {
                int id = Integer.parseInt(q.get("id"));
                byte[] png = tileSet(id);
                out.writeByte(TILES);
                out.writeShort(id);
                out.writeShort(png.length);
                out.write(png);
            }
            case "/fight" -> {
                // the request names no player: it is the one whose battle began last
                Player p = fighting;
                if (p == null || p.battle == null) {
                    out.writeByte(MESSAGE);
                    out.writeUTF("不在战斗中");
                } else {
                    fight(out, p, Integer.parseInt(q.get("a")), Integer.parseInt(q.get("t")),
                            q.containsKey("i") ? Integer.parseInt(q.get("i")) : 0);
                }
            }
            case "/act" -> {
                Player p = BY_ID.get(Integer.parseInt(q.get("id")));
                if (p == null) {
                    return null;
                }
                act(out, p, q);
            }
            default -> {
                return null;
            }
        }
        return bytes.toByteArray();
    }

    static void login(DataOutputStream out, String name, String password) throws IOException {
        Player p = PLAYERS.get(name);
        if (p == null) {
            p = new Player();
            p.id = 1000 + PLAYERS.size() + 1;
            p.name = name;
            p.password = password;
            for (int[] item : ITEMS) {
                p.quantity.put(item[1], item[2]);
            }
            PLAYERS.put(name, p);
            BY_ID.put(p.id, p);
        } else if (!p.password.equals(password)) {
            out.writeByte(MESSAGE);
            out.writeUTF("密码错误");
            return;
        }
        out.writeByte(HERO);
        out.writeInt(p.id);
        mapPackage(out, p, p.map, p.x, p.y);
        out.writeByte(MESSAGE);
        out.writeUTF("欢迎, " + name);
    }

    /* MAP, ROLES and STATE of the map the hero stands on */
    static void mapPackage(DataOutputStream out, Player p, int map, int x, int y) throws IOException {
        p.map = map;
        p.entryX = p.x = x;
        p.entryY = p.y = y;
        String[] rows = ROWS[map - 1];
        out.writeByte(MAP);
        out.writeShort(map);
        out.writeByte(rows[0].length());
        out.writeByte(rows.length);
        for (String row : rows) {
            for (int c = 0; c < row.length(); c++) {
                out.writeByte(row.charAt(c) - '0');
            }
        }
        out.writeUTF(MAP_NAMES[map - 1]);
        List<int[]> objects = new ArrayList<>();
        for (int[] o : OBJECTS) {
            if (o[0] == map) {
                objects.add(o);
            }
        }
        out.writeShort(objects.size());
        for (int[] o : objects) {
            out.write(new byte[] { (byte) o[2], (byte) o[1], (byte) o[3], 0, 0, 0 });
        }
        out.writeByte(PASS.length);
        out.write(PASS);
        out.writeByte(MAP_TILESETS[map - 1].length);
        for (int id : MAP_TILESETS[map - 1]) {
            out.writeShort(id);
        }
        roles(out, p);
        state(out, p);
    }

    static void roles(DataOutputStream out, Player p) throws IOException {
        List<int[]> npcs = new ArrayList<>();
        for (int[] n : NPCS) {
            if (n[1] == p.map && !p.group.contains(n[0]) || p.group.contains(n[0])) {
                npcs.add(n);
            }
        }
        out.writeByte(ROLES);
        out.writeShort(1 + npcs.size());
        int parent = p.group.isEmpty() ? -1 : p.id;
        role(out, p.id, 0, p.x, p.y, p.name, 0, p.hp, p.maxHp, p.mp, p.maxMp, p.weapon, 3, p.rank, parent);
        out.writeInt(0);
        for (int[] n : npcs) {
            boolean follows = p.group.contains(n[0]);
            role(out, n[0], n[4], follows ? p.x : n[2], follows ? p.y : n[3], npcName(n[0]), 64, 80, 80, 10, 10, -1, 2, 2,
                    follows ? p.id : -1);
        }
    }

    static void role(DataOutputStream out, int id, int type, int x, int y, String name, int state, int hp, int maxHp,
            int mp, int maxMp, int weapon, int level, int rank, int parent) throws IOException {
        out.writeInt(id);
        out.writeByte(type);
        out.writeByte(x);
        out.writeByte(y);
        out.writeUTF(name);
        out.writeByte(-1);
        out.writeShort(256);
        out.writeShort(state);
        out.writeShort(hp);
        out.writeShort(maxHp);
        out.writeShort(mp);
        out.writeShort(maxMp);
        out.writeByte(weapon);
        out.writeByte(level);
        out.writeByte(rank);
        out.writeInt(parent);
        out.writeByte(0);
        out.writeUTF("");
    }

    static String npcName(int id) {
        for (int i = 0; i < NPCS.length; i++) {
            if (NPCS[i][0] == id) {
                return NPC_NAMES[i];
            }
        }
        return "?";
    }

    static void state(DataOutputStream out, Player p) throws IOException {
        out.writeByte(STATE);
        out.writeShort(120);
        out.writeShort(1000);
        out.writeInt(0);
        out.writeShort(10);
        out.writeShort(8);
        out.writeShort(6);
        out.writeShort(2);
        out.writeShort(5);
        out.writeInt(p.money);
        out.writeByte(p.accessory);
        for (int s : p.skills) {
            out.writeByte(s);
        }
        List<int[]> held = new ArrayList<>();
        for (int[] item : ITEMS) {
            if (p.quantity.get(item[1]) > 0) {
                held.add(item);
            }
        }
        out.writeByte(held.size());
        for (int[] item : held) {
            int i = java.util.Arrays.asList(ITEMS).indexOf(item);
            out.writeShort(item[0]);
            out.writeByte(item[1]);
            out.writeByte(0);
            out.writeByte(p.quantity.get(item[1]));
            out.write(new byte[8]);
            out.writeInt(item[0]);
            out.writeByte(item[3]);
            out.write(new byte[5]);
            out.writeByte(item[4]);
            out.writeShort(item[5]);
            out.writeUTF(ITEM_NAMES[i]);
            out.writeUTF(ITEM_TEXTS[i]);
        }
    }

    // dialog texts; a choice is its prompt, then one option a line
    static final String[] TEXTS = { "", "路上不太平, 一个人走可要小心。", "要我加入你的队伍吗?\n好啊\n不了",
        "我会一直跟着你。", "来比试比试!" };

    static void act(DataOutputStream out, Player p, Map<String, String> q) throws IOException {
        replayTrail(p, hex(q.get("m")));
        System.out.println("hero " + p.id + " at map " + p.map + " (" + p.x + "," + p.y + ")");
        if (q.containsKey("c")) {
            answers(p, hex(q.get("c")));
        }
        if (q.containsKey("t") && triggers(out, p, hex(q.get("t")))) {
            return;
        }
        if (q.containsKey("e")) {
            equipment(p, hex(q.get("e")));
        }
        if (q.containsKey("n")) {
            talk(out, p, Integer.parseInt(q.get("n")));
        } else if (q.containsKey("o")) {
            String[] xy = q.get("o").split(",");
            for (int[] o : OBJECTS) {
                if (o[0] == p.map && o[1] == p.x && o[2] == p.y && o[3] == 2
                        && o[1] == Integer.parseInt(xy[0]) && o[2] == Integer.parseInt(xy[1])) {
                    // the portal's script: one type-4 event to the other map
                    records(out, SCRIPT, rec(4, p.id, (short) o[4], (byte) o[5], (byte) o[6], (byte) 0));
                }
            }
        }
        if (out.size() == 0) {
            roles(out, p);
            state(out, p);
        }
    }

    static void talk(DataOutputStream out, Player p, int npc) throws IOException {
        p.lastScript = npc;
        out.writeByte(TEXTS_TAG);
        out.writeShort(TEXTS.length - 1);
        for (int i = 1; i < TEXTS.length; i++) {
            out.writeShort(i);
            out.writeUTF(TEXTS[i]);
        }
        if (npc == 5001 && p.group.contains(npc)) {
            records(out, SCRIPT, rec(12, (byte) 1, (short) npc, (short) 3, (short) 0));
        } else if (npc == 5001) {
            // dialog, choice into variable 0, when it is not 1 jump past the end, recruit
            records(out, SCRIPT, rec(12, (byte) 1, (short) npc, (short) 1, (short) 0),
                rec(13, npc, (byte) 1, (short) npc, (short) 2, (byte) 0, (byte) 0),
                rec(22, (byte) 0, (short) 0, (byte) 1, 1, (byte) 4),
                rec(7, npc, p.id, (byte) 0));
        } else if (npc == 5002) {
            // dialog, then a type-15 trigger that the client reports
            records(out, SCRIPT, rec(12, (byte) 1, (short) npc, (short) 4, (short) 0),
                rec(15, npc, (byte) 1, (short) 0, 0));
        }
    }

    /* the equipped items: a count, then per item its inventory key, slot and value */
    static void equipment(Player p, byte[] e) {
        p.weapon = p.accessory = -1;
        int skill = 0;
        java.util.Arrays.fill(p.skills, -1);
        for (int i = 1; i + 6 <= e.length; i += 6) {
            int key = e[i];
            for (int[] item : ITEMS) {
                if (item[1] == key) {
                    int rank = item[0] / 5000;
                    if (rank == 2) {
                        p.weapon = key;
                    } else if (rank == 3) {
                        p.accessory = key;
                    } else if (rank == 4 && skill < 5) {
                        p.skills[skill++] = key;
                    }
                }
            }
        }
        System.out.println("equipment of " + p.id + ": weapon " + p.weapon + ", armour " + p.accessory + ", skills "
                + java.util.Arrays.toString(p.skills));
    }

    /* 6-byte answers: event index, 13, the option chosen (1-based) */
    static void answers(Player p, byte[] c) {
        for (int i = 0; i + 6 <= c.length; i += 6) {
            int answer = java.nio.ByteBuffer.wrap(c, i + 2, 4).getInt();
            System.out.println("answer: script " + p.lastScript + " event " + c[i] + " -> " + answer);
            if (p.lastScript == 5001 && c[i] == 1 && answer == 1 && !p.group.contains(5001) && p.group.size() < 3) {
                p.group.add(5001);
            }
        }
    }

    /* 12-byte records of the events the script triggered; true when the answer is written */
    static boolean triggers(DataOutputStream out, Player p, byte[] t) throws IOException {
        for (int i = 0; i + 12 <= t.length; i += 12) {
            java.nio.ByteBuffer r = java.nio.ByteBuffer.wrap(t, i, 12);
            byte type = r.get();
            System.out.println("trigger: type " + type);
            if (type == 4) {
                r.getInt();
                int map = r.getShort();
                mapPackage(out, p, map, r.get(), r.get());
                return true;
            }
            if (type == 15) {
                startBattle(out, p);
                return true;
            }
        }
        return false;
    }

    /* the zone (sent with the current map's id), the fighters in compact form, the monster sheets */
    static void startBattle(DataOutputStream out, Player p) throws IOException {
        List<Fighter> f = new ArrayList<>();
        f.add(new Fighter(p.id, 0, p.maxHp, 0, p.name));
        f.get(0).hp = p.hp;
        if (p.group.contains(5001)) {
            f.add(new Fighter(5001, 1, 80, 1, npcName(5001)));
        }
        for (int i = 0; i < MONSTERS.length; i++) {
            Object[] m = MONSTERS[i];
            f.add(new Fighter((Integer) m[0], (Integer) m[1], (Integer) m[2], 8 + 2 * i, (String) m[3]));
        }
        p.battle = f.toArray(new Fighter[0]);
        fighting = p;
        p.defending = false;
        out.writeByte(BATTLE);
        out.writeShort(p.map);
        out.writeByte(8);
        out.writeByte(8);
        for (int y = 0; y < 8; y++) {
            out.write(y == 0 || y == 7 ? new byte[] { 2, 2, 2, 2, 2, 2, 2, 2 } : new byte[8]);
        }
        out.writeUTF("战场");
        out.writeByte(1);
        out.writeByte(p.battle.length);
        for (Fighter x : p.battle) {
            out.writeInt(x.id);
            out.writeByte(x.type);
            out.writeUTF(x.name);
            out.writeByte(x.slot);
            out.writeShort(256);
            out.writeShort(0);
            out.writeShort(x.hp);
            out.writeShort(x.maxHp);
            out.writeShort(10);
            out.writeShort(10);
            out.writeByte(x.id == p.id ? p.weapon : -1);
        }
        out.writeByte(MONSTERS.length);
        for (int i = 0; i < MONSTERS.length; i++) {
            out.writeByte((Integer) MONSTERS[i][1]);
            byte[] png = sheet(i == 0 ? 0xA05020 : 0x707070);
            out.writeShort(png.length);
            out.write(png);
        }
    }

    /* one round: the hero's action, the ally's and the monsters' attacks, END when it is over */
    static void fight(DataOutputStream out, Player p, int action, int target, int itemId) throws IOException {
        List<byte[]> fx = new ArrayList<>();
        Fighter hero = p.battle[0];
        boolean escaped = false;
        p.defending = action == 1;
        if (action == 0) {
            hit(fx, hero, fighterAt(p, target), 25);
        } else if (action == 1) {
            fx.add(rec(25, (byte) 3, (byte) 0, hero.id, (short) 0));
        } else if (action == 3) {
            for (int[] item : ITEMS) {
                if (item[0] == itemId && p.quantity.get(item[1]) > 0) {
                    p.quantity.put(item[1], p.quantity.get(item[1]) - 1);
                    fx.add(rec(25, (byte) 7, (byte) 0, hero.id, (short) itemId));
                    int heal = Math.min(30, hero.maxHp - hero.hp);
                    hero.hp += heal;
                    fx.add(rec(26, hero.id, (byte) 0, heal));
                }
            }
        } else {
            escaped = true;
            fx.add(rec(25, (byte) 6, (byte) 0, hero.id, (short) 1));
        }
        for (Fighter x : p.battle) {
            if (!escaped && x.hp > 0 && x.id != hero.id && x.id >= 1000) {
                hit(fx, x, firstAlive(p, true), 10);
            } else if (!escaped && x.hp > 0 && x.id < 1000 && hero.hp > 0) {
                hit(fx, x, hero, p.defending ? 3 : 6);
            }
        }
        boolean won = firstAlive(p, true) == null;
        if (won) {
            p.money += 30;
            fx.add(rec(26, hero.id, (byte) 8, 30));
        }
        p.hp = Math.max(1, hero.hp);
        records(out, EFFECTS, fx.toArray(new byte[0][]));
        if (won || escaped || hero.hp <= 0) {
            p.battle = null;
            out.writeByte(END);
        }
    }

    static void hit(List<byte[]> fx, Fighter from, Fighter to, int damage) throws IOException {
        if (to == null || to.hp <= 0) {
            return;
        }
        damage = Math.min(damage, to.hp);
        to.hp -= damage;
        fx.add(rec(25, (byte) 1, (byte) to.slot, from.id, (short) 0));
        fx.add(rec(26, to.id, (byte) 0, -damage));
    }

    static Fighter fighterAt(Player p, int slot) {
        for (Fighter x : p.battle) {
            if (x.slot == slot && x.id < 1000) {
                return x;
            }
        }
        return firstAlive(p, true);
    }

    static Fighter firstAlive(Player p, boolean monster) {
        for (Fighter x : p.battle) {
            if (x.hp > 0 && (x.id < 1000) == monster) {
                return x;
            }
        }
        return null;
    }

    /* a plain three-frame sheet for a monster type */
    static byte[] sheet(int colour) throws IOException {
        return strip(32, 32, colour, colour + 0x101010, colour + 0x202020);
    }

    /* a SCRIPT or EFFECTS section: a count, then the records zero padded to 12 bytes */
    static void records(DataOutputStream out, int tag, byte[]... records) throws IOException {
        out.writeByte(tag);
        out.writeShort(records.length);
        for (byte[] r : records) {
            out.write(java.util.Arrays.copyOf(r, 12));
        }
    }

    /* one record: a type byte, then the fields in the widths given */
    static byte[] rec(int type, Object... fields) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(type);
        for (Object f : fields) {
            if (f instanceof Byte v) {
                d.writeByte(v);
            } else if (f instanceof Short v) {
                d.writeShort(v);
            } else {
                d.writeInt((Integer) f);
            }
        }
        return b.toByteArray();
    }

    /* the trail holds every walk since the map was entered: replay it from the entry tile */
    static void replayTrail(Player p, byte[] trail) {
        p.x = p.entryX;
        p.y = p.entryY;
        for (int i = 4; i < trail.length; i++) {
            int b = trail[i] & 0xFF;
            if ((b & 0xF0) == 0xE0) {
                int dir = p.rank = b & 0x0F;
                p.x += dir == 1 ? 1 : dir == 3 ? -1 : 0;
                p.y += dir == 2 ? 1 : dir == 0 ? -1 : 0;
            } else if (b < 0xC0) {
                i += 7;
            }
        }
    }

    static byte[] tileSet(int id) throws IOException {
        return strip(16, 16, TILESET_COLOURS[id]);
    }

    /* a PNG strip of frames side by side, each a plain colour */
    static byte[] strip(int width, int height, int... colours) throws IOException {
        BufferedImage im = new BufferedImage(width * colours.length, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < im.getWidth(); x++) {
            for (int y = 0; y < height; y++) {
                im.setRGB(x, y, colours[x / width]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(im, "png", png);
        return png.toByteArray();
    }

    static byte[] hex(String s) {
        if (s == null) {
            return new byte[0];
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String utf(String hexText) throws IOException {
        byte[] b = hex(hexText);
        return b.length < 2 ? "" : new DataInputStream(new ByteArrayInputStream(b)).readUTF();
    }
}
