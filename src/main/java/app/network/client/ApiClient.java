/*
 * Builds Retrofit service implementations over one shared OkHttp builder that has 60-second read
 * and connect timeouts and a 20-second write timeout, with Gson converting the JSON.
 */
package app.network.client;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static OkHttpClient.Builder client;

    static {

        client = new OkHttpClient.Builder();
        client.readTimeout(60L, TimeUnit.SECONDS);
        client.connectTimeout(60L, TimeUnit.SECONDS);
        client.writeTimeout(20L, TimeUnit.SECONDS);
    }

    public static <S> S createService(Class<S> serviceClass) {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        client.addInterceptor(logging);

        Retrofit.Builder builder = new Retrofit.Builder();

        builder.addConverterFactory(GsonConverterFactory.create());
        // The api.base.url system property overrides the built-in default; Retrofit requires the
        // URL to end with a slash.
        builder.baseUrl(System.getProperty("api.base.url", "https://api.lockservice.example/v1/"));
        builder.client(client.build());

        Retrofit retrofit = builder.build();

        // Each call builds its own client and Retrofit instance from the shared builder.
        return retrofit.create(serviceClass);
    }
}
