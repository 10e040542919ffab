/*
 * Stand-in for Google Play services, the phone's app behind the Play services client library,
 * which no machine here has. A Robolectric shadow of GoogleApi: it connects to nothing and only
 * keeps the context for the client shadows that extend it.
 */
package com.library.vyom.location.stubs;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApi.class)
public class ShadowGoogleApi {

    protected Context context;

    @Implementation
    protected void __constructor__(Context context, Api<?> api, Api.ApiOptions options,
                                   GoogleApi.Settings settings) {
        this.context = context;
    }
}
