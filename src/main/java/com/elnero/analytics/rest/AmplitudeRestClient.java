/*
 * Posts a batch of event JSON strings, wrapped in a Request together with the API key, to the
 * configured analytics URL. Each call creates a new HttpAgent with 15-second connect and read
 * timeouts. parseResponseBody turns a response outside 2xx into an AmplitudeRequestException. An
 * IOException anywhere in the send is logged and rethrown as a retryable
 * AmplitudeRequestException.
 */
package com.elnero.analytics.rest;

import com.fasterxml.jackson.core.JsonParseException;
import com.elnero.analytics.AmplitudeProperties;
import com.paterva.elnero.certificates.HttpAgent;
import com.paterva.elnero.util.NormalException;
import com.paterva.elnero.util.StringUtilities;
import com.paterva.elnero.util.http.NetworkUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.openide.util.Exceptions;

public class AmplitudeRestClient {
    private static final Logger LOG = Logger.getLogger(AmplitudeRestClient.class.getName());

    /**
     * Applied separately to connect and to read, so one call can block its caller for about 15
     * seconds in each phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public static void sendEvent(Collection<String> events) throws AmplitudeRequestException {
        try {
            LOG.log(Level.INFO, "Sending analytics request for {0} events ", events.size());
            Request request = Request.build(events);
            String requestJson = request.toJson();
            //the request JSON carries the API key, so only the events are logged
            LOG.log(Level.FINE, "Analytics request: {0}", events);
            // The URL is read on every call. A malformed URL raises MalformedURLException, which
            // is an IOException, so it goes through the catch below.
            URL url = new URL(AmplitudeProperties.getInstance().getUrl());
            HttpAgent agent = new HttpAgent(url);
            agent.setConnectTimeout(TIMEOUT_MILLIS);
            agent.setReadTimeout(TIMEOUT_MILLIS);
            agent.doPost("application/json", requestJson);
            // An AmplitudeRequestException thrown here is not an IOException, so it passes the
            // catch unchanged and keeps the canRetry value chosen from the status code.
            parseResponseBody(agent);
        } catch (IOException ex) {
            // A JSON parse failure whose message reports an unexpected '<' is also logged through
            // NormalException, before and in addition to the handling below.
            if (ex instanceof JsonParseException && ex.getMessage() != null && ex.getMessage().contains("Unexpected character ('<'")) {
                NormalException.logStackTrace(ex);
            }
            // validCommsIssue is set when the cause's message shows a known connection problem: a
            // refused proxy tunnel, a failed PKIX path or a handshake ended by the remote host
            // (both SSLHandshakeException), a connection reset (SSLException) or a closed stream.
            // Each check needs a non-empty message, so a cause without a message never matches.
            boolean validCommsIssue;
            Throwable cause = ex.getCause();
            String msg = cause == null ? null : cause.getMessage();
            validCommsIssue = !StringUtilities.isNullOrEmpty(msg) && msg.contains("Unable to tunnel through proxy. Proxy returns");
            validCommsIssue = validCommsIssue || (cause instanceof SSLHandshakeException && !StringUtilities.isNullOrEmpty(msg) && msg.contains("PKIX path building failed"));
            validCommsIssue = validCommsIssue || (cause instanceof SSLHandshakeException && !StringUtilities.isNullOrEmpty(msg) && msg.contains("Remote host terminated the handshake"));
            validCommsIssue = validCommsIssue || (cause instanceof SSLException && !StringUtilities.isNullOrEmpty(msg) && msg.contains("Connection reset"));
            validCommsIssue = validCommsIssue || (cause instanceof IOException && !StringUtilities.isNullOrEmpty(msg) && msg.contains("stream is closed"));
            // Known connection problems and transport failures go to
            // NormalException.logStackTrace; every other IOException goes to
            // Exceptions.printStackTrace.
            if (!validCommsIssue && !NetworkUtils.isTransportFailure(ex, false)) {
                Exceptions.printStackTrace(ex);
            } else {
                NormalException.logStackTrace(ex);
            }
            // Both branches end here with canRetry true, and the original IOException is not
            // attached as the cause.
            throw new AmplitudeRequestException("Analytics request failed.", true);
        }
    }

    private static void parseResponseBody(HttpAgent httpAgent) throws AmplitudeRequestException {
        int responseCode = httpAgent.getResponseCode();
        if (responseCode >= 200 && responseCode < 300) {
            LOG.log(Level.INFO, "Analytics event sent successfully");
            try {
                // getContentAsString is an argument, so the body is read even when FINE logging is
                // off; a failed read is only logged and does not fail the send.
                LOG.log(Level.FINE, "Analytics result: {0}", httpAgent.getContentAsString());
            } catch (IOException ex) {
                NormalException.logStackTrace(ex);
            }
        } else {
            String errorAsString = null;
            try {
                // If reading the error body throws, errorAsString stays null and the thrown
                // exception carries a null message.
                errorAsString = httpAgent.getErrorAsString();
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "exception getting error on analytics request", ex);
            }
            LOG.log(Level.WARNING, "Analytics request failed. Error code: {0}\nError body: {1}", new Object[]{responseCode, errorAsString});
            // Only 400 and 403 are marked as not retryable; any other non-2xx code, such as 429 or
            // 500, is marked retryable.
            boolean canRetry = responseCode != 400 && responseCode != 403;
            throw new AmplitudeRequestException(errorAsString, canRetry);
        }
    }    
}
