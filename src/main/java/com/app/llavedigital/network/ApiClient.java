/*
 * Builds a new Retrofit service on every call. Its interceptor reads the token from the database
 * when each request is sent, not when the service is built, so a token saved later is still used.
 */
package com.app.llavedigital.network;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.app.llavedigital.R;
import com.app.llavedigital.db.DatabaseManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit on R.string.base_url with Gson. Each request carries the saved token as a Bearer
 * Authorization header, and callbacks run on the main thread.
 */
public final class ApiClient {

    private ApiClient() {}

    public static ApiService getApiService(Context context) {
        // Only the application context is kept by the interceptor and client, so a service held
        // longer does not hold the calling activity.
        Context appContext = context.getApplicationContext();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    DatabaseManager databaseManager = new DatabaseManager(appContext);
                    databaseManager.open();
                    // Runs on the thread that executes the call, a worker thread for enqueued
                    // calls, opening and closing its own connection each time; an empty token
                    // sends no header, as for a login before any session.
                    String token = databaseManager.getSavedToken();
                    databaseManager.close();
                    Request.Builder request = chain.request().newBuilder();
                    if (!token.isEmpty()) {
                        request.header("Authorization", "Bearer " + token);
                    }
                    return chain.proceed(request.build());
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(appContext.getString(R.string.base_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(appContext))
                .build()
                .create(ApiService.class);
    }
}
