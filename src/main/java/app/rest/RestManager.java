/*
 * Runs REST requests off the main thread and hands each result back to the request's
 * ResponseHandler. A caller gets the single shared manager and calls an execute method. That
 * method checks connectivity, attaches the handler to the request and starts a fresh RequestTask
 * on AsyncTask's thread pool. The task logs the request with secret headers masked, runs it
 * through RestClient and captures either the response or a CodedException. On completion it posts
 * delivery to the manager's dispatcher, which logs timing and calls the handler.
 */
package app.rest;

import android.os.AsyncTask;

import app.errors.CodedException;

import com.ixroto.mobile.api.utilities.LogManager;

import core.NetworkMonitor;

import sdp.Dispatcher;

import java.util.Arrays;

import org.json.JSONObject;

import sdk.call.LogLevel;

public final class RestManager {

    public static final Companion Companion = new Companion();

    /**
     * Created lazily by Companion.getInstance and then shared by every caller.
     */
    private static RestManager instance;

    private final String logTag;

    private final Dispatcher dispatcher;

    private RestManager() {
        this.logTag = RestManager.class.getSimpleName();
        this.dispatcher = new Dispatcher();
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Synchronized so that two threads asking at once cannot each create a manager; the first
         * call builds it and later calls return the same object.
         */
        public synchronized RestManager getInstance() {
            if (currentInstance() == null) {
                RestManager.setCurrentInstance(new RestManager());
            }
            return currentInstance();
        }
    }

    private static RestManager currentInstance() {
        return RestManager.instance;
    }

    private static String getLogTag(final RestManager restManager) {
        return restManager.logTag;
    }

    private static Dispatcher getDispatcher(final RestManager restManager) {
        return restManager.dispatcher;
    }

    private static void setCurrentInstance(final RestManager restManager) {
        RestManager.instance = restManager;
    }

    /**
     * Builds the header text for the request log and replaces the values of Authorization, x-token
     * and x-session, in any letter case, with ***. So Authorization=Bearer abc is logged as
     * Authorization=***.
     */
    private static String headersForLog(final Header[] headers) {
        if (headers == null) {
            return "null";
        }
        String[] entries = new String[headers.length];
        for (int i = 0; i < headers.length; i++) {
            Header header = headers[i];
            if ("Authorization".equalsIgnoreCase(header.name)
                    || "x-token".equalsIgnoreCase(header.name)
                    || "x-session".equalsIgnoreCase(header.name)) {
                entries[i] = header.name + "=***";
            } else {
                entries[i] = header.toString();
            }
        }
        return Arrays.toString(entries);
    }

    public static synchronized RestManager getInstance() {
        return Companion.getInstance();
    }

    /**
     * Carries one outcome from the background thread to delivery: a response on success, or an
     * error when the client threw a CodedException.
     */
    public final class RequestResult {
        public RestResponse response;
        public Exception error;
    }

    public final class RequestTask extends AsyncTask<RestRequest, Void, RequestResult> {

        /**
         * Set in doInBackground and read again during delivery to find the request's handler;
         * startTime is likewise read there to compute elapsed time.
         */
        public RestRequest request;
        private long startTime;

