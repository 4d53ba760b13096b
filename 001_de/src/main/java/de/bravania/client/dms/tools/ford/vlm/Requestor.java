/*
 * Fetches and caches an OAuth bearer token. The first call, or any call after the cached token
 * reports that it must be renewed, posts the ifm access token as a form field to the login
 * endpoint. It checks the status, parses the JSON reply into a BearerToken and stores it in the
 * bearerToken field; other calls return that stored instance without a request. Each caught
 * failure is rethrown as a BearerTokenException, and the response and client are closed after
 * every request.
 */
package de.bravania.client.dms.tools.ford.vlm;

import de.renvofen.commons.DateUtils;
import de.bravania.share.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class Requestor implements BearerTokenRequestor {

	/**
	 * Null until the first successful request and reassigned only after a complete success, so a
	 * failed renewal throws and leaves the previous value untouched.
	 */
	BearerToken bearerToken;

	@Override
	public BearerToken requestBearerToken(String pAuthToken) throws BearerTokenException {
		if (this.bearerToken == null || this.bearerToken.mustBeRenewd()) {
			CloseableHttpClient httpClient = null;
			CloseableHttpResponse response = null;
			try {

				URI uri = new URI("https://login.superservice.com/api/v1/auth/login");
				VLMPane.logger.debug("Frage neuen BearerToken über die URL '" + uri + "' an");

				HttpPost request = new HttpPost(uri);
				List<NameValuePair> urlParameters = new ArrayList<>();
				urlParameters.add(new BasicNameValuePair("ifmAccessToken", pAuthToken));
				request.setEntity(new UrlEncodedFormEntity(urlParameters));
				httpClient = HttpClients.createDefault();

				response = httpClient.execute(request);
				StatusLine statusLine = response.getStatusLine();
				// Any status other than 200, even another 2xx code, counts as failure; the reason
				// phrase is appended only when Utils.ensureNotEmpty accepts it.
				if (statusLine.getStatusCode() != 200) {
					String msg = "Die Gegenstelle meldete den Status " + statusLine.getStatusCode();
					if (Utils.ensureNotEmpty(statusLine.getReasonPhrase())) {
						msg += ". Meldung: " + statusLine.getReasonPhrase();
					}
					throw new BearerTokenException(msg);
				}
				String result = EntityUtils.toString(response.getEntity());
				if (!Utils.ensureNotEmpty(result)) {
					throw new BearerTokenException("Die Gegenstelle lieferte keinen Token. Bitte Key überprüfen");
				}
				JSONObject oAuthResponse = new JSONObject(result);
				// getString and getInt throw JSONException when a key is missing or has the wrong
				// type, which the catch below turns into a BearerTokenException.
				String token = oAuthResponse.getString("accessToken");
				int expiresIn = oAuthResponse.getInt("expiresInSeconds");
				if (!token.startsWith("Bearer ")) {
					VLMPane.logger.error("Der Token startete nicht mit 'Bearer'");
					throw new BearerTokenException("Unbekannter Token-Typ");
				}
				// Drops the 7-character prefix "Bearer " so only the raw value is stored, e.g.
				// "Bearer abc" becomes "abc".
				token = token.substring(7);

				LocalDateTime now = LocalDateTime.now();
				LocalDateTime expiresAt = now.plusSeconds(expiresIn);
				// Example: expiresInSeconds 3600 gives renewal after 2700 s; the int cast
				// truncates, so 3599 gives 2699 s rather than 2699.25.
				LocalDateTime renewTime = now.plusSeconds((int) (expiresIn * 0.75)); // Renewtime ist nach 75 Prozent der zul. Gültigkeit

				this.bearerToken = new BearerToken(token, now, expiresAt, renewTime);
				VLMPane.logger.debug("BearerToken erhalten. Ablauf um: " + expiresAt.format(DateUtils.dateTimeFormatter_HH_mm_ss) + " Uhr, Erneuerung ab: "
						+ renewTime.format(DateUtils.dateTimeFormatter_HH_mm_ss) + " Uhr");
			} catch (ParseException e) {
				throw new BearerTokenException("Fehler bei der Auswertung der Serverantwort", e);
			} catch (JSONException e) {
				throw new BearerTokenException("Syntaxfehler bei der Serverantwort des oAuth-Servers", e);
			} catch (URISyntaxException e) {
				throw new BearerTokenException("Fehler der URL-Syntax des Authorisation-Servers", e);
			} catch (IOException e) {
				throw new BearerTokenException("Kommunikationsfehler mit dem Authorisation-Server", e);
			} finally {
				// Closes the response before the client and swallows close errors, so they cannot
				// replace an exception from the try block or discard a stored token.
				if (response != null) {
					try {
						response.close();
					} catch (IOException e) {
					}
				}
				if (httpClient != null) {
					try {
						httpClient.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return this.bearerToken;
	}
}
