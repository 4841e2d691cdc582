/*
 * Turns the proxy settings held in CMConf into JVM-wide system properties for either a SOCKS proxy
 * or an HTTP/HTTPS proxy. It also supplies credentials through a default Authenticator or through
 * a Proxy-Authorization header on a single connection. setProxy is the entry point: it always
 * wipes every proxy property through clear, and when asked it copies the config into the static
 * fields with loadCfg and writes the matching property set. All state lives in static fields
 * shared by every caller, so authenticate and the Authenticator read whatever the last loadCfg
 * stored.
 */
package com.ibm.sa.cm.util.trans;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;

public class ProxyUtil {

	/**
	 * Static copies of the CMConf proxy values; these defaults hold only until loadCfg first runs.
	 */
	private static String proxyHost = null;
	private static String proxyPort = "80";
	private static String proxyUsername = null;
	private static String proxyPassword = null;
	private static String proxyType = "NONE";
	private static String nonProxyHosts = null;

	public static void loadCfg() {
		proxyHost = CMConf.PROXYHOST;
		proxyPort = CMConf.PROXYPORT;
		proxyUsername = CMConf.PROXYUSERNAME;
		proxyPassword = CMConf.PROXYPASSWORD;
		proxyType = CMConf.PROXYTYPE;

		// A usable host and port override the configured type: USESOCKS of "true" (any case) or
		// "1" picks SOCKS, and any other value picks HTTP. Without both host and port,
		// CMConf.PROXYTYPE stays, so setProxy may write no proxy at all.
		if (proxyHost != null && proxyHost.length() > 0 && proxyPort != null
				&& proxyPort.length() > 0) {
			if ("true".equalsIgnoreCase(CMConf.USESOCKS.trim())
					|| "1".equals(CMConf.USESOCKS.trim())) {
				proxyType = "SOCKS";
			} else {
				proxyType = "HTTP";
			}
		}
		nonProxyHosts = CMConf.NONPROXYHOSTS;
	}

