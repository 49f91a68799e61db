/*
 * Builds signed requests for a remote forms API. Each call forms a route, sets an expiry a fixed
 * span ahead in epoch milliseconds, signs "PUBLIC_KEY:METHOD:route:expires" with HMAC-SHA1 keyed
 * by PRIVATE_KEY, and appends api_key, signature and expires as query parameters. Some methods
 * send through MxApiClient, directly or on a new thread; getUrl and getRoute only return the
 * signed address. Both static keys must be set before any call.
 */
package org.selmevia.mobile.thematrix.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.selmevia.general.thematrix.basic.MxRunnable;

public class GravityManager {

	/**
	 * A null PRIVATE_KEY makes computeSignature throw NullPointerException, which the callers'
	 * catch blocks do not handle.
	 */
	public static String PUBLIC_KEY;
	public static String PRIVATE_KEY;

	/**
	 * Takes the 20-byte HMAC-SHA1 of the default-charset bytes, Base64-encodes it into 28
	 * characters, then URL-encodes it so '+', '/' and '=' become %2B, %2F and %3D inside the query
	 * string.
	 */
	public static String computeSignature(String baseString, String keyString)
			throws GeneralSecurityException, UnsupportedEncodingException {

		byte[] keyBytes = keyString.getBytes();
		SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

		Mac mac = Mac.getInstance("HmacSHA1");

		mac.init(signingKey);

		byte[] rawHmac = mac.doFinal(baseString.getBytes());

		String result = new String(Base64.encodeBase64(rawHmac)).trim();

		return encodeString(result);

	}

	public static String encodeString(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this wrap only satisfies the checked
			// exception.
			throw new UnsupportedOperationException(e);
		}
	}

	// Fetch a form
	public static void form(int formId, final MxRunnable succ,
			final MxRunnable err) {
		String route = "forms/" + String.valueOf(formId);
		Date d = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.HOUR, 1);
		// Expiry is now plus one hour in milliseconds since the epoch; for example, now at
		// 1,000,000 ms gives "4600000".
		String expires = cal.getTimeInMillis() + "";

		// The signed route stops before the query string, which is appended only after signing.
		String stringToSign = String.format("%s:%s:%s:%s", PUBLIC_KEY, "GET",
				route, expires);
		System.out.println(stringToSign);
		String sig = "";
		try {
			sig = computeSignature(stringToSign, PRIVATE_KEY);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

		// Sets the base on the client from getInstance before issuing the GET relative to it.
		MxApiClient api = MxApiClient.getInstance();
		api.setApiBase("https://forms.example/gravityformsapi");

		route += "?api_key=" + PUBLIC_KEY + "&signature=" + sig + "&expires="
				+ expires;

		api.httpGet(route, null, succ, err, null);
	}

	public static String getUrl(String url, int formId, String str) {
		String route = "forms/" + String.valueOf(formId) + str;
		Date d = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.HOUR, 1);
		String expires = cal.getTimeInMillis() + "";

		// The url argument takes the method slot in the signed string.
		String stringToSign = String.format("%s:%s:%s:%s", PUBLIC_KEY, url,
				route, expires);
		System.out.println(stringToSign);
		String sig = "";
		try {
			sig = computeSignature(stringToSign, PRIVATE_KEY);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

		// Returns an absolute address without sending anything.
		route = "https://forms.example/gravityformsapi/" + route
				+ "?api_key=" + PUBLIC_KEY + "&signature=" + sig + "&expires="
				+ expires;
		return route;

	}

	public static String getRoute(String url, int formId, String str) {
		String route = "forms/" + String.valueOf(formId) + str;
		// Adds 60 minutes to the current instant; the calendar's time zone does not change the
		// epoch millisecond value.
		Calendar cal = Calendar.getInstance(TimeZone
				.getTimeZone("Asia/Rangoon"));
		cal.add(Calendar.MINUTE, 60);
		String expires = cal.getTimeInMillis() + "";

		String stringToSign = String.format("%s:%s:%s:%s", PUBLIC_KEY, url,
				route, expires);
		System.out.println(stringToSign);
		String sig = "";
		try {
			sig = computeSignature(stringToSign, PRIVATE_KEY);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

		// Returns only the path and query, to be joined to a host by the caller.
		route = "/gravityformsapi/" + route + "?api_key=" + PUBLIC_KEY
				+ "&signature=" + sig + "&expires=" + expires;
		return route;

	}

	public static void postEntries(int form_id, final String json,
			final MxRunnable after, final MxRunnable error) {
		// The route is signed on the calling thread; the request goes out from a new thread
		// through a fresh client whose error hook forwards to error.
		final String route = getRoute("POST", form_id, "/entries");
		new Thread(new Runnable() {
			public void run() {
				String domain = "https://forms.example";
				MxApiClient client = new MxApiClient(domain, new MxRunnable() {
					public void run(HashMap<String, Object> map) {
						error.run(map);
					}
				});
				client.httpPost(route, json, after, error, null);
			}
		}).start();

	}

	public static void syncEntries(int form_id,
			final HashMap<String, String> params, final MxRunnable after,
			final MxRunnable error) {
		// Same flow as postEntries, but a signed GET whose params are passed to httpGet.
		final String route = getRoute("GET", form_id, "/entries");
		new Thread(new Runnable() {
			public void run() {
				String domain = "https://forms.example";
				MxApiClient client = new MxApiClient(domain, new MxRunnable() {
					public void run(HashMap<String, Object> map) {
						error.run(map);
					}
				});
				client.httpGet(route, params, after, error, null);
			}
		}).start();

	}

	// Fetch the entries of a form
	public static void entries(int formId, Object lastSyncParams,
			final MxRunnable onSuccess, final MxRunnable onError) {
		String route = "forms/" + String.valueOf(formId) + "/entries";
		Date d = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.HOUR, 1);
		String expires = cal.getTimeInMillis() + "";

		String stringToSign = String.format("%s:%s:%s:%s", PUBLIC_KEY, "GET",
				route, expires);
		System.out.println(stringToSign);
		String sig = "";
		try {
			sig = computeSignature(stringToSign, PRIVATE_KEY);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

		MxApiClient api = MxApiClient.getInstance();
		api.setApiBase("https://forms.example/gravityformsapi/");

		route += "?api_key=" + PUBLIC_KEY + "&signature=" + sig + "&expires="
				+ expires;
		System.out.println(route);

		api.httpGet(route, null, onSuccess, onError, null);
	}

	// Form Submit
	public static void submitForm(int formId, String data,
			final MxRunnable onSuccess, final MxRunnable onError) {
		String route = "forms/" + String.valueOf(formId) + "/submissions";
		Date d = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Submissions expire five hours ahead instead of one.
		cal.add(Calendar.HOUR, 5);
		String expires = cal.getTimeInMillis() + "";

		String stringToSign = String.format("%s:%s:%s:%s", PUBLIC_KEY, "POST",
				route, expires);
		System.out.println(stringToSign);
		String sig = "";
		try {
			sig = computeSignature(stringToSign, PRIVATE_KEY);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

		// Obtains the client with a base and an empty runnable, then posts data to the signed
		// route.
		MxApiClient api = MxApiClient.getInstance(
				"https://forms.example/gravityformsapi",
				new Runnable() {
					@Override
					public void run() {
					}
				});
		route += "?api_key=" + PUBLIC_KEY + "&signature=" + sig + "&expires="
				+ expires;

		api.httpPost(route, data, onSuccess, onError, null);

	}

}
