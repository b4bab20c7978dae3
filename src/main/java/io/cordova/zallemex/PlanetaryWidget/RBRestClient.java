/*
 * Builds the Retrofit service for the planetary endpoint on first use and hands that same instance
 * to every later caller. getClient checks the field, then checks it again while holding a lock on
 * the class, so callers that arrive together before it exists build it once. The interface
 * declares one POST call: it sends a PlanetaryRequest as a Gson-encoded JSON body and decodes the
 * reply into a PlanetaryResponse.
 */
package io.cordova.zallemex.PlanetaryWidget;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Client of the planetary endpoint, built like MoonWidget's RBRestClient: one lazily built
 * instance, 60 s timeouts, BODY logging and Gson.
 */
public class RBRestClient {
    private static final String BASE_URL = "https://api.starsync.example/API/Astrology/";
    private static RBApiInterface apiInterface;

    public static RBApiInterface getClient() {
        if (apiInterface == null) {
            synchronized (RBRestClient.class) {
                if (apiInterface == null) {
                    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                    // At BODY level, each request line, its headers and its body appear in the
                    // log, as well as the response.
                    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .readTimeout(60, TimeUnit.SECONDS)
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .addInterceptor(loggingInterceptor)
                            .build();

                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .client(okHttpClient)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();

                    apiInterface = retrofit.create(RBApiInterface.class);
                }
            }
        }
        return apiInterface;
    }

    public interface RBApiInterface {
        /**
         * Retrofit resolves this relative path against BASE_URL, which ends with a slash, so the
         * segment is appended after the last one instead of replacing it.
         */
        @POST("GetExtendedPlanetaryInfo")
        Call<PlanetaryResponse> getExtendedPlanetaryInfo(@Body PlanetaryRequest request);
    }
}
