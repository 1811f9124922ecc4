/*
 * Performs a blocking HTTPS exchange for one RestRequest. execute builds the URL, opens the
 * connection with a wrapped socket factory and applies the method, a JSON content type, the
 * timeouts and the request headers. For POST and PUT it writes the body through writeBody. It then
 * reads the success stream or, after an IOException, the error stream through readStream. The
 * returned RestResponse carries the status code, the text body, a status message taken from the
 * first header map entry and the remaining headers as a HeaderList.
 */
package app.rest

import android.content.ContentValues.TAG
import com.ixroto.mobile.api.utilities.LogManager
import tls.TlsSocketFactory
import app.errors.CodedException
import sdk.call.LogLevel
import sdk.call.SdkConfig
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Sends one RestRequest over HTTPS and returns a RestResponse. Failures surface as CodedException:
 * 4007 for a bad URL or a failed exchange, 4009 for connection setup, 4012 for a response without
 * a stream.
 */
internal class RestClient {
    /**
     * Reads the whole stream as text with InputStreamReader's default charset. The stream is
     * closed in every case, and a failure to close is logged but not thrown.
     */
    private fun readStream(stream: InputStream): String {
        val response = StringBuilder()
        try {
            val br = BufferedReader(InputStreamReader(stream))
            // Lines are joined with "\n", so any text that was read ends with a newline. A read
            // error is logged and rethrown, so a body cut short is never returned.
            var line: String?
            while (br.readLine().also { line = it } != null) {
                response.append(line)
                response.append("\n")
            }
        } catch (e: java.lang.Exception) {
            LogManager.log(
                LogLevel.ERROR,
                TAG,
                "convertStreamToString(InputStream inputStream) :: IOException : " + e.getLocalizedMessage()
            )
            throw e
        } finally {
            try {
                stream.close()
            } catch (e: java.lang.Exception) {
                LogManager.log(
                    LogLevel.ERROR,
                    TAG,
                    "convertStreamToString(InputStream inputStream) :: " + e.javaClass + " : " + e.localizedMessage
                )
            }
        }
        return response.toString()
    }

    /**
     * Encodes the body as UTF-8 and writes it in one call. The stream is closed in finally even
     * when the write fails, and the IOException propagates to execute, which maps it to 4007. With
     * a null connection nothing is written.
     */
    @Throws(IOException::class)
    private fun writeBody(connection: HttpURLConnection?, body: String) {
        var outputStream: OutputStream? = null
        try {
            if (connection != null) {
                outputStream = connection.getOutputStream()
            }
            if (outputStream != null) {
                val out = body.toByteArray(Charsets.UTF_8)
                outputStream.write(out)
            }
            if (outputStream != null) {
                outputStream.flush()
            }
        } finally {
            if (outputStream != null) {
                outputStream.close()
            }
        }
    }

