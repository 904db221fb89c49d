/*
 * Builds a Volley cache entry from a response using only the Date, Expires, Last-Modified and ETag
 * headers. Cache-Control is never read, so its directives have no effect on caching.
 */
package nl.renmelix.utils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

public class CacheUtils {
	public static Cache.Entry overrideNoCacheEntry(NetworkResponse response) {

		long now = System.currentTimeMillis();

		Map<String, String> allHeaders = response.headers;
		long serverDate = 0;
		long lastModified = 0;
		long serverExpires = 0;
		long softExpire = 0;

		String headerValue;
		headerValue = allHeaders.get("Date");
		if (headerValue != null) {
			serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
		}

		headerValue = allHeaders.get("Expires");
		if (headerValue != null) {
			serverExpires = HttpHeaderParser.parseDateAsEpoch(headerValue);
		}

		headerValue = allHeaders.get("Last-Modified");
		if (headerValue != null) {
			lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
		}

		// headerValue now holds the ETag and is stored below, so it must not be reassigned before
		// the entry is built.
		headerValue = allHeaders.get("ETag");

		// The server's own lifetime is added to the local clock, so device clock skew does not
		// matter: Date 10:00 and Expires 10:05 give now + 5 minutes. If either header is missing
		// or Expires comes before Date, softExpire stays 0.
		if (serverDate > 0 && serverExpires >= serverDate) {
			softExpire = now + (serverExpires - serverDate);
		}

		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		entry.etag = headerValue;
		entry.softTtl = softExpire;
		// Hard and soft expiry are the same, so there is no period where stale data is served
		// while a refresh runs.
		entry.ttl = softExpire;
		entry.serverDate = serverDate;
		entry.lastModified = lastModified;
		entry.responseHeaders = allHeaders;
		entry.allResponseHeaders = response.allHeaders;

		return entry;
	}
}
