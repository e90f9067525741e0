/*
 * Wraps the code-generation call in a two-method callback, so callers see only a CodigoResponse or
 * an error string.
 */
package com.app.llavedigital.repository;

import android.content.Context;

import com.app.llavedigital.models.CodigoRequest;
import com.app.llavedigital.models.CodigoResponse;
import com.app.llavedigital.network.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The server calls of the home screen, answered on the main thread. */
public class ApiRepository {

    private final Context context;

    public interface CodigoCallback {
        void onSuccess(CodigoResponse response);
        void onError(String error);
    }

    public ApiRepository(Context context) {
        this.context = context;
    }

    public void generarCodigo(CodigoRequest request, CodigoCallback callback) {
        ApiClient.getApiService(context).generarCodigo(request).enqueue(new Callback<CodigoResponse>() {
            @Override
            public void onResponse(Call<CodigoResponse> call, Response<CodigoResponse> response) {
                // An HTTP success with an empty body is an error too; the CodigoResponse status is
                // not checked here, so a status 0 answer still reaches onSuccess.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    // The text is just the status, e.g. "HTTP 401"; the error body is not read.
                    callback.onError("HTTP " + response.code());
                }
            }

            @Override
            public void onFailure(Call<CodigoResponse> call, Throwable t) {
                // A throwable's message may be null, so onError can receive null.
                callback.onError(t.getMessage());
            }
        });
    }
}