        /**
         *
         * {@inheritDoc}
         */
        @Override
        protected RequestResult doInBackground(final RestRequest... params) {
            final RequestResult requestResult = new RequestResult();
            try {
                // Only the first request passed to execute is used, and each execute method passes
                // exactly one.
                request = params[0];
                startTime = System.currentTimeMillis();
                LogManager.log(LogLevel.TRACE,
                        RestManager.getLogTag(RestManager.this),
                        "Request: Request sent: " + startTime + " " + (request != null ? request.getMethod() : null) + " " + (request != null ? request.getUrl() : null) + "\nHeaders: " + RestManager.headersForLog((request != null ? request.getHeaders() : null)) + "\nBody: "
                                + (request != null ? request.getBody() : null));

                RestClient client = new RestClient();
                requestResult.response = client.execute(request);

            } catch (CodedException e) {
                LogManager.log(LogLevel.ERROR, RestManager.getLogTag(RestManager.this), "Request: Request sent error:" + startTime + ", doInBackground(Object... params) :: Exception : " + e.getLocalizedMessage());
                // Storing the exception instead of rethrowing it lets onPostExecute route it to
                // the handler's onException.
                requestResult.error = e;
            }
            return requestResult;
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        public void onPostExecute(final RequestResult result) {
            // Delivery does not run inline here; it is posted to the manager's dispatcher, which
            // then runs deliverResult with this task and its result.
            RestManager.getDispatcher(RestManager.this).post(() -> deliverResult(RestManager.this, this, result));
        }

        private static final void deliverResult(RestManager manager, RequestTask task, RequestResult result) {
            LogManager.log(LogLevel.INFO, RestManager.getLogTag(manager), "onPostExecute(RestResponse response)");
            ResponseHandler handler = task.request != null ? task.request.getResponseHandler() : null;
            // On error the response is not logged and only onException is called; with no handler
            // the result is dropped.
            if (result.error != null) {
                if (handler != null) {
                    handler.onException(result.error);
                    return;
                }
                return;
            }
            long finishTime = System.currentTimeMillis();
            LogLevel logLevel = LogLevel.TRACE;
            String logTag = RestManager.getLogTag(manager);
            long sentTime = task.startTime;
            StringBuilder sb = new StringBuilder();
            sb.append("Response ");
            // Elapsed time is the wall-clock gap between sending and delivery, so a request sent
            // at 1000 and delivered at 1250 logs Response 250 ms.
            sb.append(finishTime - task.startTime);
            sb.append(" ms: Response received:");
            sb.append(sentTime);
            sb.append(" Code: ");
            Integer num = null;
            if (result.response != null) {
                num = Integer.valueOf(result.response.statusCode);
            }
            sb.append(num);
            sb.append(" Reason: ");
            sb.append(result.response != null ? result.response.statusMessage : null);
            sb.append(" Body: \r\n");
            sb.append(result.response != null ? result.response.body : null);
            LogManager.log(logLevel, logTag, sb.toString());
            if (handler != null) {
                // The response is passed on unchanged even when it is null, since the logging
                // above only guards its fields.
                handler.handleResponse(result.response);
            }
        }
    }

    /**
     * Execute delete request
     * @param restDeleteRequest The DELETE request
     * @param handler response handler for this request
     */
    public void executeDelete(final RestDeleteRequest restDeleteRequest,
                              final ResponseHandler handler) throws CodedException {
        // Throws before the handler is attached or any task is created, so with no network nothing
        // is scheduled and no callback fires.
        checkNetwork();
        restDeleteRequest.setResponseHandler(handler);

        // The thread pool executor lets several requests run in parallel instead of queuing behind
        // one another.
        createRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, restDeleteRequest);
    }

    /**
     * Execute get request
     * @param restGetRequest The Get request
     * @param handler A callback to execute at result delivery
     */
    public void executeGet(final RestGetRequest restGetRequest,
                         	final ResponseHandler handler) throws CodedException {
        checkNetwork();
        restGetRequest.setResponseHandler(handler);

        createRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, restGetRequest);
    }

    /**
     * Execute post request
     * @param restPostRequest the Post request
     * @param handler A callback to execute at result delivery
     */
    public void executePost(final RestPostRequest restPostRequest, final ResponseHandler handler) throws CodedException {
        checkNetwork();

        JSONObject body = restPostRequest.getBody();
        if (body != null) {
            // The handler gets the serialized JSON body before the task starts, so it is already
            // in place when the response arrives.
            handler.setRequestBody(body.toString());
        }

        restPostRequest.setResponseHandler(handler);

        createRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, restPostRequest);
    }

    /**
     * Execute put request
     * @param restPutRequest The PUT request
     * @param handler A callback to execute at result delivery
     */
    public void executePut(final RestPutRequest restPutRequest, final ResponseHandler handler) throws CodedException {
        checkNetwork();
        JSONObject body = restPutRequest.getBody();
        if (body != null) {
            handler.setRequestBody(body.toString());
        }

        restPutRequest.setResponseHandler(handler);
        createRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, restPutRequest);
    }

    /**
     * Check for network
     */
    protected void checkNetwork() throws CodedException {
        if (!NetworkMonitor.getInstance().isNetworkAvailable()) {
            throw new CodedException(4012, "network is not available");
        }
    }

    /**
     * Creates a new task that executes a request in the background.
     */
    public RequestTask createRequestTask() {
        // Each call returns a new task because an AsyncTask instance can be executed only once.
        return new RequestTask();
    }
}
