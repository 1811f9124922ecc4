/*
 * Holds a SIP account's server, realm, early-media and ICE settings, read from a React Native
 * ReadableMap when the object is built. The field defaults are replaced by whatever the map holds.
 */
package com.pelvalix.voiceclient.kandy;

import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

public class SipAccountConfig {

    String domain = "";

    String restServer = "";

    String wsServer = "";

    String pushServer = "";

    String[] iceUrls = new String[]{};

    String realm = "";

    Boolean earlyMedia = true;

    public SipAccountConfig(ReadableMap config) {
        domain = config.getString("domain");


        restServer = config.getString("restServer");

        wsServer = config.getString("wsServer");

        pushServer = config.getString("pushServer");

        realm = config.getString("realm");

        // The map key is spelled "earlymedia" in lower case. The primitive boolean is boxed into
        // the Boolean field.
        earlyMedia = config.getBoolean("earlymedia") ? true : false;

        List<String> items = new ArrayList<>();

        // Copies each entry of the iceUrls array in order, so a two-entry array gives a
        // two-element String[].
        for (int i = 0; i < config.getArray("iceUrls").size(); i++) {
            items.add(config.getArray("iceUrls").getString(i));
        }

        iceUrls = items.toArray(new String[items.size()]);

    }
}
