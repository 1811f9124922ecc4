/*
 * Builds the subscription body from an expiry and a list of actions; POST and PUT send the same
 * JSON.
 */
package app.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.CallAction;

/** The subscription request: {"subscribeRequest":{"expires":N,"actions":["call"]}}. */
public class MediaConfig {
    private int expires;
    /**
     * Defaults to no actions, which serialises as an empty actions array.
     */
    private CallAction[] actions = new CallAction[0];

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public void setActions(CallAction[] actions) {
        this.actions = actions;
    }

    public JSONObject toPostJson() throws JSONException {
        JSONArray actionList = new JSONArray();
        for (CallAction action : actions) {
            // Each action is written by its toString, so the array holds each action's text form.
            actionList.put(action.toString());
        }
        return new JSONObject().put("subscribeRequest", new JSONObject().put("expires", expires).put("actions", actionList));
    }

    public JSONObject toPutJson() throws JSONException {
        return toPostJson();
    }
}
