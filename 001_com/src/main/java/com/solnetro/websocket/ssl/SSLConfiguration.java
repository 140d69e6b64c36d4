/*
 * Lombok-generated builder, getters and setters for the settings SSLContextFactory turns into a
 * context; trust-all defaults to true, and the other flags default to false.
 */
package com.solnetro.websocket.ssl;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class SSLConfiguration {
	private String keyStoreFilePath;
	private String keyStoreFilePassword;
	private String keyStoreKeyPassword;
	@Builder.Default
	private boolean trustAllCerts = true;
	private boolean useKeystoreFile;
	private boolean needClientAuth;
	private boolean wantClientAuth;
}
