/*
 * Starts embedded Jetty with the filter on every path in front of a servlet that echoes the name
 * parameter, all its values, the User-Agent header and the first cookie. Raw HTTP/1.0 requests go
 * through an in-memory connector, and the tests compare the response bodies. One server is started
 * before all tests and shared by them. The last test builds a separate server whose filter class
 * comes from a loader that sees another settings directory first.
 */
package com.cisco.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BavaFilter as a container joins it: embedded Jetty with the filter on /*
 * and the shipped BavaFilter.properties, in front of a target that writes
 * back what it received.
 */
public class BavaFilterTest {
	/**
	 * The URL-encoded name value decodes to <script>alert(1)</script>Bob, as the switched-off test
	 * shows.
	 */
	private static final String SCRIPT = "name=%3Cscript%3Ealert(1)%3C%2Fscript%3EBob";
	private static LocalConnector filtered;

	/**
	 * The target: a text/html page, text/plain under /plain, through the
	 * output stream under /stream.
	 */
	public static class Target extends HttpServlet {
		protected void doGet(HttpServletRequest request,
				HttpServletResponse response) throws IOException {
			// The content type is set before the writer or stream is requested, which is when the
			// response wrapper decides whether to collect.
			response.setContentType("/plain".equals(request.getPathInfo()) ? "text/plain" : "text/html");
			// A missing parameter prints as null, and a request without cookies adds no cookie
			// part.
			String body = "<html><body>" + request.getParameter("name") + "|"
					+ Arrays.toString(request.getParameterMap().get("name")) + "|" + request.getHeader("User-Agent")
					+ (request.getCookies() == null ? "" : "|" + request.getCookies()[0].getValue()) + "</body></html>";
			if ("/stream".equals(request.getPathInfo()))
				response.getOutputStream().write(body.getBytes(response.getCharacterEncoding()));
			else
				response.getWriter().write(body);
		}
	}

	private static LocalConnector start(Class<? extends Filter> filter) throws Exception {
		Server server = new Server();
		LocalConnector connector = new LocalConnector(server);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(server, "/");
		context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(Target.class, "/*");
		server.start();
		return connector;
	}

	private static String get(LocalConnector connector, String uri, String agent) throws Exception {
		// The agent text is inserted raw, so a CRLF in it adds further header lines, as the cookie
		// test relies on.
		String response = connector.getResponse("GET " + uri + " HTTP/1.0\r\nUser-Agent: " + agent + "\r\n\r\n");
		// Cuts at the first blank line to drop the status line and headers, leaving only the body.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	@BeforeClass
	public static void startFilter() throws Exception {
		filtered = start(BavaFilter.class);
	}

	@AfterClass
	public static void stopFilter() throws Exception {
		filtered.getServer().stop();
	}

	@Test
	public void scriptTagIsRemovedAndTheNoticeEscaped() throws Exception {
		assertEquals("<html><body>alert(1)Bob|[alert(1)Bob]|agent<p>Removed from the input: "
				+ "&lt;script&gt;, &lt;/script&gt;, &lt;script&gt;, &lt;/script&gt;</p></body></html>",
				get(filtered, "/page?" + SCRIPT, "agent"));
	}

	@Test
	public void charactersAreReplacedInEveryValueAndHeader() throws Exception {
		// The agent string carries a CRLF and a second header line, so the request also sends a
		// Cookie header.
		String page = get(filtered, "/stream?name=Bob&name=O'Hara%3Cb%3E", "<i>agent</i>\r\nCookie: c=<b>");
		assertTrue(page, page.startsWith("<html><body>Bob|[Bob, O&#39;Hara&lt;b&gt;]|&lt;i&gt;agent&lt;/i&gt;|&lt;b&gt;<p>Replaced in the input: "
				+ "&lt; replaced with &amp;lt;, &gt; replaced with &amp;gt;, &#39; replaced with &amp;#39;"));
	}

	@Test
	public void cleanPageAndMissingParameterComeBackAsWritten() throws Exception {
		// Without a name parameter nothing is filtered, so no notice is added.
		assertEquals("<html><body>null|null|agent</body></html>", get(filtered, "/page", "agent"));
	}

	@Test
	public void otherContentReachesTheClientWhole() throws Exception {
		// The value still comes back escaped, but text/plain output is not collected, so no notice
		// is appended.
		assertEquals("<html><body>&lt;b&gt;|[&lt;b&gt;]|agent</body></html>", get(filtered, "/plain?name=%3Cb%3E", "agent"));
	}

	@Test
	public void switchedOffLeavesEverythingUntouched() throws Exception {
		// The /off/ directory is listed before the filter's own code location, so its settings
		// file is found first.
		URL[] urls = { BavaFilterTest.class.getResource("/off/"),
				BavaFilter.class.getProtectionDomain().getCodeSource().getLocation() };
		// like a web app's own settings file: the filter's classes and the file beside them come first
		ClassLoader loader = new URLClassLoader(urls, BavaFilterTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Classes found in these URLs are defined by this loader instead of the parent, so
				// the filter reads its settings through this loader.
				if (findLoadedClass(name) == null && findResource(name.replace('.', '/') + ".class") != null)
					return findClass(name);
				return super.loadClass(name, resolve);
			}

			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		};
		// The server is stopped before the assertion, so a failing comparison does not leave it
		// running.
		LocalConnector off = start(loader.loadClass(BavaFilter.class.getName()).asSubclass(Filter.class));
		String page = get(off, "/page?" + SCRIPT, "<i>agent</i>");
		off.getServer().stop();
		// Switched off, the script tags and the agent markup arrive unchanged, and no notice is
		// added.
		assertEquals("<html><body><script>alert(1)</script>Bob|[<script>alert(1)</script>Bob]|<i>agent</i></body></html>", page);
	}
}
