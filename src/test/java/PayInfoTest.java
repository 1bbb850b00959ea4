/*
 * Unit checks for PayInfo's response parser and URL helpers, and for RequestQueue, which sends
 * queued requests on a worker and stores each answer in results. The inputs are hand-built byte
 * streams, HTML snippets and a local JDK HttpServer. Only the device from Harness.start is needed,
 * not the game server.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PayInfoTest {

	@BeforeClass
	public static void device() throws Exception {
		Harness.start();
	}

	@Test
	public void parsePayResponseErrors() throws Exception {
		// An empty response gives -1. A truncated one gives -99 but keeps the fields read before
		// the stream ran out, here the count 3 and the info text.
		assertEquals(-1, PayInfo.parsePayResponse(new byte[0]));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(3);
		d.writeByte(2);
		d.writeUTF("info");
		assertEquals(-99, PayInfo.parsePayResponse(b.toByteArray()));
		assertEquals(3, PayInfo.payCount);
		assertEquals("info", PayInfo.info);
		d.writeUTF("http://h/p");
		d.writeByte(-1);
		d.writeUTF("tip");
		// All fields are now present, yet the negative step count still makes the parse fail, and
		// stepCount keeps the -1 it read.
		assertEquals(-99, PayInfo.parsePayResponse(b.toByteArray())); // 步数为负
		assertEquals(-1, PayInfo.stepCount);
	}

	@Test
	public void linksAndPaths() {
		String page = "<a href=\"a?x=1\">1</a><a  href = \"b?x=1&amp;y=2&amp;z=3\">2</a>";
		assertEquals("a?x=1", PayInfo.extractLink(page, 0));
		assertEquals("b?x=1&y=2&z=3", PayInfo.extractLink(page, 1));
		// Index 2 is past the two links, so the result is the text None. An &amp; inside an href
		// comes back as a plain &.
		assertEquals("None", PayInfo.extractLink(page, 2));
		assertEquals("http://h/wap/", PayInfo.parentPath("http://h/wap/pay?g=1"));
		assertEquals("", PayInfo.parentPath("pay"));
		assertEquals("http://h:80/wap/p", PayInfo.withPort80("http://h/wap/p"));
		assertEquals("http://h:8080/p", PayInfo.withPort80("http://h:8080/p"));
		// A URL with no path after the host gives an empty string, not a port-80 form.
		assertEquals("", PayInfo.withPort80("http://h"));
	}

	@Test
	public void requestQueueErrorAnswers() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String host = "127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.createContext("/moved", ex -> {
			ex.getResponseHeaders().add("Location", "http://" + host + "/missing?x=/");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.start();
		RequestQueue q = new RequestQueue();
		// The first request gets the root handler's 404. The second goes to port 1, where this
		// test runs no server. Results arrive in enqueue order: 0x94 0x01 for the HTTP error, then
		// 99 for the failed connection.
		q.enqueue(host + "/missing?");
		q.enqueue("127.0.0.1:1/down?");
		Harness.waitFor(() -> q.results.size() == 2, 10000);
		assertArrayEquals(new byte[] { (byte) 0x94, 0x01 }, q.takeResult());
		assertArrayEquals(new byte[] { 99 }, q.takeResult());
		assertTrue(RequestQueue.lastStatus.startsWith("errorPos="));
		q.enqueue(host + "/moved?"); // 两次失败之后的一次转向照样跟过去
		Harness.waitFor(() -> q.results.size() == 1, 10000);
		assertArrayEquals(new byte[] { (byte) 0x94, 0x01 }, q.takeResult());
		server.stop(0);
	}

	/* 工作线程看到队列空之后、等待之前来的请求 */
	@Test
	public void requestQueuedJustBeforeTheWorkerWaitsIsSent() throws Exception {
		RequestQueue q = new RequestQueue();
		// Reads the private waiting flag under the queue's own lock, so the test only goes on once
		// the worker has reached its wait.
		java.lang.reflect.Field waiting = RequestQueue.class.getDeclaredField("waiting");
		waiting.setAccessible(true);
		Harness.waitFor(() -> {
			synchronized (q) {
				return waiting.getBoolean(q);
			}
		}, 5000);
		Thread test = Thread.currentThread();
		// The first size() call made by any thread other than this one enqueues a request at that
		// moment. The notify below wakes the worker into that call, and the test passes only if
		// the late request still produces a result.
		q.pending = new java.util.Vector<Object>() {
			boolean armed = true;

			public synchronized int size() {
				int n = super.size();
				if (armed && Thread.currentThread() != test) {
					armed = false;
					q.enqueue("127.0.0.1:1/late?");
				}
				return n;
			}
		};
		synchronized (q) {
			q.notify();
		}
		Harness.waitFor(() -> q.results.size() == 1, 5000);
	}
}
