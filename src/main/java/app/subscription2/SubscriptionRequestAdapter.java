/*
 * Base for the subscription adapters. Subclasses choose the URL for their mode and call the three
 * helpers here, each of which builds a REST POST, DELETE or PUT and passes it, together with the
 * response handler, to the shared RestManager instance. POST and PUT bodies come from the media
 * config's JSON.
 */
package app.subscription2;

import app.config.MediaConfig;

import org.json.JSONObject;

import sdk.call.ErrorInfo;

import app.rest.RestDeleteRequest;
import app.rest.RestPostRequest;
import app.rest.RestPutRequest;
import app.rest.ResponseHandler;
import app.rest.RestManager;

public abstract class SubscriptionRequestAdapter
{

	public abstract void subscribe(MediaConfig mediaConfig, ResponseHandler responseHandler);
	public abstract void unsubscribe(ResponseHandler responseHandler);
	public abstract void resubscribe(MediaConfig mediaConfig, ResponseHandler responseHandler);

	protected void sendPostRequest(String url, MediaConfig mediaConfig, ResponseHandler responseHandler) {
		RestPostRequest request;
		try
		{
			JSONObject jsonPostData = mediaConfig.toPostJson();
			request = new RestPostRequest(jsonPostData, url);
			RestManager.getInstance().executePost(request, responseHandler);
		} catch (Exception exception)
		{
			// Any exception while building the JSON body, creating the request or handing it off
			// is reported to the handler as error 4006 with the exception's message, rather than
			// being thrown to the caller.
			responseHandler.onError(new ErrorInfo(4006, exception.getMessage()));
		}
	}
	protected void sendDeleteRequest(String url, ResponseHandler responseHandler) {
		// The DELETE request is built outside the try, so an exception from its constructor is not
		// turned into a handler error.
		RestDeleteRequest request = new RestDeleteRequest(url);
		try
		{
			RestManager.getInstance().executeDelete(request, responseHandler);
		} catch (Exception exception)
		{
			responseHandler.onError(new ErrorInfo(4006, exception.getMessage()));
		}

	}
	protected void sendPutRequest(String url, MediaConfig mediaConfig, ResponseHandler responseHandler) {
		RestPutRequest request;
		try
		{
			JSONObject jsonPutData = mediaConfig.toPutJson();
			request = new RestPutRequest(jsonPutData, url);
			RestManager.getInstance().executePut(request, responseHandler);
		} catch (Exception exception)
		{
			responseHandler.onError(new ErrorInfo(4006, exception.getMessage()));
		}
	}
}