	/**
	 * Returns the trimmed value stored under the trimmed key. It returns null when the table, key
	 * or value is null, the key is absent, or the value is blank; for example "  8080 " yields
	 * "8080" and "   " yields null.
	 */
	private static String getVal(Hashtable p, String key) {
		String ret = null;

		if (p != null && key != null) {
			if (p.containsKey(key.trim())) {
				if (p.get(key.trim()) != null) {
					ret = (String) p.get(key.trim());
					if (ret.trim().length() > 0) {
						ret = ret.trim();
					} else {
						ret = null;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Sets every proxySet flag to "false" and removes the host, port, credential and
	 * non-proxy-host keys for the generic, SOCKS, http and https families, so no earlier proxy
	 * choice survives. The changed Properties are then written back with System.setProperties.
	 */
	public static void clear() {
		Log.debug("ProxyUtil:clear()");

		Properties sys_p = System.getProperties();

		sys_p.put("proxySet", "false");
		sys_p.put("socksProxySet", "false");

		sys_p.put("http.proxySet", "false");
		sys_p.put("https.proxySet", "false");

		sys_p.remove("socksProxyHost");
		sys_p.remove("socksProxyPort");
		sys_p.remove("java.net.socks.username");
		sys_p.remove("java.net.socks.password");
		sys_p.remove("nonProxyHosts");

		sys_p.remove("proxyHost");
		sys_p.remove("proxyPort");

		sys_p.remove("http.proxyHost");
		sys_p.remove("http.proxyPort");
		sys_p.remove("https.proxyHost");
		sys_p.remove("https.proxyPort");

		sys_p.remove("https.proxyUser");
		sys_p.remove("https.proxyPassword");
		sys_p.remove("http.proxyUser");
		sys_p.remove("http.proxyPassword");

		sys_p.remove("proxyUser");
		sys_p.remove("proxyPassword");

		sys_p.remove("http.nonProxyHosts");
		sys_p.remove("https.nonProxyHosts");

		// When EnvUtils reports a 1.1 runtime, each flag also goes through resetProxy1_1, which
		// makes HttpClient reload its properties.
		if (EnvUtils.isJavaVersion(EnvUtils.JAVA_1_1)) {
			boolean set = false;

			resetProxy1_1(sys_p, "socksProxySet", set);
			resetProxy1_1(sys_p, "http.proxySet", set);
			resetProxy1_1(sys_p, "https.proxySet", set);
		}

		System.setProperties(sys_p);
	}

	/**
	 * Synchronized so that two callers cannot interleave the clear and the rewrite of the global
	 * properties. With reset false it only clears. With reset true it reloads CMConf and applies a
	 * SOCKS or HTTP setup, with the type matched case-insensitively after trimming; any other
	 * type, such as the default "NONE", leaves the cleared state.
	 */
	public static synchronized void setProxy(boolean reset) {
		clear();

		if (reset) {
			Properties sys_p = System.getProperties();

			loadCfg();
			if (proxyType != null) {
				proxyType = proxyType.trim();
				if (proxyType.equalsIgnoreCase("SOCKS")) {
					setSocksProxy(sys_p);
					// Installed for either proxy type; the Authenticator answers only requests
					// that come from the configured host and port.
					authenticate1_2();
				} else if (proxyType.equalsIgnoreCase("HTTP")) {
					setHttpProxy(sys_p);
					authenticate1_2();
				}
			}
			System.setProperties(sys_p);
		}
	}

	/**
	 * Writes the SOCKS host, port and optional credentials into the given Properties, which
	 * setProxy saves afterwards. Credentials are set only when both username and password are
	 * non-empty; otherwise any leftover ones are removed.
	 */
	private static void setSocksProxy(Properties sys_p) {
		Log.debug("ProxyUtil:setSocksProxy()");

		boolean set = false;

		if (proxyHost != null && proxyHost.length() > 0 && proxyPort != null
				&& proxyPort.length() > 0) {
			Log.debug("ProxyUtil:setSocksProxy():" + proxyHost + proxyPort);

			sys_p.put("proxySet", "true");
			sys_p.put("socksProxySet", "true");
			sys_p.put("socksProxyHost", proxyHost);
			sys_p.put("socksProxyPort", proxyPort);
			if (proxyUsername != null && proxyUsername.length() > 0
					&& proxyPassword != null && proxyPassword.length() > 0) {
				authenticateSocks(sys_p);
			} else {
				sys_p.remove("java.net.socks.username");
				sys_p.remove("java.net.socks.password");
			}

			set = true;
		} else {
			// Host or port is missing, so this mirrors clear and the SOCKS flags read false.
			sys_p.put("proxySet", "false");
			sys_p.put("socksProxySet", "false");
			sys_p.remove("socksProxyHost");
			sys_p.remove("socksProxyPort");
			sys_p.remove("java.net.socks.username");
			sys_p.remove("java.net.socks.password");
		}

		// The exclusion list is applied whether or not a proxy host was set.
		if (nonProxyHosts != null && nonProxyHosts.length() > 0) {
			sys_p.put("nonProxyHosts", nonProxyHosts);
		} else {
			sys_p.remove("nonProxyHosts");
		}

		if (EnvUtils.isJavaVersion(EnvUtils.JAVA_1_1)) {
			resetProxy1_1(sys_p, "socksProxySet", set);
		}
	}

	/**
	 * Follows the same pattern as setSocksProxy, but gives the generic, http and https keys the
	 * same host and port, so both schemes go through one proxy.
	 */
	private static void setHttpProxy(Properties sys_p) {
		Log.debug("ProxyUtil:setHttpProxy()");

		boolean set = false;

		if (proxyHost != null && proxyHost.length() > 0 && proxyPort != null
				&& proxyPort.length() > 0) {
			sys_p.put("proxySet", "true");
			sys_p.put("http.proxySet", "true");
			sys_p.put("https.proxySet", "true");
			sys_p.put("proxyHost", proxyHost);
			sys_p.put("proxyPort", proxyPort);
			sys_p.put("http.proxyHost", proxyHost);
			sys_p.put("http.proxyPort", proxyPort);
			sys_p.put("https.proxyHost", proxyHost);
			sys_p.put("https.proxyPort", proxyPort);
			if (proxyUsername != null && proxyUsername.length() > 0
					&& proxyPassword != null && proxyPassword.length() > 0) {
				authenticateProxy(sys_p);
			} else {
				sys_p.remove("proxyUser");
				sys_p.remove("proxyPassword");
				sys_p.remove("http.proxyUser");
				sys_p.remove("http.proxyPassword");
				sys_p.remove("https.proxyUser");
				sys_p.remove("https.proxyPassword");
			}

			set = true;
		} else {
			sys_p.put("proxySet", "false");
			sys_p.put("http.proxySet", "false");
			sys_p.put("https.proxySet", "false");
			sys_p.remove("proxyHost");
			sys_p.remove("proxyPort");
			sys_p.remove("http.proxyHost");
			sys_p.remove("http.proxyPort");
			sys_p.remove("https.proxyHost");
			sys_p.remove("https.proxyPort");

			sys_p.remove("proxyUser");
			sys_p.remove("proxyPassword");
			sys_p.remove("https.proxyUser");
			sys_p.remove("https.proxyPassword");
			sys_p.remove("http.proxyUser");
			sys_p.remove("http.proxyPassword");
		}

		// The same exclusion list is stored for both http and https.
		if (nonProxyHosts != null && nonProxyHosts.length() > 0) {
			sys_p.put("http.nonProxyHosts", nonProxyHosts);
			sys_p.put("https.nonProxyHosts", nonProxyHosts);
		} else {
			sys_p.remove("http.nonProxyHosts");
			sys_p.remove("https.nonProxyHosts");
		}

		if (EnvUtils.isJavaVersion(EnvUtils.JAVA_1_1)) {
			resetProxy1_1(sys_p, "http.proxySet", set);
			resetProxy1_1(sys_p, "https.proxySet", set);
		}
	}

	private static void resetProxy1_1(Properties sys_p, String key,
			boolean value) {
		try {
			sys_p.put("proxySet", new Boolean(value).toString());
			sys_p.put(key, new Boolean(value).toString());
			Class http_client_class = Class
					.forName("sun.net.www.http.HttpClient");
			Method m = http_client_class.getMethod("resetProperties", null);
			m.invoke(null, null);
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (Exception e) {
		}
	}

	private static void authenticateSocks(Properties sys_p) {
		sys_p.put("java.net.socks.username", proxyUsername);
		sys_p.put("java.net.socks.password", proxyPassword);

		// user.name is also overwritten with the proxy username, which changes that property for
		// the whole JVM.
		sys_p.put("user.name", proxyUsername);
	}

	private static void authenticateProxy(Properties sys_p) {
		sys_p.put("http.proxyUser", proxyUsername);
		sys_p.put("http.proxyPassword", proxyPassword);
		sys_p.put("proxyUser", proxyUsername);
		sys_p.put("proxyPassword", proxyPassword);
		sys_p.put("https.proxyUser", proxyUsername);
		sys_p.put("https.proxyPassword", proxyPassword);
	}

	/**
	 * On runtimes other than 1.1, replaces the JVM-wide default Authenticator. Any Throwable, such
	 * as a SecurityException from setDefault, is ignored.
	 */
	public static void authenticate1_2() {
		if (!EnvUtils.isJavaVersion(EnvUtils.JAVA_1_1)) {
			try {
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						// Declines with null unless the request comes from the configured proxy:
						// the host is compared case-insensitively after trimming and the port is
						// compared as text, so proxyPort " 8080" matches requesting port 8080. The
						// fields are read at request time, so a later loadCfg changes the answer.
						if (proxyHost == null || !proxyHost.trim().equalsIgnoreCase(getRequestingHost())
								|| !proxyPort.trim().equals(String.valueOf(getRequestingPort())))
							return null;
						String name = (proxyUsername == null) ? ""
								: proxyUsername;
						String password = (proxyPassword == null) ? ""
								: proxyPassword;
						return new PasswordAuthentication(name, password
								.toCharArray());
					}
				});
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Adds a Basic Proxy-Authorization header built from "user:password", both trimmed and passed
	 * through Encoder.encode, and only when both are non-empty. It must run before the connection
	 * connects; any exception is logged rather than thrown.
	 */
	public static void authenticate(URLConnection con) {
		try {
			if (proxyUsername != null && proxyUsername.length() > 0
					&& proxyPassword != null && proxyPassword.length() > 0) {
				String password = proxyUsername.trim() + ":"
						+ proxyPassword.trim();
				password = Encoder.encode(password);
				con
						.setRequestProperty("Proxy-Authorization", "Basic "
								+ password);
			}
		} catch (Exception e) {
			Log.error("ProxyUtils:authenticate", e);
		}
	}

}
