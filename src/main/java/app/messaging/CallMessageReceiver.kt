/*
 * Dispatches call-related notifications to the matching call handling by their eventType string.
 * Each notification first passes a duplicate check against a short list of recent eventIds, then
 * its id is recorded, and then one branch runs. Some branches hand off to dedicated handler
 * objects. Others look up the call by callId in the service fetched from CallServiceFactory and
 * either change its state directly or give an EndCallOperation to the call's commandQueue.
 */
package app.messaging

import app.call.AbstractCall
import app.call.AnonymousCall
import app.call.CallDispatcher
import app.call.CallManager
import app.call.CallServiceBase
import app.call.CallServiceFactory
import app.call.CallState
import app.call.handler.IncomingCallHandler
import app.call.handler.RespondCallHandler
import app.call.handler.SessionProgressHandler
import app.call.handler.StartCallUpdateHandler
import app.call.operation.EndCallOperation
import app.call.operation.IPChangeLocalOfferOperation
import call.notification.CallCancelNotification
import call.notification.CallEndNotification
import call.notification.CallInfoNotification
import call.notification.CallRingNotification
import call.notification.CallStatusNotification
import com.ixroto.mobile.api.utilities.LogManager
import notification.MessageReceiver
import notification.NotificationData
import sdk.call.ErrorInfo
import sdk.call.LogLevel

/**
 *  CallMessageReceiver is the event receiver at the application layer.
 *
 */
class CallMessageReceiver
/**
 * Constructor for CallMessageReceiver.
 *
 * @param topics
 */
