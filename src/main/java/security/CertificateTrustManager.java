/*
 * Reads X.509 certificates from the given raw resources into an in-memory key store, has the
 * platform's default trust manager factory build an X509TrustManager over that store, and then
 * hands every trust check to it. All of the setup happens in the constructor, which throws if a
 * resource cannot be read or a certificate cannot be parsed. After that the object holds no state
 * of its own beyond the delegate.
 */
package security;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the servers whose certificates chain to the root certificates bundled in the app's raw
 * resources (and only those).
 */
public class CertificateTrustManager implements X509TrustManager {
    private final X509TrustManager delegate;

    public CertificateTrustManager(Context context, int[] certificateResIds)
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and a null password creates an empty store; a key store
        // rejects new entries until it has been loaded.
        keyStore.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < certificateResIds.length; i++) {
            try (InputStream in = context.getResources().openRawResource(certificateResIds[i])) {
                // The aliases come from the array index ("ca0", "ca1" and so on), so no two clash;
                // try-with-resources closes each stream even when parsing throws.
                keyStore.setCertificateEntry("ca" + i, factory.generateCertificate(in));
            }
        }
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        X509TrustManager found = null;
        // If the factory returns more than one X509 manager, the last one found is used.
        for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
            }
        }
        if (found == null) {
            throw new KeyStoreException("no X509 trust manager");
        }
        delegate = found;
    }

    /**
     * Returns this wrapper rather than the inner delegate, so callers get the same delegating
     * checks.
     */
    public X509TrustManager getX509TrustManager() {
        return this;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
