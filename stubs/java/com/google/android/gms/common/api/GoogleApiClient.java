// Stand-in for Google Play services' GoogleApiClient (not served here): holds the options of the
// APIs added to it. enableAutoManage ties the client to an activity, which manages one client at a
// time (a second build throws IllegalStateException) until stopAutoManage releases it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static final Set<Activity> managing = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>()));

    private final Map<Api<?>, Object> options;

    private GoogleApiClient(Map<Api<?>, Object> options) {
        this.options = options;
    }

    /** The options the client was built with for api, or null. */
    public <O> O getOptions(Api<O> api) {
        @SuppressWarnings("unchecked") O o = (O) options.get(api);
        return o;
    }

    public void stopAutoManage(Activity activity) {
        managing.remove(activity);
    }

    public static final class Builder {

        private final Map<Api<?>, Object> options = new HashMap<>();
        private Activity autoManager;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(Activity activity, OnConnectionFailedListener listener) {
            autoManager = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O apiOptions) {
            options.put(api, apiOptions);
            return this;
        }

        public GoogleApiClient build() {
            if (autoManager != null && !managing.add(autoManager)) {
                throw new IllegalStateException("Already managing a GoogleApiClient for this activity");
            }
            return new GoogleApiClient(options);
        }
    }
}
