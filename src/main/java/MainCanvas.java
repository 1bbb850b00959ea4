import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * 主画布: 游戏入口, 状态机, 网络应答解析
 */
public class MainCanvas extends Canvas implements Runnable {

	/*状态: 服务器列表*/
	public static final byte MENU = 1;

	public static byte state = 0;
	public static MapRenderer map = null;
	/*游戏服务器请求队列*/
	public static RequestQueue queue = null;
	/*计费请求队列*/
	public static RequestQueue payQueue = null;
	public static char lastKey = 0;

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
		ScrollList.instance.select(GameUtils.level);
	}

	public void run() {
		while (true) {
			synchronized (this) {
				try {
					ScriptEvent.updateAll();
					GameUtils.frameCount++;
				} catch (Exception e) {
					e.printStackTrace();
					ScriptEvent.showBanner("错误:" + e);
				}
			}
			repaint();
			try {
				Thread.sleep(80);
			} catch (Exception e) {
			}
		}
	}

	protected synchronized void paint(Graphics g) {
		MapRenderer.drawBackground(g);
		if (ScrollList.instance != null) {
			ScrollList.instance.paint(g);
		}
		map.paintOverlay(g);
	}

	/*列表按键: 上为'2', 下为'8', 确认为'5'*/
	int listKey(int keyCode) {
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
				int index = ScrollList.instance.handleKey(listKey(keyCode), 0);
				if (index >= 0 && state == MENU) {
					ScrollList.lastSelected = -1;
					GameUtils.level = (byte) index;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ScriptEvent.showBanner("错误:" + e);
		}
	}
}
