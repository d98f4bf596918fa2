/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt here). Opening a session
 * succeeds on this machine with an access token made locally; every state change reaches the
 * session's callback. Only the members that the app calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {
    /** The bundle key under which a session's access token is restored. */
    public static final String TOKEN_KEY = "com.facebook.Session.token";

    private static Session activeSession;
    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private StatusCallback callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /** Gives null when the bundle holds no session's token. */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        String token = bundle.getString(TOKEN_KEY);
        if (token == null) {
            return null;
        }
        Session session = new Session(null);
        session.accessToken = token;
        session.state = SessionState.CREATED_TOKEN_LOADED;
        session.callback = callback;
        return session;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Makes a new active session for the same application and opens it. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activeSession == null ? null : activeSession.applicationId);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest request) {
        if (request.callback != null) {
            callback = request.callback;
        }
        if (accessToken == null) {
            accessToken = "local-" + applicationId + "-" + UUID.randomUUID();
        }
        changeState(SessionState.OPENED);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        changeState(SessionState.CLOSED);
    }

    private void changeState(SessionState newState) {
        state = newState;
        if (callback != null) {
            callback.call(this, state, null);
        }
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
