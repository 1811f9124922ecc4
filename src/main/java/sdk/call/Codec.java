/*
 * Holds a codec name, payload type string and parameter map, built only through the factory
 * methods, which reject payload types that are not integers from 96 to 127.
 */
package sdk.call;

import app.errors.CodedException;

import com.ixroto.mobile.api.utilities.LogManager;

import java.util.Collections;
import java.util.Map;

public class Codec {

    private String name;
    private String payloadType;
    private Map<String, String> parameters;

    private Codec(String name, String payloadType, Map<String, String> parameters) {
        this.name = name;
        this.payloadType = payloadType;
        this.parameters = parameters;
    }

    public static Codec create(String name, String payloadType) throws CodedException {
        // Collections.emptyMap is unmodifiable, so the parameters of a codec made here cannot be
        // added to.
        return createWithParameters(name, payloadType, Collections.<String, String>emptyMap());
    }


    public static Codec createWithParameters(String name, String payloadType, Map<String, String> parameters) throws CodedException {
        try {
            // The number is only checked, and the string as given is stored, so "096" passes and
            // is kept as "096".
            int i = Integer.parseInt(payloadType);
            if (i > 127 || i < 96) {
                LogManager.log(LogLevel.ERROR, "CodecToReplace", "Payload Number is out of range (96-127): " + payloadType);
                throw new CodedException(4006, "Payload Number is out of range (96-127): " + payloadType);
            }
        } catch (NumberFormatException nfe) {
            // Null or non-numeric input such as "abc" ends here, with the same code 4006 as an
            // out-of-range value.
            throw new CodedException(4006, "Payload Number is invalid: " + payloadType);
        }


        return new Codec(name, payloadType, parameters);
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getPayloadType() {
        return payloadType;
    }
}