    @Throws(CodedException::class)
    fun execute(request: RestRequest?): RestResponse {
        val response = RestResponse()
        val url: URL?
        url = try {
            // Only MalformedURLException is mapped to 4007 here; no network contact has happened
            // yet.
            URL(request?.url)
        } catch (e: MalformedURLException) {
            throw CodedException(4007, e.message)
        }
        var connection: HttpsURLConnection? = null
        try {
            val sdkConfig = SdkConfig.getInstance()
            val mediaConfig = sdkConfig.getMediaConfig()
            // The cast needs an https URL, because an http URL yields a plain HttpURLConnection.
            // The resulting ClassCastException is caught below as 4009.
            connection = url.openConnection() as HttpsURLConnection
            // The connection's own default SSL factory is wrapped, so TlsSocketFactory delegates
            // to it.
            connection!!.setSSLSocketFactory(TlsSocketFactory(connection.getSSLSocketFactory()))
        } catch (exception: java.lang.Exception) {
            throw CodedException(4009, exception.localizedMessage)
        }
        try {
            // A failure to read the media configuration is reported with code 4009
            val sdkConfig = SdkConfig.getInstance()
            val mediaConfig = sdkConfig.getMediaConfig()
        } catch (exception: java.lang.Exception) {
            connection!!.disconnect()
            throw CodedException(4009, exception.localizedMessage)
        }
        return try {
            var body: String? = null
            val requestMethod = request?.method
            val headers = request?.headers
            // Only POST and PUT send a body; for other methods request.body is ignored. The body
            // is sent as its toString() text.
            if (requestMethod == "POST" || requestMethod == "PUT") {
                connection!!.setDoOutput(true)
                body = request?.body?.toString()
            }
            // This is set before the custom headers, so a Content-Type entry in request.headers
            // replaces it.
            connection!!.setRequestProperty("Content-Type", "application/json")
            connection.setRequestMethod(requestMethod)
            // Timeouts are in milliseconds: 30 s to read and 20 s to connect.
            connection.setReadTimeout(30000)
            connection.setConnectTimeout(20000)
            if (headers != null) {
                for (info in headers) {
                    connection.setRequestProperty(info.name, info.value)
                }
            }
            if (body != null) {
                writeBody(connection, body)
            }
            var inputStream: InputStream? = null
            try {
                // HttpURLConnection throws IOException from getInputStream for HTTP 400 and above.
                // The error stream then supplies the body, so such responses return normally with
                // their status code for ResponseHandler to judge.
                inputStream = connection.getInputStream()
            } catch (exception: IOException) {
                inputStream = connection.getErrorStream()
            }
            // The error stream is null when the server sent no error body, which ends in 4012
            // after the trace dump.
            if (inputStream == null) {
                LogManager.log(
                    LogLevel.WARNING,
                    TAG,
                    "input stream can not be accessed. Error code : " + connection.getResponseCode()
                )
                LogManager.log(LogLevel.TRACE, TAG, "Error Debug : ")
                LogManager.log(LogLevel.TRACE, TAG, "  -> Headers")
                if (headers != null) {
                    for (info in headers) {
                        LogManager.log(LogLevel.TRACE, TAG, "      " + info.name + " = " + info.value)
                    }
                }
                LogManager.log(LogLevel.TRACE, TAG, "  -> Body")
                LogManager.log(LogLevel.TRACE, TAG, "      $body")
                LogManager.log(
                    LogLevel.TRACE,
                    TAG,
                    "  -> Error Code : " + connection.getResponseCode()
                )
                val exception: CodedException =
                    CodedException(4012, "Input stream is NULL.")
                connection.disconnect()
                throw exception
            }
            val responseStr = readStream(inputStream)
            connection.disconnect()
            // The status code comes from the connection after the body has been read into
            // responseStr.
            response.statusCode = connection.getResponseCode()
            response.body = responseStr
            val headerList = HeaderList()
            val headerMap: Map<String, List<String>> = connection.getHeaderFields()
            val headersIterator: Iterator<String> = headerMap.keys.iterator()
            // The first entry of the header map is used only as the status message and is not
            // added to headerList.
            if (headersIterator.hasNext()) {
                val statusMessageList = headerMap[headersIterator.next()]
                val statusMessage =
                    if (statusMessageList != null) statusMessageList[0] else null
                if (statusMessage != null) {
                    response.statusMessage = statusMessage
                }
            }
            // For each later header, only the first value is kept, and entries without a value are
            // skipped.
            while (headersIterator.hasNext()) {
                val key = headersIterator.next()
                val valueList = headerMap[key]
                val value = if (valueList != null) valueList[0] else null
                if (value != null) {
                    headerList.add(key, value)
                }
            }
            response.headers = headerList
            response
        } catch (exception: java.lang.Exception) {
            // Any failure during the exchange disconnects; the 4012 above keeps its code, any other
            // failure is rethrown with code 4007.
            connection!!.disconnect()
            exception.printStackTrace()
            throw exception as? CodedException ?: CodedException(4007, exception.localizedMessage)
        }
    }
}
