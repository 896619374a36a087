package h5adapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The bridge between the game's JavaScript and the native managers. So far it holds only what the
 * account code sends: the user data and the ranking the server answered.
 */
public class JsBridge {

	private static JsBridge instance;

	/** The calls sent to the game's JavaScript, oldest first. */
	final List<String> sent = new ArrayList<>();

	public static synchronized JsBridge getInstance() {
		if (instance == null) instance = new JsBridge();
		return instance;
	}

	public void sendQueryResult(JSONObject data) {
		send("onQueryResult", data);
	}

	public void sendRankingResult(JSONObject data) {
		send("onRankingResult", data);
	}

	private synchronized void send(String function, JSONObject data) {
		sent.add(function + "(" + data + ")");
	}
}
