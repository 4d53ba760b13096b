/*
 * Stand-in for the BRAVANIA server's generic target "Ford::OWS" (Ford Online Warranty System), called by the client's
 * FordOWS module for the DMS programs' "GENERIC <session> FORD::OWS <method> --vin .. --auftragsNr .. --claimNr ..":
 * answers {"result"} from the claim's "results" for the method in the "ows" part of <data>/ford.json (see
 * FordCommService); an error for a claim it does not hold, another VIN or a method without a result. Needs a login.
 */
package de.bravania.stubs.server;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.stubs.server.generic.GenericContext;
import de.bravania.stubs.server.generic.GenericTarget;

import org.json.JSONObject;

public class FordOwsTarget implements GenericTarget {

	@Override
	public String getTarget() {
		return "Ford::OWS";
	}

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		context.requireLogin();
		if (!params.has("claimNr")) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "claimNr");
		}
		String claimNr = params.getString("claimNr");
		JSONObject claim = context.getServer().getService(FordCommService.class).owsClaim(claimNr);
		if (claim == null) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Claim " + claimNr + " nicht gefunden");
		}
		if (params.has("vin") && !params.getString("vin").equals(claim.getString("vin"))) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Claim " + claimNr + " gehört nicht zur VIN " + params.getString("vin"));
		}
		if (!claim.getJSONObject("results").has(method)) {
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
		return new JSONObject().put("result", claim.getJSONObject("results").get(method));
	}
}
