/*
 * A single shared bridge that holds the game's activity and two flags the game sets, and turns
 * native events into a JavaScript call of NativeBridge.onEvent with three quoted strings. init
 * must run with the activity before events can be delivered; events sent earlier are dropped, not
 * queued. Managers also use it to prune expired ads from their lists.
 */
package h5adapter;

import android.app.Activity;

import java.util.Iterator;
import java.util.List;

import net.vallara.ads.base.Ad;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * The bridge between the game's JavaScript and the native managers. Events reach the game's
 * JavaScript through the engine's bridge, on the engine's thread, once the game's activity runs.
 */
public class JsBridge {

	private static JsBridge instance;

	/** Set by the game: it is the new version, which takes the New* ad placements. */
	public boolean newVersion;
	/** Set by the game: its sound is on, so ads play theirs. */
	public boolean soundEnabled = true;

	private AppActivity activity;

	/**
	 * Synchronized so two threads cannot create two instances.
	 */
	public static synchronized JsBridge getInstance() {
		if (instance == null) instance = new JsBridge();
		return instance;
	}

	/**
	 * Also initializes the login manager with the same activity.
	 */
	public void init(AppActivity activity) {
		this.activity = activity;
		FacebookLoginManager.getInstance().init(activity);
	}

	public Activity getActivity() {
		return activity;
	}

	public boolean isNewVersion() {
		return newVersion;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	/**
	 * Drops and releases the expired ads of a manager's live list, so that only ads that can still
	 * show count as ready.
	 */
	public void updateAdList(List<? extends Ad> ads) {
		// Removal goes through the iterator, so the list must support Iterator.remove; each
		// expired ad is released before it leaves the list.
		for (Iterator<? extends Ad> it = ads.iterator(); it.hasNext(); ) {
			Ad ad = it.next();
			if (ad.isExpired()) {
				ad.release();
				it.remove();
			}
		}
	}

	public void onBannerShown() {
		// Empty key and value: these events carry no data.
		sendEvent("onBannerShown", "", "");
	}

	public void onFacebookLogin() {
		sendEvent("onFacebookLogin", "", "");
	}

	public void sendQueryResult(JSONObject data) {
		sendEvent("onQueryResult", "data", data.toString());
	}

	public void sendRankingResult(JSONObject data) {
		sendEvent("onRankingResult", "data", data.toString());
	}

	public void sendEvent(String event, String key, String value) {
		// JSONObject.quote escapes quotes and backslashes, so any text becomes a valid string
		// literal; the value a"b becomes "a\"b".
		final String script = "NativeBridge.onEvent(" + JSONObject.quote(event) + "," + JSONObject.quote(key) + ","
				+ JSONObject.quote(value) + ")";
		if (activity != null) {
			// evalString is called on the GL thread through the activity; without an activity the
			// event is dropped.
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxJavascriptJavaBridge.evalString(script);
				}
			});
		}
	}
}
