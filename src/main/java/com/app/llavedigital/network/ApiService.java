/*
 * Declares the Retrofit endpoints the app posts to for login, nearby geofences, bulk coordinate
 * sync, code generation, equipment status and password change. Each method sends its request
 * object as the body and returns a Call, which the caller then executes or enqueues.
 */
package com.app.llavedigital.network;

import com.app.llavedigital.models.ApiResponse;
import com.app.llavedigital.models.ChangePasswordRequest;
import com.app.llavedigital.models.ChangePasswordResponse;
import com.app.llavedigital.models.CodigoRequest;
import com.app.llavedigital.models.CodigoResponse;
import com.app.llavedigital.models.CoordenadaMatchRequest;
import com.app.llavedigital.models.EstadoEquipoRequest;
import com.app.llavedigital.models.GeofenceRequest;
import com.app.llavedigital.models.GeofenceResponse;
import com.app.llavedigital.models.LoginResponse;
import com.app.llavedigital.models.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {
    
    @POST("auth/login")
    Call<LoginResponse> loginUser(@Body User user);
    
    // Obtener geofences cercanos
    @POST("geofence/nearby")
    Call<GeofenceResponse> getNearbyGeofences(@Body GeofenceRequest request);
    
    // Sincronización masiva de coordenadas (tracking en background)
    @POST("coordenadas/sync")
    Call<ApiResponse> syncCoordenadas(@Body CoordenadaMatchRequest request);
    
    @POST("GenerarCodigo")
    Call<CodigoResponse> generarCodigo(@Body CodigoRequest request);

    /**
     * With Call<Void> the response body is not parsed, so the caller sees only the HTTP status.
     */
    @POST("equipos/estado")
    Call<Void> enviarEstadoEquipo(@Body EstadoEquipoRequest request);
    
    @POST("auth/change-password")
    Call<ChangePasswordResponse> changePassword(@Body ChangePasswordRequest request);
}
