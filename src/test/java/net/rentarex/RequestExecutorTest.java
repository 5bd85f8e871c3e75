package net.rentarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {

	private HttpServer _server;
	private String _base;
	/**
	 * Counts calls to /flaky. JUnit makes a new instance for each test, so it starts at 0 every
	 * time.
	 */
	private int _flakyCalls = 0;
	/**
	 * The Host header of each call to /down, in arrival order.
	 */
	private final List<String> _hosts = new ArrayList<String>();

	private static void reply(HttpExchange exchange, int code, String location, byte[] body) throws IOException {
		if (location != null)
			exchange.getResponseHeaders().add("Location", location);
		// -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown length.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, so _base is built from the port actually bound.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_base = "http://127.0.0.1:" + _server.getAddress().getPort();
		_server.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// The reply is "METHOD body header", e.g. "POST hi sdk:1.0 key:123-0" for
			// post("/echo").
			String text = exchange.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8) + " "
					+ exchange.getRequestHeaders().getFirst("Halley-sdk");
			reply(exchange, 200, null, text.getBytes(StandardCharsets.UTF_8));
		});
		// 503 on the first call and 200 after it, so only a retry can succeed.
		_server.createContext("/flaky", exchange -> reply(exchange, ++_flakyCalls == 1 ? 503 : 200, null, "ok".getBytes()));
		_server.createContext("/down", exchange -> {
			_hosts.add(exchange.getRequestHeaders().getFirst("Host"));
			reply(exchange, 503, null, new byte[0]);
		});
		_server.createContext("/missing", exchange -> reply(exchange, 404, null, new byte[0]));
		// /moved points at /echo, /nowhere sends 302 with no Location, and /loop points at itself.
		_server.createContext("/moved", exchange -> reply(exchange, 302, _base + "/echo", new byte[0]));
		_server.createContext("/nowhere", exchange -> reply(exchange, 302, null, new byte[0]));
		_server.createContext("/loop", exchange -> reply(exchange, 302, _base + "/loop", new byte[0]));
		_server.createContext("/tohost", exchange -> reply(exchange, 302, _base + "/host", new byte[0]));
		_server.createContext("/host", exchange -> reply(exchange, 200, null, exchange.getRequestHeaders().getFirst("Host").getBytes()));
		// String.valueOf turns a missing header into "null", so the absence shows in the body
		// instead of throwing.
		_server.createContext("/online", exchange -> reply(exchange, 200, null,
				String.valueOf(exchange.getRequestHeaders().getFirst("X-Online-Host")).getBytes()));
		// Exactly 16 bytes, the boundary used by tooLongBodiesAndClosedPortsFail.
		_server.createContext("/big", exchange -> reply(exchange, 200, null, new byte[16]));
		_server.start();
	}

	@After
	public void stopServer() {
		_server.stop(0);
		SdkInfo.setReportKey(null);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// init stored the application in a static field, so it is cleared here; otherwise later
		// tests would see the shadowed network with no connection.
		ReflectionHelpers.setStaticField(NetworkState.class, "sContext", null);
	}

	/** A request to the server that hands each reported attempt's statistic to the list. */
	private Request reporting(String host, final List<RequestStatistic> statistics) {
		// One port, the server's, so every attempt reaches this server whatever address it uses.
		return new Request(host, new int[] { _server.getAddress().getPort() }) {
			@Override
			public void onStatistic(RequestStatistic statistic) {
				statistics.add(statistic);
			}
		};
	}

	private Response post(String path) throws RequestException {
		return RequestExecutor.performRequest(RequestExecutor.buildRequest(_base + path, "hi".getBytes()));
	}

	@Test
	public void buildRequestReadsTheUrl() throws RequestException {
		Request request = RequestExecutor.buildRequest(_base + "/echo?a=1", new byte[] { 1 });
		assertEquals("127.0.0.1", request.host);
		assertArrayEquals(new int[] { _server.getAddress().getPort() }, request.ports);
		assertEquals("/echo?a=1", request.path);
		assertFalse(request.isHttps);
		assertTrue(RequestExecutor.buildRequest("HTTPS://example.org/x", null).isHttps);
		// A URL without a port gives -1 rather than 80.
		assertEquals(-1, RequestExecutor.buildRequest("example.org/x", null).ports[0]);
		RequestException error = assertThrows(RequestException.class, () -> RequestExecutor.buildRequest("ftq://x", null));
		assertEquals("url format error:ftq://x", error.getMessage());
		// Only the first "://" is taken as the scheme separator; the one in the query stays in the
		// path.
		assertEquals("/echo?next=http://a.test/", RequestExecutor.buildRequest("127.0.0.1:8000/echo?next=http://a.test/", null).path);
	}

	@Test
	public void postSendsTheBodyAndReadsTheReply() throws RequestException {
		Response response = post("/echo");
		assertEquals(0, response.errorCode);
		String reply = new String(response.data, StandardCharsets.UTF_8);
		// The Halley-sdk header carries the library version and the request key with the attempt
		// index appended.
		assertTrue(reply, reply.matches("POST hi sdk:1\\.0 key:\\d+-0"));
	}

	@Test
	public void aFailedAttemptIsRetriedAndTheLastCodeKept() throws RequestException {
		Response response = post("/flaky");
		assertEquals(0, response.errorCode);
		assertEquals("ok", new String(response.data));
		assertEquals(2, _flakyCalls);
		assertEquals(503, post("/down").errorCode);
		assertEquals(404, post("/missing").errorCode);
		Request none = RequestExecutor.buildRequest(_base + "/echo", null);
		none.maxRetryCount = -1;
		// With maxRetryCount -1 no attempt runs, so the Response keeps its initial -3.
		assertEquals(-3, RequestExecutor.performRequest(none).errorCode);
	}

	@Test
	public void redirectsAreFollowedCountedAndRefused() throws RequestException {
		Response moved = post("/moved");
		assertEquals(0, moved.errorCode);
		assertTrue(new String(moved.data).startsWith("POST hi"));
		Request refused = RequestExecutor.buildRequest(_base + "/moved", null);
		refused.followRedirect = false;
		// Codes used here: -7 for a redirect that is not followed, -6 for a 302 without a
		// Location, -5 for a redirect loop.
		assertEquals(-7, RequestExecutor.performRequest(refused).errorCode);
		assertEquals(-6, post("/nowhere").errorCode);
		assertEquals(-5, post("/loop").errorCode);
		Response other = RequestExecutor.performRequest(RequestExecutor.buildRequest("http://localhost:" + _server.getAddress().getPort() + "/tohost", null));
		assertEquals(_base.substring("http://".length()), new String(other.data));
	}

	@Test
	public void tooLongBodiesAndClosedPortsFail() throws Exception {
		Request request = RequestExecutor.buildRequest(_base + "/big", null);
		request.maxResponseSize = 16;
		// A 16-byte body with a 16-byte limit fails with -1, and 17 lets it through, so the body
		// must be strictly smaller than maxResponseSize.
		assertEquals(-1, RequestExecutor.performRequest(request).errorCode);
		request.maxResponseSize = 17;
		assertEquals(16, RequestExecutor.performRequest(request).data.length);
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The socket is closed when the block ends, leaving a port with nothing listening,
			// which gives -15.
			port = socket.getLocalPort();
		}
		assertEquals(-15, RequestExecutor.performRequest(RequestExecutor.buildRequest("http://127.0.0.1:" + port + "/", null)).errorCode);
	}

	@Test
	public void withoutANetworkTheRequestStopsAtOnce() throws RequestException {
		NetworkState.init(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// With the context set and no active network, the request stops with -4, even though port
		// 1 is never tried.
		assertEquals(-4, RequestExecutor.performRequest(RequestExecutor.buildRequest("http://127.0.0.1:1/", null)).errorCode);
		assertFalse(NetworkState.isNetworkAvailable());
	}

	@Test
	public void statisticsAreReportedOnlyWithAReportKey() throws Exception {
		List<RequestStatistic> statistics = new ArrayList<RequestStatistic>();
		Request request = reporting("127.0.0.1", statistics);
		// The path has no leading slash, yet each statistic's url is _base + "/down".
		request.path = "down";
		RequestExecutor.performRequest(request);
		// No report key is set yet, so onStatistic is never called.
		assertEquals(0, statistics.size());

		SdkInfo.setReportKey("key");
		RequestExecutor.performRequest(request);
		// The default maxRetryCount of 2 means three attempts, with keys request.key-0 to
		// request.key-2.
		assertEquals(3, statistics.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(request.key + "-" + i, statistics.get(i).key);
			assertEquals(i, statistics.get(i).retryCount);
			assertEquals(503, statistics.get(i).errorCode);
			assertEquals(_base + "/down", statistics.get(i).url);
		}
		assertEquals(1, statistics.get(2).warnLevel);
		// ReportTask logs on ReportManager's background thread, so this polls up to 50 times every
		// 20 ms (about one second) for the three lines.
		for (int wait = 0; wait < 50 && ShadowLog.getLogsForTag("rentarex.report").size() < 3; wait++)
			Thread.sleep(20);
		assertEquals(3, ShadowLog.getLogsForTag("rentarex.report").size());
		assertTrue(ShadowLog.getLogsForTag("rentarex.report").get(0).msg.startsWith("key:" + request.key + "-0,"));
	}

	@Test
	public void addressesRotateWithTheHostHeaderOnResolvedOnes() throws Exception {
		SdkInfo.setReportKey("key");
		List<RequestStatistic> statistics = new ArrayList<RequestStatistic>();
		Request request = reporting("localhost", statistics);
		request.path = "/down";
		request.maxRetryCount = 3;
		DnsResult dns = new DnsResult(request);
		int resolved = InetAddress.getAllByName("localhost").length;
		assertEquals(resolved + 1, dns.accessIps.size());
		assertEquals("localhost:" + request.ports[0], dns.accessIps.get(resolved).toString());
		// An IP literal is not resolved, so only the host entry remains.
		assertEquals(1, new DnsResult(RequestExecutor.buildRequest(_base, null)).accessIps.size());

		RequestExecutor.performRequest(request);
		assertEquals(4, statistics.size());
		for (int i = 0; i < 4; i++) {
			// Attempts cycle through the address list. If localhost resolves to 2 addresses, 4
			// attempts use indices 0, 1, 2, 0, and only index 2 (the name itself) has hostReplaced
			// false.
			int index = i % (resolved + 1);
			assertEquals(dns.accessIps.get(index).toString(), statistics.get(i).accessIp.toString());
			assertEquals(index < resolved, statistics.get(i).hostReplaced);
		}
		assertTrue(_hosts.toString(), _hosts.contains("localhost"));
		assertTrue(_hosts.toString(), _hosts.contains("localhost:" + request.ports[0]));
		// Both Host forms reached the server, yet no Host header is left behind in the request's
		// own headers.
		assertFalse(request.headers.containsKey("Host"));
	}

	@Test
	public void aProxiedRequestCarriesTheOnlineHostFromTheFirstAttempt() throws RequestException {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy is the test server itself, so the request for proxied.test is answered by
		// /online.
		System.setProperty("http.proxyPort", String.valueOf(_server.getAddress().getPort()));
		Request request = RequestExecutor.buildRequest("http://proxied.test/online", null);
		request.addHeader("a", "b");
		Response response = RequestExecutor.performRequest(request);
		assertEquals(0, response.errorCode);
		// Because a proxy is set, even the first attempt carries X-Online-Host with the original
		// host name.
		assertEquals("proxied.test", new String(response.data));
	}

	@Test
	public void withoutReadingTheBodyTheStreamIsLeftOpen() throws Exception {
		Request request = RequestExecutor.buildRequest(_base + "/echo", "hi".getBytes());
		request.readBody = false;
		Response response = RequestExecutor.performRequest(request);
		assertEquals(0, response.errorCode);
		// With readBody false, the entity's stream is still unread and can be consumed by the
		// caller.
		String reply = new String(response.httpResponse.getEntity().getContent().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(reply, reply.startsWith("POST hi"));
	}
}
