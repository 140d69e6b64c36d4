/*
 * Builds a TLS SSLContext from an SSLConfiguration. Keys and trust come from a key store file when
 * one is in use. When trust-all is set, an accept-everything trust manager replaces that trust.
 * Any manager array left null makes SSLContext.init fall back to the JDK defaults.
 */
package com.solnetro.websocket.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLContextFactory {
	/**
	 * Checks nothing and lists no accepted issuers, so any certificate chain passes in either
	 * direction.
	 */
	private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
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
	} };

	/**
	 * Keys come from the key store file when it is in use. Trust: every certificate when trust-all is on, else the
	 * key store file's certificates when it is in use, else the JDK's default.
	 */
	public static SSLContext createSSLContext(SSLConfiguration configuration) throws GeneralSecurityException, IOException {
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = null;

		if (configuration.isUseKeystoreFile()) {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream input = new FileInputStream(configuration.getKeyStoreFilePath())) {
				// A null password, passed through by toChars, still loads the store but skips the
				// store's integrity check.
				keyStore.load(input, toChars(configuration.getKeyStoreFilePassword()));
			}

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The key password unlocks the private keys inside the store and may differ from the
			// store password.
			keyManagerFactory.init(keyStore, toChars(configuration.getKeyStoreKeyPassword()));
			keyManagers = keyManagerFactory.getKeyManagers();

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The same store serves as the trust source, so a peer must present a certificate the
			// store holds, or one signed by a certificate it holds.
			trustManagerFactory.init(keyStore);
			trustManagers = trustManagerFactory.getTrustManagers();
		}

		// Runs after the key store branch, so trust-all replaces that branch's trust managers but
		// keeps its key managers.
		if (configuration.isTrustAllCerts()) {
			trustManagers = TRUST_ALL;
		}

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null random source selects the default SecureRandom.
		sslContext.init(keyManagers, trustManagers, null);
		return sslContext;
	}

	private static char[] toChars(String password) {
		// Passes null through instead of failing, which leaves a missing password to the key store
		// and key manager calls.
		return password == null ? null : password.toCharArray();
	}
}
