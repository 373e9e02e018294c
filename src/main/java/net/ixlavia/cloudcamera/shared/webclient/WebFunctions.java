/*
 * Performs HTTPS requests using ConnectManager's socket factory and reads each response body into
 * bytes by its Content-Length. The body is then decoded as UTF-8 text, and from there as a long
 * or, through Gson, as a WebResponse. GET puts the parameters in the query string, while POST
 * writes the same URL-encoded form as the body. Failures while requesting, reading and decoding
 * are caught and turned into null, or into errorVal for GetUrlLong.
 */
package net.ixlavia.cloudcamera.shared.webclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.xmlClient.ConnectManager;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class WebFunctions {

	/**
	 * Used for both the connect and the read timeout: 20000 ms, or 20 s, each.
	 */
	final static int timeoutMilli = 20000;
	/**
	 * One shared Gson instance decodes every WebResponse in GetUrlWebResponse.
	 */
	private static Gson gson = new GsonBuilder().create();

	public static URL BuildUrl(String urlString,
			final LinkedList<BasicNameValuePair> params) {
		if (!urlString.endsWith("?")) {
			urlString = urlString + "?";
		}
		String paramString = URLEncodedUtils.format(params, "utf-8");
		urlString = urlString + paramString;

		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
		}
		return url;
	}

	public static URL BuildUrl(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
		}
		return url;
	}

	/**
	 * Gives the same encoding as the query string in BuildUrl; postUrlDataSecure sends it as the
	 * request body.
	 */
	public static String BuildParamString(LinkedList<BasicNameValuePair> params) {
		return URLEncodedUtils.format(params, "utf-8");
	}

	/**
	 * GET request: parameters travel in the query string, the connection bypasses any proxy, and
	 * TLS uses ConnectManager's socket factory directly.
	 */
	public static byte[] getUrlDataSecure(String urlString,
			final LinkedList<BasicNameValuePair> params) {
		URL url = BuildUrl(urlString, params);
		InputStream in = null;
		try {
			String charset = "UTF-8"; // Or in Java 7 and later, use the
										// constant:
										// java.nio.charset.StandardCharsets.UTF_8.name()

			System.setProperty("http.keepAlive", "false");
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection(Proxy.NO_PROXY);
			conn.setSSLSocketFactory(ConnectManager.GetSocketFactory());
			conn.setRequestProperty("Accept-Charset", charset);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=" + charset);
			conn.setConnectTimeout(timeoutMilli);
			conn.setReadTimeout(timeoutMilli);

			// getInputStream throws when the server answers with an HTTP error status. A
			// FileNotFoundException is logged as an error and other failures only as info; both
			// return null.
			try {
				in = conn.getInputStream();
			} catch (FileNotFoundException e) {
				CamLogger.Error("Failed to get input from get data");
				return null;
			} catch (Exception e) {
				CamLogger.Info("Failed to open input from get data");
				return null;
			}

			try {
				// The buffer is sized from Content-Length and filled by repeated reads, since one
				// read may return fewer bytes. If the stream ends early, the bytes read so far are
				// returned, e.g. 60 of a declared 100 gives a 60-byte copy; if none were read, the
				// result is null. A length of 0 returns an empty array.
				int len = conn.getContentLength();
				byte[] data = new byte[len];
				int bytesRead = 0;
				while (bytesRead < len) {
					int count = in.read(data, bytesRead, len - bytesRead);
					if (count == -1) {
						if (bytesRead != len) {
							if (bytesRead <= 0) {
								return null;
							}
							return Arrays.copyOfRange(data, 0, bytesRead);
						}
						break;
					}
					bytesRead += count;
				}
				return data;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						CamLogger.Error("Failed to close input");
						// A return inside finally replaces the try block's return, so a failed
						// close discards the data already read and gives null.
						return null;
					}
				}
			}

		} catch (SocketTimeoutException e) {
			CamLogger.Info("Grab cam data timed out");
		} catch (MalformedURLException e) {
			CamLogger.Error(e, true);
		} catch (IOException e) {
			CamLogger.Error(e, true);
		} catch (Exception e) {
			CamLogger.Info("Failed to get cam data");
			CamLogger.Error(e, true);
		}
		return null;

	}

	/**
	 * POST request: parameters form the body instead of the query, the connection uses default
	 * proxy selection, and TLS goes through a MySSLSocketFactory built on ConnectManager's
	 * factory.
	 */
	public static byte[] postUrlDataSecure(String urlString,
			LinkedList<BasicNameValuePair> params) {
		URL url = BuildUrl(urlString);
		String query = BuildParamString(params);
		try {
			HttpsURLConnection conn;
			conn = (HttpsURLConnection) url.openConnection();
			System.setProperty("http.keepAlive", "false");
			String charset = "UTF-8"; // Or in Java 7 and later, use the
										// constant:
										// java.nio.charset.StandardCharsets.UTF_8.name()

			MySSLSocketFactory factory = new MySSLSocketFactory(
					ConnectManager.GetSocketFactory());
			conn.setSSLSocketFactory(factory);
			conn.setRequestProperty("Accept-Charset", charset);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=" + charset);
			conn.setConnectTimeout(timeoutMilli);
			conn.setReadTimeout(timeoutMilli);

			// With doOutput set, HttpURLConnection sends the request as POST once the output
			// stream is used.
			conn.setDoOutput(true);
			conn.setDoInput(true);

			OutputStream output = null;
			try {
				// The body is fully written and the stream closed before getInputStream reads the
				// reply.
				output = conn.getOutputStream();
				output.write(query.getBytes(charset));

			} catch (IOException ioe) {
				CamLogger.Error("Failed to write to output stream");
				CamLogger.Error(ioe, true);
				return null;
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException ioe) {
						CamLogger.Error("Failed to close output");
						CamLogger.Error(ioe, true);
					}

				}
			}

			InputStream in = null;
			try {
				in = conn.getInputStream();
			} catch (FileNotFoundException e) {
				CamLogger.Error("Failed to get input from post data");
				return null;
			} catch (Exception e) {
				CamLogger.Info("Failed to open input from post data");
				return null;
			}

			try {
				// Same Content-Length read loop and early-end handling as in getUrlDataSecure.
				int len = conn.getContentLength();
				byte[] data = new byte[len];
				int bytesRead = 0;
				while (bytesRead < len) {
					int count = in.read(data, bytesRead, len - bytesRead);
					if (count == -1) {
						if (bytesRead != len) {
							if (bytesRead <= 0) {
								return null;
							}
							return Arrays.copyOfRange(data, 0, bytesRead);
						}
						break;
					}
					bytesRead += count;
				}
				return data;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						CamLogger.Error("Failed to close input");
						return null;
					}
				}
			}

		} catch (SocketTimeoutException e) {
			CamLogger.Info("Grab cam data timed out");
		} catch (MalformedURLException mue) {
			CamLogger.Error(mue, true);
		} catch (IOException ioe) {
			CamLogger.Error(ioe, true);
		} catch (Exception e) {
			CamLogger.Info("Failed to get cam data");
			CamLogger.Error(e, true);
		}
		return null;

	}

	/**
	 * Decodes the response bytes as UTF-8. Null bytes make the String constructor throw, which the
	 * catch turns into null, and an empty body also gives null.
	 */
	public static String GetUrlString(final String urlString,
			final LinkedList<BasicNameValuePair> params, final boolean usePost) {
		String s = null;
		try {
			if (usePost == false) {
				s = new String(getUrlDataSecure(urlString, params), "UTF-8");
				if (s == null || s.length() == 0) {
					return null;
				}
				return s;
			} else {
				s = new String(postUrlDataSecure(urlString, params), "UTF-8");
				if (s == null || s.length() == 0) {
					return null;
				}
				return s;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static long GetUrlLong(final String urlString,
			final long errorVal, final LinkedList<BasicNameValuePair> params, final boolean usePost) {
		try {
			// A body of "42" gives 42, while "ok", "42 " or no body at all gives errorVal.
			String s = GetUrlString(urlString, params, usePost);
			if (s == null) {
				return errorVal;
			}
			return Long.parseLong(s);
		} catch (Exception e) {
		}
		return errorVal;
	}

	public static WebResponse GetUrlWebResponse(final String urlString,
			final LinkedList<BasicNameValuePair> params, final boolean usePost) {
		try {
			String s = GetUrlString(urlString, params, usePost);
			if (s == null) {
				return null;
			}
			// Gson fills fields by name; malformed JSON throws here and is logged, giving null.
			return gson.fromJson(s, WebResponse.class);

		} catch (Exception e) {
			CamLogger.Error(e, true);
		}
		return null;
	}
}
