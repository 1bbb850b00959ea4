import org.microemu.app.Headless;

/* 测试用: 在本进程内启动 MIDlet */
public class Harness {

	public static void start() throws Exception {
		Thread t = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "stubs/local.jad",
				"--appclassloader", "system", "MainMidlet" }));
		t.setDaemon(true);
		t.start();
		waitFor(() -> MainMidlet.canvas != null && ScrollList.instance != null, 20000);
	}

	public interface Cond {
		boolean ok() throws Exception;
	}

	public static void waitFor(Cond c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
