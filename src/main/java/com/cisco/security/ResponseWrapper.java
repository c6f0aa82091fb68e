/*
 * Collects a text/html page that the wrapped target writes, through either its writer or its
 * output stream, into in-memory buffers, while any other content type goes straight to the
 * underlying response. toString joins the collected characters and the decoded bytes into one
 * page. filterOutput then inserts a notice of the removed or replaced input before the closing
 * body tag. The target must set its content type before it asks for a writer or stream, because
 * that is when the choice is made.
 */
package com.cisco.security;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wrapping a HttpServletResponse response object
 * to collect the text/html page that the target writes,
 * so that the filter can tell on that page what input
 * it removed or replaced
 */
public final class ResponseWrapper extends HttpServletResponseWrapper {
	/**
	 * Characters the target writes through getWriter are kept here, and bytes written through
	 * getOutputStream go to the byte buffer below.
	 */
	private CharArrayWriter output = new CharArrayWriter();
	private PrintWriter writer = new PrintWriter(output);
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/**
	 * Constructor method
	 * 
	 * @param servletResponse
	 *            any HttpServletResponse response
	 */
	public ResponseWrapper(HttpServletResponse servletResponse) {
		super(servletResponse);
	}

	/**
	 * Collects a text/html page; any other output goes to the client as it is.
	 * 
	 * @return the writer the target writes its page to
	 * @throws IOException
	 *             if an exception has occurred
	 */
	public PrintWriter getWriter() throws IOException {
		// The comparison is exact, so a type that carries a parameter such as a charset is not
		// collected.
		if (!"text/html".equals(getContentType())) {
			return super.getWriter();
		}
		return writer;
	}

	/**
	 * Collects a text/html page; any other output goes to the client as it is.
	 * 
	 * @return the stream the target writes its page to
	 * @throws IOException
	 *             if an exception has occurred
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (!"text/html".equals(getContentType())) {
			return super.getOutputStream();
		}
		// Bytes wait in memory until toString, so the stream is always ready and a write listener
		// is never called.
		return new ServletOutputStream() {
			public void write(int b) {
				bytes.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
	}

	/**
	 * Adds to the collected page a notice of the input that the request
	 * wrapper removed and replaced, HTML-escaped, before the closing body tag.
	 * 
	 * @param request
	 *            the request wrapper that filtered the input
	 * @param response
	 *            the response wrapper that collected the page
	 * @return the page with the notice
	 */
	public String filterOutput(RequestWrapper request, ResponseWrapper response) {
		StringBuilder notice = new StringBuilder();
		if (request.getFilteredChars().length() > 0) {
			notice.append("<p>Removed from the input: ")
					.append(escape(request.getFilteredChars())).append("</p>");
		}
		if (request.getReplacedChars().length() > 0) {
			notice.append("<p>Replaced in the input: ")
					.append(escape(request.getReplacedChars())).append("</p>");
		}
		String page = response.toString();
		// (?is) makes the match case-insensitive and lets dots cross newlines; the greedy .* makes
		// lookingAt land on the last closing body tag.
		Matcher body = Pattern.compile("(?is).*(</body>)").matcher(page);
		// For "<html><body>x</body></html>" end is 13, so the notice goes just before "</body>"; a
		// page with no body tag gets the notice at its end.
		int end = body.lookingAt() ? body.start(1) : page.length();
		return page.substring(0, end) + notice + page.substring(end);
	}

	private static String escape(String text) {
		// The ampersand is replaced first so that the ampersands of the entities added afterwards
		// are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * @return the page collected from the target
	 */
	public String toString() {
		// Writer text comes before stream bytes, and the bytes are decoded with the response's
		// character encoding.
		return output.toString()
				+ new String(bytes.toByteArray(), Charset.forName(getCharacterEncoding()));
	}
}
