package h5adapter;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * The bridge between the game's JavaScript and the native managers. So far it holds only what the
 * account code sends: the user data and the ranking the server answered.
 */
public class JsBridge {

	private static JsBridge instance;

	public static synchronized JsBridge getInstance() {
		if (instance == null) instance = new JsBridge();
		return instance;
	}

	public void sendQueryResult(JSONObject data) {
		sendEvent("onQueryResult", "data", data.toString());
	}

	public void sendRankingResult(JSONObject data) {
		sendEvent("onRankingResult", "data", data.toString());
	}

	private void sendEvent(String event, String key, String value) {
		Cocos2dxJavascriptJavaBridge.evalString("NativeBridge.onEvent(" + JSONObject.quote(event) + ","
				+ JSONObject.quote(key) + "," + JSONObject.quote(value) + ")");
	}
}
