package app.network.client;

import java.util.concurrent.TimeUnit;

import n.c0;

import p.u;

public class ApiClient {

    private static c0.a client;

    static {

        // Set once per class load, so these three durations apply to every service built here.
        client = new c0.a();
        client.H(60L, TimeUnit.SECONDS);
        client.c(60L, TimeUnit.SECONDS);
        client.I(20L, TimeUnit.SECONDS);
    }

    public static <S> S createService(Class<S> serviceClass) {

        n.l0.a logging = new n.l0.a();

        // This repeats on every createService call, always on the one shared object.
        client.a(logging);

        u.b builder = new u.b();

        builder.a(p.z.a.a.f());
        builder.b("https://api.lockservice.example/v1/");
        builder.f(client.b());

        u retrofit = builder.d();

        return retrofit.b(serviceClass);
    }
}