(topics: ArrayList<String>) : MessageReceiver(topics.toCollection(ArrayList<String>())) {

    // Singleton that is passed only to IncomingCallHandler for "call" events.
    private var dispatcher: CallDispatcher = CallDispatcher.getInstance()

    // Ids of the last 10 processed events, newest first.
    private var processedEventIds: ArrayList<String> = ArrayList()

    // Inserts the id at index 0 so the list stays newest first, then drops index 10 so at most 10
    // ids are kept. Example: with 10 ids stored, an 11th is inserted at index 0, which shifts the
    // former tenth to index 10, where it is removed. A null notification or a missing eventId
    // leaves the list unchanged.
    private fun rememberEventId(notification: NotificationData?) {
        var eventId: String? = null
        if(notification!=null)  eventId = notification.getString("eventId")
        if(eventId!=null) processedEventIds.add(0,eventId)
        if(processedEventIds.size>10) processedEventIds.removeAt(10)
    }
    // A linear search over at most 10 ids. A missing eventId gives null, which is never stored, so
    // such notifications are never treated as duplicates.
    private fun isDuplicateEvent(notification: NotificationData?):Boolean{
        val eventId = notification?.getString("eventId")
        return processedEventIds.contains(eventId)
    }

    /**
     * Events are received inside notification objects sent from events engines. When any of these events are received this method is called.
     * This method sees event types and proceeds the request in proper code block.
     *
     * @param notification is the notification that comes from notification server/engine.
     */
    override fun onNotification(notification: NotificationData?) {
        // Fetched once and shared by all branches below; when it is null, most branches find no
        // call and do nothing.
        val callService = callManager
        // The check must come before rememberEventId; the reverse order would make every event
        // find its own id and be dropped.
        if (isDuplicateEvent(notification)) {
            LogManager.log(LogLevel.WARNING, "CallMessageReceiver", "This notification is processed before, ignoring. eventID : " + if(notification!=null) notification.getString("eventId") else null)
            return
        }
        rememberEventId(notification)
        val eventType: String? = notification?.getString("eventType")
        LogManager.log(LogLevel.INFO, "CallMessageReceiver", "Call Notification Event Type is $eventType")
        if ("call" == eventType) {
            val listener = callService?.listener
            IncomingCallHandler.handleIncomingCall(notification, callService, listener, dispatcher)
        } else if ("respondCallUpdate" == eventType) {
            RespondCallHandler.handleRespondCallUpdate(notification, callService)
        } else if ("startCallUpdate" == eventType) {
            StartCallUpdateHandler.handleStartCallUpdate(notification, callService)
        } else if ("callCancel" == eventType) {
            val callCancelNotification = CallCancelNotification(notification)
            val sessionParams = callCancelNotification.sessionParams
            val callId = sessionParams?.callId
            val call = callService?.findCall(callId)

            // Only a call that is still RINGING is disposed, with code 9904; a cancel that arrives
            // after the call was answered or ended is ignored.
            if (call != null && call.getState().state == CallState.CallStatus.RINGING) {
                call.disposeCall(CallState(CallState.CallStatus.ENDED, "Responded from another device", 9904))
            }
        } else if ("callEnd" == eventType) {
            val callEndNotification = CallEndNotification(notification)
            val callInfo = callEndNotification.sessionParams
            val callId = callInfo?.callId
            val call = callService?.findCall(callId)
            // An end for an unknown callId passes the id to CallManager.addToBlacklist and stops here.
            if (call == null) {
                LogManager.log(LogLevel.TRACE, "CallMessageReceiver", "There is no call associated with this call Id. Call will added to black list, callId: $callId")
                val manager = CallManager.getInstance()
                manager?.addToBlacklist(callId)
                return
            }

            // An empty reason text becomes "Reason not provided". A null sessionParams is not
            // equal to "", so the reason is then null.
            val reason = if (callEndNotification.sessionParams?.getReasonText() != "") callEndNotification.sessionParams?.getReasonText() else "Reason not provided"
            // An empty status code maps to 9900. Otherwise the code is parsed with toInt, so "486"
            // gives 486, a null code gives 0, and a non-numeric code throws NumberFormatException.
            val errorCode = if (callEndNotification.sessionParams?.getStatusCode() != "") callEndNotification.sessionParams?.getStatusCode()?.toInt() ?: 0 else 9900
            val state = CallState(CallState.CallStatus.ENDED, reason, errorCode)
            // Ending is handed to the call's commandQueue instead of being done here.
            call.commandQueue.addOperation(EndCallOperation(call, state, false, false))

        } else if ("ringing" == eventType) {
            val ringNotification = CallRingNotification(notification)
            val info = ringNotification.sessionParams
            val callId = info?.callId
            val call = callService?.findCall(callId)
            // Only DIALING or SESSION_PROGRESS calls move to RINGING, so a repeated or late
            // ringing event cannot overwrite a later state. The ringing timestamp is recorded
            // before the state change.
            if (call != null && (call.getState().state == CallState.CallStatus.DIALING || call.getState().state == CallState.CallStatus.SESSION_PROGRESS)) {
                call.onSessionUpdate("callMetric", "calRinging", System.currentTimeMillis())
                call.changeState(CallState.CallStatus.RINGING)
                call.localName = ringNotification.callParams?.remoteName
            }

        } else if ("sessionComplete" == eventType) {
            val sessionNotification = CallStatusNotification(notification)
            val info = sessionNotification.sessionParams
            val callId = info?.callId
            val call = callService?.findCall(callId)
            if (call != null) {
                val state = CallState(CallState.CallStatus.ENDED, "Session completed", 9905)
                // The in-flight operation is failed with null error info before the end operation
                // is queued with code 9905.
                call.commandQueue.failCurrentOperation(null)
                call.commandQueue.addOperation(EndCallOperation(call, state, false, false))
            }
        } else if ("sessionFail" == eventType) {
            val sessionNotification = CallStatusNotification(notification)
            val info = sessionNotification.sessionParams
            // An unknown call ends the branch silently. An already ENDED call is also left alone,
            // so no second end operation is queued for it.
            val call = callService?.findCall(info?.callId) ?: return
            if (call.getState().state === CallState.CallStatus.ENDED) {
                return
            }
            // Unlike sessionComplete, the in-flight operation is failed with error 4015 before the
            // end with code 9901 is queued.
            call.commandQueue.failCurrentOperation(ErrorInfo(4015, "Session failed"))
            val state = CallState(CallState.CallStatus.ENDED, "Transfer Session failed", 9901)
            call.commandQueue.addOperation(EndCallOperation(call, state, false, false))
        } else if ("sessionProgress" == eventType) {
            SessionProgressHandler.handleSessionProgress(notification, callService)
        } else if ("registerFailure" == eventType) {
            // Registration results reach a call only when the first element of calls is an
            // AnonymousCall; otherwise they are dropped.
            val call = findAnonymousCall(callService)
            call?.onRegistrationFailed()
        } else if ("registerSuccess" == eventType) {
            val call = findAnonymousCall(callService)
            call?.onRegistered()
        } else if ("unregisterFailure" == eventType) {
            LogManager.log(LogLevel.ERROR, "CallMessageReceiver", "Unregister Failed")
            callService?.endCall()
        } else if ("activeNetworkChanged" == eventType) {
            // Every call gets its own IPChangeLocalOfferOperation through its commandQueue.
            // Elements are cast to AbstractCall, as in the other loops.
            val iterator = callService?.calls?.iterator()
            while (iterator != null && iterator.hasNext()) {
                val call = iterator.next() as AbstractCall
                call.commandQueue.addOperation(IPChangeLocalOfferOperation(call))
            }
        } else if ("webSocketEventConnected" == eventType) {
            // ICE is restarted on each call directly, not through the command queue.
            val iterator = callService?.calls?.iterator()
            while (iterator != null && iterator.hasNext()) {
                (iterator.next() as AbstractCall).restartIce()
            }
        } else if ("unregisterSuccess" == eventType) {
            LogManager.log(LogLevel.INFO, "CallMessageReceiver", "Unregister Succeeded")
            callService?.terminateCall()
        } else if ("IceCandidate" == eventType) {
            LogManager.log(LogLevel.INFO, "CallMessageReceiver", "ICE Candidate received")
            val callInfoNotification = CallInfoNotification(notification)
            val callId = callInfoNotification.getSessionParams()?.callId
            val iceCandidates = callInfoNotification.getSessionParams()?.iceCandidates
            val call = callService?.findCall(callId)
            // Candidates are applied only when both the call and the candidate list exist. The
            // return skips the warning, which is logged when either of them is missing.
            if (call != null && iceCandidates != null) {
                call.addIceCandidates(iceCandidates)
                return
            }
            LogManager.log(LogLevel.WARNING, "CallMessageReceiver", "Call is not found for ice candidate update ID $callId")
        } else {
            LogManager.log(LogLevel.ERROR, "CallMessageReceiver", "Unknown event type!!")
        }
    }

    /**
     * Gets the callServiceBase.
     *
     * @return the callServiceBase.
     */
    protected val callManager: CallServiceBase?
        protected get() = CallServiceFactory.createService()

    /**
     * Finds the first call of the call service if it is an anonymous call.
     *
     * @param callService is the parent CallServiceBase of the call.
     * @return the anonymous call, or null.
     */
    protected fun findAnonymousCall(callService: CallServiceBase?): AnonymousCall? {
        // takeIf guards first() against an empty collection, on which first() would throw; a null
        // service or a null calls collection also yields null.
        val call = callService?.calls?.takeIf { it.size() > 0 }?.first()
        return if (call is AnonymousCall) call else null
    }
}
