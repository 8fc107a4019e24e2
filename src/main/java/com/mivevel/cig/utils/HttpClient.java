/*
 * Hands out OkHttp clients in two flavours. The default path builds one client and caches it in
 * mClient. That client has one-minute timeouts, a pool that keeps up to five idle connections for
 * 60 seconds, and a logging interceptor that only logs in debug builds. The other path builds an
 * uncached client whose TLS uses the platform's default trust store. Because the cache is checked
 * first, once mClient exists every call returns it, whatever the flag.
 */
package com.mivevel.cig.utils;

import android.util.Log;

import com.mivevel.cig.BuildConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient extends OkHttpClient {

    /**
     * Set only by the default path, so calls that pass false never fill it.
     */
    public static OkHttpClient mClient;

    public static OkHttpClient getInstance() {
        return getInstance(true);
    }

    public static OkHttpClient getInstance(boolean isSafeNeeded) {
        if (mClient == null) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (isSafeNeeded) {
                builder
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .readTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(1, TimeUnit.MINUTES)
                        .addInterceptor(new HttpLoggingInterceptor())
                        .connectionPool(new ConnectionPool(5, 60, TimeUnit.SECONDS));
            } else {
                try {
                    X509TrustManager trustManager = getDefaultTrustManager();
                    final TrustManager[] trustManagers = new TrustManager[] { trustManager };

                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null key managers mean no client certificate is offered, and the trust
                    // manager found below decides which server certificates pass.
                    sslContext.init(null, trustManagers, new SecureRandom());
                    final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                    builder.sslSocketFactory(sslSocketFactory, trustManager);
                    // This client is built fresh each time and not cached
                    return builder.build();
                } catch (Exception e) {
                    // Any setup failure, including the case where no X509TrustManager is found,
                    // reaches the caller as an unchecked exception.
                    throw new RuntimeException(e);
                }
            }

            mClient = builder.build();
        }

        return mClient;
    }

    private HttpClient() {
    }

    private static X509TrustManager getDefaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory fall back to the platform's default trusted
        // certificates, and the first X509TrustManager it yields is used.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager available");
    }

    private static class HttpLoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // t1 is read only inside the matching debug branch after the call, so its zero default
            // never enters a duration.
            long t1 = 0;
            if (BuildConfig.DEBUG) {
                t1 = System.nanoTime();
                Log.d("OkHttp", String.format("Sending request %s on %s%n%s",
                        request.url(), chain.connection(), request.headers()
                ));
            }

            Response response = chain.proceed(request);

            if (BuildConfig.DEBUG) {
                long t2 = System.nanoTime();
                // Nanoseconds are divided by 1e6 to give milliseconds, so 2,500,000 ns prints as
                // 2.5ms.
                Log.d("OkHttp", String.format("Received response for %s in %.1fms%n%s",
                        response.request().url(), (t2 - t1) / 1e6d, response.headers()
                ));
            }

            return response;
        }
    }
}
