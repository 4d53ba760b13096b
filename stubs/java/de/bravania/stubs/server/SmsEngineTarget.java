/*
 * Stand-in for the BRAVANIA server's generic target "smsengine" (design.md 4.3): the SMS text presets, kept in
 * <data>/sms-presets.json (SmsPresetStore). Needs a login.
 */
package de.bravania.stubs.server;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.stubs.server.generic.GenericContext;
import de.bravania.stubs.server.generic.GenericTarget;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsEngineTarget implements GenericTarget {

	private SmsPresetStore store;

	@Override
	public String getTarget() {
		return "smsengine";
	}

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		context.requireLogin();
		synchronized (this) {
			if (store == null) store = new SmsPresetStore(new File(context.getDataDir(), "sms-presets.json"));
		}
		try {
			return store.handle(method, params);
		} catch (JSONException e) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, e.getMessage());
		} catch (UnsupportedOperationException e) {
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getMessage());
		} catch (IOException e) {
			throw new GenericException(ErrorCode.UNSPECIFIED, "Textbausteine nicht lesbar/speicherbar: " + e.getMessage());
		}
	}
}
