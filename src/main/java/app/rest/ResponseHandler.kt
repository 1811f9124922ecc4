/*
 * Turns a RestResponse into a call to onResponse or onError. handleResponse first rejects 401 and
 * 403 by HTTP status. It then parses the body as JSON and, for every service except the public
 * one, picks the object keyed by serviceName or rebuilds one from a meta/results error shape
 * through convertError. Finally it branches on that object's statusCode field. Subclasses supply
 * the two callbacks, and any JSONException along the way becomes a 4019 error.
 */
package app.rest

import com.ixroto.mobile.api.utilities.LogManager
import sdk.call.ErrorInfo
import sdk.call.LogLevel
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

internal abstract class ResponseHandler(
    private val serviceName: String,
    private val logTag: String
) {
    /**
     * Set by the caller; it is read here only to be added to the error log lines for status 46 and
     * for the other failure codes.
     */
    var requestBody: String? = null
    abstract fun onError(info: ErrorInfo?)
    abstract fun onResponse(response: RestResponse?)
    /**
     * Exceptions raised around the request reach the same onError path as response errors, under
     * code 4003.
     */
    fun onException(exception: Exception) {
        onError(ErrorInfo(4003, "Rest response threw exception : " + exception.message))
    }

    fun handleResponse(response: RestResponse?) {
        try {
            // Status 401 or 403 gives 4001 before the body is read, so a JSON body is ignored for
            // these statuses.
            if (response != null && (response?.statusCode == 401 || response?.statusCode == 403)) {
                val error = ErrorInfo(
                    4001,
                    "Authentication Error! Code:" + response?.statusCode
                        .toString() + " Phrase: " + response?.statusMessage
                )
                LogManager.log(LogLevel.ERROR, logTag, error.getMessage())
                onError(error)
                return
            }

            // A missing response or body gives 4011 here, so a null body never reaches the JSON
            // parser.
            if (response == null || response?.body == null) {
                onError(
                    ErrorInfo(
                        4011,
                        "Response body is null"
                    )
                )
                return
            }

            val responseBody: String? = response?.body
            // Text that is not a JSON object throws JSONException here, and the outer catch turns
            // it into 4019.
            var convertedResponse = JSONObject(responseBody)

            // Except for the public service, use the object named after the service,
            // or convert the error format when it is missing
            if (serviceName != "publicRequestService") {
                // For example, with serviceName "orders", {"orders":{"statusCode":1}} is unwrapped
                // to {"statusCode":1} and counts as success.
                if (convertedResponse.has(serviceName)) {
                    convertedResponse = convertedResponse.getJSONObject(serviceName)
                } else {
                    // If "meta" or "results.error" is absent, convertError throws JSONException,
                    // which leads to 4019.
                    convertedResponse = convertError(convertedResponse)
                }
            }
            // A missing or null statusCode becomes 0, which the next branch treats as success.
            val statusCode: Int =
                if (convertedResponse != null && !convertedResponse.isNull("statusCode")) convertedResponse.getInt(
                    "statusCode"
                ) else 0

            when (statusCode) {
                0, 1, 2 -> {
                    LogManager.log(LogLevel.INFO, logTag, "Request is successfully sent")
                    // The callback receives the raw RestResponse, not the unwrapped JSON object.
                    onResponse(response)
                    return
                }
                46 -> {
                    val error: ErrorInfo =
                        ErrorInfo(statusCode, "Token is expired or invalid.")
                    LogManager.log(
                        LogLevel.ERROR,
                        logTag,
                        "Request Status Code " + statusCode.toString() + " Resp : " + response.body + ", ReqBody:" + requestBody
                    )
                    onError(error)
                    return
                }
                else -> {
                    LogManager.log(
                        LogLevel.ERROR,
                        logTag,
                        "Request Status Code " + statusCode.toString() + " Resp : " + response.body + ", ReqBody:" + requestBody
                    )

                    // A "description" in the JSON takes precedence over the HTTP status message.
                    val statusMessage =
                        if (convertedResponse != null && convertedResponse.has("description")) convertedResponse.getString(
                            "description"
                        ) else response.statusMessage
                    val err =
                        ErrorInfo(statusCode, statusMessage)
                    if (convertedResponse != null && convertedResponse.has("retryAfter")) {
                        val durationStr =
                            convertedResponse.get("retryAfter") as String
                        // Parsing uses the English locale, so "12.5" gives 12.5 and "1,000" gives
                        // 1000 whatever the device locale is.
                        val formatter: NumberFormat =
                            DecimalFormat.getInstance(Locale.ENGLISH)
                        // The duration stays 0.0 when the text cannot be parsed; the error is
                        // still reported.
                        err.duration = 0.0
                        try {
                            err.duration =
                                formatter.parse(durationStr).toDouble()
                        } catch (e: ParseException) {
                            LogManager.log(
                                LogLevel.ERROR,
                                "Session Params",
                                "retry after value of response could not be parsed : $durationStr"
                            )
                        }
                    }
                    onError(err)
                    return
                }
            }
        } catch (e: JSONException) {
            // The message uses the HTTP status and phrase because the JSON could not be read.
            val error = ErrorInfo(
                4019,
                "HTTP Error! Code:" + response?.statusCode + " Phrase: " + response?.statusMessage
            )
            LogManager.log(LogLevel.ERROR, logTag, error.getMessage())
            onError(error)
        }
    }

    @Throws(JSONException::class)
    private fun convertError(response: JSONObject): JSONObject {
        // For example, {"meta":{"status_code":46},"results":{"error":{"message":"x"}}} becomes
        // {"statusCode":46,"description":"x"}, which then takes the token-expired branch.
        val convertedError = JSONObject()
        convertedError.put(
            "statusCode",
            response.getJSONObject("meta").getInt("status_code")
        )
        convertedError.put(
            "description",
            response.getJSONObject("results").getJSONObject("error").getString("message")
        )
        return convertedError
    }

    companion object
}
