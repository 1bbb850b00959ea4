import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PayInfoTest {

	@Test
	public void parsePayResponseErrors() throws Exception {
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
		assertEquals(-99, PayInfo.parsePayResponse(b.toByteArray())); // 步数为负
		assertEquals(-1, PayInfo.stepCount);
	}

	@Test
	public void linksAndPaths() {
		String page = "<a href=\"a?x=1\">1</a><a  href = \"b?x=1&amp;y=2&amp;z=3\">2</a>";
		assertEquals("a?x=1", PayInfo.extractLink(page, 0));
		assertEquals("b?x=1&y=2&z=3", PayInfo.extractLink(page, 1));
		assertEquals("None", PayInfo.extractLink(page, 2));
		assertEquals("http://h/wap/", PayInfo.parentPath("http://h/wap/pay?g=1"));
		assertEquals("", PayInfo.parentPath("pay"));
		assertEquals("http://h:80/wap/p", PayInfo.withPort80("http://h/wap/p"));
		assertEquals("http://h:8080/p", PayInfo.withPort80("http://h:8080/p"));
		assertEquals("", PayInfo.withPort80("http://h"));
	}

	@Test
	public void requestQueueErrorAnswers() throws Exception {
		Harness.start();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		RequestQueue q = new RequestQueue();
		q.enqueue("127.0.0.1:" + server.getAddress().getPort() + "/missing?");
		q.enqueue("127.0.0.1:1/down?");
		Harness.waitFor(() -> q.results.size() == 2, 10000);
		assertArrayEquals(new byte[] { (byte) 0x94, 0x01 }, q.takeResult());
		assertArrayEquals(new byte[] { 99 }, q.takeResult());
		assertTrue(RequestQueue.lastStatus.startsWith("errorPos="));
		server.stop(0);
	}
}
