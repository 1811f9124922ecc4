/*
 * Shared SDP helpers for the notification handlers. One fetches SDP from a relative poll path on
 * the configured callback server and reports the result through a ResultCallback. The other
 * unpacks SDP sent as Base64-encoded gzip.
 */
package app.call.handler;

import android.util.Base64;

import app.rest.ResponseHandler;
import app.rest.RestGetRequest;
import app.rest.RestManager;
import app.rest.RestRequestFactory;
import app.rest.RestResponse;
import app.rest.RestUtils;

import com.ixroto.mobile.api.utilities.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import notification.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

public final class SdpHelper {
    public static final SdpHelper INSTANCE = new SdpHelper();

    private SdpHelper() {}

    /**
     * Send a "GET" request to the poll url server to get sdp.
     */
    public static void sendPollUrlRequest(String tag, String remoteServerUrl, ResultCallback callback) {
        // Reads eventDataResponse.sdp from the reply. A null response or body yields
        // onSuccess(null), while a missing key or bad JSON yields onFail with code 4006.
        ResponseHandler responseHandler = new ResponseHandler("eventDataResponse", "PollUrlResponseHandler") {
            @Override
            public void onError(ErrorInfo errorInfo) {
                LogManager.log(LogLevel.TRACE, tag, "sendPollUrlRequestToServer failed.");
                callback.onFail(errorInfo);
            }

            @Override
            public void onResponse(RestResponse response) {
                LogManager.log(LogLevel.TRACE, tag, "sendPollUrlRequestToServer sent successfully.");

                String sdp = null;
                try {
                    JSONObject jsonObject = (response != null && response.body != null)
                            ? new JSONObject(response.body) : null;
                    JSONObject jsonData = jsonObject != null ? jsonObject.getJSONObject("eventDataResponse") : null;
                    sdp = jsonData != null ? jsonData.getString("sdp") : null;
                    callback.onSuccess(sdp);
                } catch (JSONException e) {
                    ErrorInfo errorInfo = new ErrorInfo(4006, e.getMessage());
                    callback.onFail(errorInfo);
                }
            }
        };

        String protocol = SdkConfig.getInstance().getCallbackUrl().getProtocol();
        String server = SdkConfig.getInstance().getCallbackUrl().getHost();
        String port = String.valueOf(SdkConfig.getInstance().getCallbackUrl().getPort());
        String restUrl = protocol + "://" + server + ":" + port + remoteServerUrl;

        try {
            RestGetRequest restRequest = new RestGetRequest(RestRequestFactory.obtainRequestParams(),
                    RestUtils.defaultHeaders(), restUrl);
            RestManager restManager = RestManager.Companion.getInstance();
            // With no RestManager the request is skipped, and neither onSuccess nor onFail is
            // called.
            if (restManager != null) {
                restManager.executeGet(restRequest, responseHandler);
            }
        } catch (Exception e) {
            // Any failure while building or sending the request is reported as code 4006 with the
            // exception's message.
            callback.onFail(new ErrorInfo(4006, e.getMessage()));
        }
    }

    public static String decompress(String compressedSDP) throws IOException {
        ByteArrayInputStream inputStream = null;
        GZIPInputStream gzipInputStream = null;
        try {
            // The input is Base64 text of a gzip stream. Bad Base64 or a bad gzip header surfaces
            // as an exception to the caller.
            byte[] compressed = Base64.decode(compressedSDP, Base64.DEFAULT);
            inputStream = new ByteArrayInputStream(compressed);
            gzipInputStream = new GZIPInputStream(inputStream, 32);

            StringBuilder string = new StringBuilder();
            byte[] data = new byte[32];
            int bytesRead;
            // Reads the gzip stream 32 bytes at a time until it returns -1, converting each chunk
            // to text as it goes.
            while ((bytesRead = gzipInputStream.read(data)) != -1) {
                string.append(new String(data, 0, bytesRead, StandardCharsets.UTF_8));
            }

            return string.toString();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (gzipInputStream != null) {
                gzipInputStream.close();
            }
        }
    }
}
