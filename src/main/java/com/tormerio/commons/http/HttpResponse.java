/*
 * Holds a server's status code, status message and raw body, filled in by HttpRequest, and parses
 * the body as JSON on demand.
 */
package com.tormerio.commons.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a server answered: the status line and the body.
 */
public class HttpResponse {

    public interface Callback {
        /** Called on the main thread when the server answered, whatever the status. */
        void onResponse(HttpResponse response);

        /** Called on the main thread when no answer came. */
        void onError(HttpResponse response, HttpError error);
    }

    /**
     * -1 until a status arrives.
     */
    protected int responseCode = -1;
    protected String responseMessage;
    protected String body;

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public boolean isSuccess() {
        // Only 2xx counts, so 204 passes while 304 and 404 do not.
        return responseCode >= 200 && responseCode < 300;
    }

    /**
     * The body as JSON, or null when there is none or it is not a JSON object.
     */
    public JSONObject getJson() {
        if (body == null) {
            return null;
        }
        try {
            // Parses again on every call; a body that is a JSON array returns null.
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}
