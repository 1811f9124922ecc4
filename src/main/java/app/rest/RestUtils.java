/*
 * Builds the header lists and query strings used by the request classes. authModeHeaders and
 * defaultHeaders each create a new list with host, connection, accept, encoding, language and
 * agent headers. They also add credentials chosen by the current authentication mode: an
 * Authorization header from addAuthorizationHeader or a session header from addSessionHeader.
 * Credentials and host values are read from the shared SDK configuration at call time, so a
 * request built before a configuration change keeps the old values.
 */
package app.rest;

import android.util.Base64;

import com.ixroto.mobile.api.utilities.LogManager;

import app.config.AnonymousModeHolder;
import app.config.ClientInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import sdk.call.AuthMode;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class RestUtils {

    public static final RestUtils INSTANCE = new RestUtils();

    private RestUtils() {}

    /**
     * Adds the X-Session header, or the X-Token header when there is no session id
     * @param headers headers list
     */
    private void addSessionHeader(final HeaderList headers) {
        String token;
        String key;
        // A present correlation id wins over the HMAC token, so exactly one of x-session or
        // x-token is added.
        if (SdkConfig.getInstance().getCorrelationId() == null) {
            token = SdkConfig.getInstance().getHmacToken();
            key = "x-token";
        } else {
            token = SdkConfig.getInstance().getCorrelationId();
            key = "x-session";
        }
        // Trimming drops surrounding whitespace before the value goes into the header.
        headers.add(key, StringsKt.trim(token).toString());
    }

    /**
     * Adds the Authorization header, basic or bearer
     * @param headers headers list
     */
    private void addAuthorizationHeader(final HeaderList headers) {
        String userName = SdkConfig.getInstance().getUsername();
        String authorizationName = SdkConfig.getInstance().getRegistrar();
        String password = SdkConfig.getInstance().getPassword();
        // An empty or missing registrar falls back to the username as the credential name.
        if (authorizationName == null || authorizationName.length() == 0) {
            authorizationName = userName;
        }
        // Basic credential is "name:password".
        userName = authorizationName + ":" + password;
        Charset charset = Charsets.UTF_8;
        byte[] bytes = userName.getBytes(charset);
        // NO_WRAP, so the encoded credential has no line breaks inside the header.
        byte[] encodedAuthorizationData = Base64.encode(bytes, Base64.NO_WRAP);
        // For name ann and password pw, the credential ann:pw encodes to YW5uOnB3, giving basic
        // YW5uOnB3.
        String authorization = "basic " + new String(encodedAuthorizationData, charset);
        authorization = (StringsKt.trim(authorization)).toString();

        // A bearer token, when set, replaces the basic value entirely, so only one Authorization
        // header is ever added.
        if (SdkConfig.getInstance().getBearerToken() != null) {
            LogManager.log(LogLevel.INFO, RestUtils.class.getSimpleName(), "Connecting with token scenario.");
            String bearerToken = SdkConfig.getInstance().getBearerToken();
            authorization = "Bearer " + StringsKt.trim(bearerToken).toString();
        } else {
            LogManager.log(LogLevel.INFO, RestUtils.class.getSimpleName(), "Connecting with userName/authorizationName/password scenario.");
        }
        headers.add("Authorization", authorization);
    }

    /**
     * Gives "android-sdk/" followed by ClientInfo.version.
     */
    private String userAgent() {
        // With a version of 1.2 this yields android-sdk/1.2.
        String format = "%s/%s";
        Object[] args = new Object[]{"android-sdk", ClientInfo.version};
        return String.format(format, Arrays.copyOf(args, args.length));
    }

    /**
     * Assemble the url-encoded parameter string to the end of the url
     * @param url url-encoded url
     * @param params parameters list
     * @return constructed string
     */
    public static String buildUrl(final String url, final RequestParams params) {
        List<Header> listParams = params != null ? params.getParams() : null;
        // An empty parameter list leaves the URL unchanged, while null parameters still take the
        // path below and return the URL with a trailing ?.
        if (listParams != null && listParams.isEmpty()) {
            return url;
        }
        StringBuilder urlBuilder = new StringBuilder(url + "?");
        // parameters start after the "?"
        int queryStart = urlBuilder.length();
        if (listParams != null && !listParams.isEmpty()) {
            String encodeResult;
            for(Header parameter : listParams) {

                String parameterVal = parameter.value;
                try {
                    // Only values are encoded and names are appended as given; URLEncoder turns a
                    // space into +, so q with value a b becomes q=a+b.
                    encodeResult = URLEncoder.encode(parameterVal, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                    LogManager.log(LogLevel.WARNING, RestUtils.class.getSimpleName(), "Get parameter " +
                            parameter.name + " = " + parameterVal + " can't be encoded. UTF-8 encoding is not supported! Will add the parameter without encoding.");
                    encodeResult = parameterVal;
                }
                urlBuilder.append(((urlBuilder.length() > queryStart ? "&" : "") + parameter.name) + "=" + encodeResult);
            }
        }
        return urlBuilder.toString();
    }

    /**
     * Set a list of default headers
     * @return default headers
     */
    public static HeaderList defaultHeaders() {
        HeaderList headers = new HeaderList();
        SdkConfig config = SdkConfig.getInstance();

        // Unlike authModeHeaders, Host comes from the callback URL's authority, which is its host
        // plus any port.
        headers.add("Host", config.getCallbackUrl().getAuthority());
        headers.add("Connection", config.isAutoReconnect() ? "keep-alive" : "close");
        headers.add("Accept", "application/json");
        // Authorization is added only in NORMAL and HMAC_TOKEN_BASED_AUTH modes; every other mode
        // gets no credential header here.
        if ((AnonymousModeHolder.getInstance().getAuthMode() != AuthMode.NORMAL)
                && (AnonymousModeHolder.getInstance().getAuthMode() != AuthMode.HMAC_TOKEN_BASED_AUTH)) {
        } else {
            RestUtils.INSTANCE.addAuthorizationHeader(headers);
        }
        headers.add("Accept-Encoding", "gzip,deflate,sdch");
        headers.add("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.6,en;q=0.4,de;q=0.2");
        headers.add("X-KandyLink-Agent", RestUtils.INSTANCE.userAgent());
        return headers;
    }

    /**
     * Set a list of headers for the current authentication mode
     * @return default headers
     */
    public static HeaderList authModeHeaders() {
        String hostString = ClientInfo.getHost();
        HeaderList headersList = new HeaderList();

        headersList.add("Host", hostString);
        headersList.add("Connection", SdkConfig.getInstance().isAutoReconnect() ? "keep-alive" : "close");
        headersList.add("Accept", "application/json");

        // The three token or anonymous modes get no Authorization header, and of those only
        // HMAC_TOKEN_BASED_AUTH adds a session header; every other mode, including NORMAL, gets
        // Authorization.
        if ((AuthMode.TOKEN_BASED_ANONYMOUS == AnonymousModeHolder.getInstance().getAuthMode())
                || (AuthMode.HMAC_TOKEN_BASED_AUTH == AnonymousModeHolder.getInstance().getAuthMode())
                ||(AuthMode.REGULAR_ANONYMOUS == AnonymousModeHolder.getInstance().getAuthMode())) {
            if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.HMAC_TOKEN_BASED_AUTH) {
                INSTANCE.addSessionHeader(headersList);
            }
        } else {
            INSTANCE.addAuthorizationHeader(headersList);
        }
        headersList.add("Accept-Encoding", "gzip,deflate,sdch");
        headersList.add("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.6,en;q=0.4,de;q=0.2");
        headersList.add("X-KandyLink-Agent", INSTANCE.userAgent());

        return headersList;
    }
}
