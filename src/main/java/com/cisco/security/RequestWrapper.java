/*
 * Wraps an HTTP request so that every parameter, header and cookie value the target reads passes
 * through filterInput first. The pattern rules come from the shared BavaFilter resource bundle and
 * are loaded once into static fields. Each wrapper instance keeps its own log of removed and
 * replaced text, which grows with every read and is checked by BavaFilter after the chain returns.
 */
package com.cisco.security;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wrapping a HttpServletRequest request object
 * to prevent malformed requests before sending
 * this to actual servlet class
 * We can filter the malicious taunts from the
 * request if any user tries to insert those taunts
 * to name, password or other request param
 */
public final class RequestWrapper extends HttpServletRequestWrapper {
	public static final String FILE_NAME = "BavaFilter";
	public static final String FILTER = "filter";
	public static final String SEPARATOR = "separator";
	public static final String REPLACER = "relacer";
	public static final String FILTERED_SEPARATOR = "filtered_separator";
	public static final String REPLACED_SEPARATOR = "replaced_separator";
	private static ResourceBundle bundle;
	/**
	 * Holds the rule list: entries split by the separator characters, each being a regular
	 * expression optionally followed by replacer characters and a replacement.
	 */
	private static String filterString;
	private static String separator;
	private static String replacer;
	/**
	 * Per-request logs that grow with every filtered read, so a value read twice has its matches
	 * logged twice.
	 */
	private StringBuilder filteredChars = new StringBuilder();
	private StringBuilder replacedChars = new StringBuilder();
	private static String filteredSeparator;
	private static String replacedSeparator;

	static {
		try {
			bundle = ResourceBundle.getBundle(FILE_NAME);

		} catch (Exception e) {
			e.printStackTrace();
		}
		filterString = bundle.getString(FILTER);
		separator = bundle.getString(SEPARATOR);
		replacer = bundle.getString(REPLACER);
		filteredSeparator = bundle.getString(FILTERED_SEPARATOR);
		replacedSeparator = bundle.getString(REPLACED_SEPARATOR);
	}

	/**
	 * Constructor method
	 * 
	 * @param servletRequest
	 *            any HttpServletRequest request
	 */
	public RequestWrapper(HttpServletRequest servletRequest) {
		super(servletRequest);
	}

	/**
	 * Filters each value into a new array and leaves the wrapped request's array as it is; null
	 * means the parameter is absent.
	 */
	public String[] getParameterValues(String parameter) {
		String[] values = super.getParameterValues(parameter);
		if (values == null) {
			return null;
		}
		int count = values.length;
		String[] encodedValues = new String[count];
		for (int i = 0; i < count; i++) {
			encodedValues[i] = filterInput(values[i]);
		}
		return encodedValues;
	}

	public String getParameter(String parameter) {
		String value = super.getParameter(parameter);
		if (value == null) {
			return null;
		}
		return this.filterInput(value);
	}

	/**
	 * Built through getParameterValues, so the map's values are filtered too; the LinkedHashMap
	 * keeps the underlying key order, and callers cannot modify the result.
	 */
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> encodedMap = new LinkedHashMap<String, String[]>();
		for (String parameter : super.getParameterMap().keySet()) {
			encodedMap.put(parameter, getParameterValues(parameter));
		}
		return Collections.unmodifiableMap(encodedMap);
	}

	public Cookie[] getCookies() {
		Cookie[] cookies = super.getCookies();
		if (cookies == null) {
			return null;
		}
		// The array and each Cookie are cloned, so setting the filtered value does not change the
		// cookies held by the wrapped request.
		cookies = cookies.clone();
		for (int i = 0; i < cookies.length; i++) {
			cookies[i] = (Cookie) cookies[i].clone();
			cookies[i].setValue(filterInput(cookies[i].getValue()));
		}
		return cookies;
	}

	public String getHeader(String name) {

		String value = super.getHeader(name);
		// A missing header stays null; a present one is filtered the same way as a parameter.
		if (value == null)
			return null;

		return this.filterInput(value);

	}

	/**
	 * This method simply uses pattern matcher between the filter param string
	 * and the filter chars. If matching found then it replaces the filter chars
	 * with empty string, or with the configured replacement if one is given.
	 * The filter patterns are read from the BavaFilter properties.
	 * 
	 * @param value
	 *            filtering string value
	 * @return filtered value
	 */
	private String filterInput(String value) {
		// Rules run in their configured order, each on the output of the previous one. Example
		// with a hypothetical rule list a|b~X, where the separator is | and the replacer is ~: the
		// value aab loses both a characters to become b, and a is logged in filteredChars. Then b
		// becomes X, and "b", replacedSeparator, "X" is logged in replacedChars. Any exception
		// stops the remaining rules and returns the value as changed so far.
		try {
			// StringTokenizer treats separator as a set of single delimiter characters and skips
			// empty entries.
			StringTokenizer st = new StringTokenizer(filterString, separator);
			while (st.hasMoreTokens()) {
				StringTokenizer stt = new StringTokenizer(st.nextToken(),
						replacer);
				String pattern = stt.nextToken();
				Matcher matcher = Pattern.compile(pattern).matcher(value);
				// Only the first match is logged, although the replaceAll below changes every
				// occurrence.
				if (matcher.find()) {
					String matched = matcher.group();
					// A match that is empty or made only of whitespace is neither removed nor
					// logged.
					if (matched.trim().equals(""))
						continue;
					// With no replacement token, every match is deleted.
					if (stt.countTokens() < 1) {
						value = value.replaceAll(pattern, "");
						if (filteredChars.length() > 0) {
							filteredChars.append(filteredSeparator);
						}
						filteredChars.append(matched);
						continue;
					}
					String replacement = stt.nextToken();
					// The replacement is a replaceAll replacement string, so $ and backslash in it
					// keep their regex meaning.
					value = value.replaceAll(pattern, replacement);
					if (replacedChars.length() > 0) {
						replacedChars.append(filteredSeparator);
					}
					replacedChars.append(matched).append(" ")
							.append(replacedSeparator).append(" ")
							.append(replacement);
					continue;
				}
			}
		} catch (Exception e) {
			System.out
					.println("Exception at filterInput() of RequestWrapper in BavaFilter.jar: ");
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Stays empty until some filtered read has deleted text; BavaFilter checks its length after
	 * the chain returns.
	 */
	public String getFilteredChars() {
		return filteredChars.toString();
	}

	public String getReplacedChars() {
		return replacedChars.toString();
	}
}
