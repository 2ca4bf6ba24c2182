/*
 * Calls a named JavaScript function, with no arguments, in the applet's page window through
 * JSObject and returns its result.
 */
import java.applet.Applet;

import netscape.javascript.JSObject;

final class JsBridge {

	static final Object callJavascript(String function, Applet applet, byte dummy)
			throws Throwable {
		try {
			if (dummy > -91) {
				return null;
			}
			return JSObject.getWindow(applet).call(function, null);
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		}
	}
}
