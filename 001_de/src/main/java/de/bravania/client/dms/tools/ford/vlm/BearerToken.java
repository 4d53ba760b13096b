package de.bravania.client.dms.tools.ford.vlm;

import java.time.LocalDateTime;

/**
 * OAuth-Token des VLM mit seiner Gültigkeit
 */
public class BearerToken {

	private final String token;
	private final LocalDateTime issuedAt;
	private final LocalDateTime expiresAt;
	private final LocalDateTime renewTime;

	public BearerToken(String token, LocalDateTime issuedAt, LocalDateTime expiresAt, LocalDateTime renewTime) {
		this.token = token;
		this.issuedAt = issuedAt;
		this.expiresAt = expiresAt;
		this.renewTime = renewTime;
	}

	/**
	 * @return true, wenn die Erneuerungszeit erreicht oder der Token abgelaufen ist
	 */
	public boolean mustBeRenewd() {
		LocalDateTime now = LocalDateTime.now();
		return !now.isBefore(renewTime) || !now.isBefore(expiresAt);
	}

	public String getToken() {
		return token;
	}

	public LocalDateTime getIssuedAt() {
		return issuedAt;
	}

	public LocalDateTime getExpiresAt() {
		return expiresAt;
	}
}
