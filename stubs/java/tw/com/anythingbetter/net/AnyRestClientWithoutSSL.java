/*
 * Stand-in for the vendor REST client tw.com.anythingbetter.net.AnyRestClientWithoutSSL, which
 * can't be had. Written from its callers (DataUpdateApi, ContractHelper.redirectUrl): the same
 * client as AnyRestClient, except that HTTPS connections accept any certificate and host name
 * (the "without SSL" checks its name and the exceptions of its constructor tell of).
 */
package tw.com.anythingbetter.net;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AnyRestClientWithoutSSL extends AnyRestClient {

    private final SSLContext sslContext;

    public AnyRestClientWithoutSSL(Context context) throws KeyManagementException, NoSuchAlgorithmException {
        super(context);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
    }

    @Override
    protected HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = super.open(url);
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
        return connection;
    }
}
