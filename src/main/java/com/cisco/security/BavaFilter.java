/*
 * Intercepts every request and, when the flag read once from the BavaFilter resource bundle is
 * true, wraps both the request and the response before passing them down the chain. As the target
 * reads parameter, header and cookie values, the request wrapper cleans them and records what it
 * removed or replaced. After the chain returns, those records decide whether the response
 * wrapper's content is written back unchanged or through filterOutput.
 */
package com.cisco.security;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter class to intercept the request and response.
 * This Filter can be used to filter the unwanted XSS or SQL injection
 * taunts from request before the request gets to actual target servlet
 * or content resource.
 * The filter is switched on or off through the BavaFilter.properties file.
 */
public class BavaFilter implements Filter {
	public static final String FILE_NAME = "BavaFilter";
	public static final String USE_BAVA_FILTER = "use_bava_filter";
	private static ResourceBundle bundle;
	/**
	 * Set once when the class is loaded, so a change to the properties file takes effect only
	 * after the class is loaded again.
	 */
	private static boolean bavaFilterEnabled;
	protected FilterConfig filterConfig;

	static {
		try {
			bundle = ResourceBundle.getBundle(FILE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Boolean.parseBoolean gives true only for a case-insensitive "true", so any other value,
		// including a misspelled one, leaves the filter off.
		bavaFilterEnabled = Boolean.parseBoolean(bundle
				.getString(USE_BAVA_FILTER));
	}

	/**
	 * Init method
	 * 
	 * @param filterConfig
	 *            configuration data
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	/**
	 * Destroy method
	 */
	public void destroy() {
		this.filterConfig = null;
	}

	/**
	 * This method is to catch all URL requests and response. It checks whether
	 * the filter is enabled before applying it to the request.
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 * @param request
	 *            HTTP request for catch
	 * @param response
	 *            HTTP response for catch
	 * @param chain
	 *            filter chain to pass the request on
	 * @throws IOException
	 *             if an exception has occurred
	 * @throws ServletException
	 *             if an exception has occurred
	 * @see javax.servlet.Filter
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (bavaFilterEnabled) {

			// Both wrappers are built per request, so the records of filtered and replaced text
			// never carry over from one request to the next.
			RequestWrapper newRequest = new RequestWrapper(
					(HttpServletRequest) request);
			ResponseWrapper newResponse = new ResponseWrapper((HttpServletResponse) response);
			chain.doFilter(newRequest, newResponse);
			// Output is written here only when the response content type equals exactly text/html;
			// any other type, including one with a charset parameter appended, writes nothing at
			// this point.
			if ("text/html".equals(response.getContentType())) {
				// Empty records mean nothing was removed or replaced while the target read its
				// input, so the response wrapper's content is written unchanged.
				if(newRequest.getFilteredChars().length() <= 0 && newRequest.getReplacedChars().length() <= 0){
					response.getWriter().write(newResponse.toString());
				}
				else
					response.getWriter().write(newResponse.filterOutput(newRequest,newResponse));
			}
		} else {
			// When the filter is off, the original request and response pass through untouched.
			chain.doFilter(request, response);
		}
	}

}
