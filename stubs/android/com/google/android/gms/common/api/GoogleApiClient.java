// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: the stand-in
// services need no binding, so connect() always succeeds; onConnected runs on the caller's Looper
// thread (posted) when it has one, else inline.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() needs no binding to Google Play services and always succeeds, unlike the real client,
 * which can fail and report to its failure listeners. onConnected is posted to the caller's
 * Looper, or run inline when the caller has none.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            // The API is ignored, so every client behaves the same whatever it adds.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        /** The stand-in connection never fails, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;
    private boolean connecting;
    /** Counts connect() calls, so a connection posted before a disconnect() is not completed. */
    private int attempt;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** Does nothing while connected or connecting. */
    public void connect() {
        final int current;
        synchronized (this) {
            if (connected || connecting) return;
            connecting = true;
            current = ++attempt;
        }
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    finishConnect(current);
                }
            });
        } else {
            finishConnect(current);
        }
    }

    private void finishConnect(int current) {
        List<ConnectionCallbacks> toCall;
        synchronized (this) {
            if (!connecting || current != attempt) return;
            connecting = false;
            connected = true;
            toCall = new ArrayList<>(callbacks);
        }
        for (ConnectionCallbacks c : toCall) {
            c.onConnected(null);
        }
    }

    public synchronized void disconnect() {
        connected = false;
        connecting = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        this.callbacks.remove(callbacks);
    }

    public Context getContext() {
        return context;
    }
}
