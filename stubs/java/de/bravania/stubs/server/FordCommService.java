/*
 * Stand-in for the BRAVANIA server's "FordCommService" (design.md 4.3), answered from <data>/ford.json (a sample is
 * written when none exists):
 *   {"fsa":{"<VIN>":[{"code":"19S01","description":"..."}]},      1 GetFSA: the open actions of a VIN
 *    "fsaErrors":{"<VIN>":{"message":"<ERROR type=..>..</ERROR>","data":".."}},   ETIS error for a VIN
 *    "fhd":{"offers":{"<customerId>":[..]},"contracts":{"<customerId>":[..]}},  2-5 FHD offers and contracts
 *    "ows":{"<claimNr>":{"vin":"..","results":{"<method>":".."}}}}   warranty claims of the target Ford::OWS
 * The FHD calls write their result as JSON into <data>/ford/fhd and answer the file's path; 6 InsertFHDCustomer and
 * 7 OfferSold are recorded there too (OfferSold answers a new contract id).
 */
package de.bravania.stubs.server;

import de.bravania.shared.service.manufacturer.ford.proto.FordMessages;
import de.pridanex.api.comm.endpoint.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FordCommService extends StandinService {

	private JSONObject data;
	private File fhdDir;
	private final AtomicInteger nextFile = new AtomicInteger(1);

	public FordCommService() {
		super("FordCommService");
		method(1, "getFSA", "Offene Serviceaktionen einer VIN", FordMessages.GetFSARequest::parseFrom, (s, r) -> {
			FordMessages.GetFSAResponse.Builder response = FordMessages.GetFSAResponse.newBuilder();
			JSONObject error = data.getJSONObject("fsaErrors").optJSONObject(r.getVin());
			if (error != null) {
				return response.setError(FordMessages.VehicleNotFoundException.newBuilder()
						.setMessage(error.optString("message")).setData(error.optString("data"))).build();
			}
			JSONArray fsas = data.getJSONObject("fsa").optJSONArray(r.getVin());
			for (int i = 0; fsas != null && i < fsas.length(); i++) {
				response.addFsas(FordMessages.FSA.newBuilder().setCode(fsas.getJSONObject(i).getString("code"))
						.setDescription(fsas.getJSONObject(i).getString("description")));
			}
			return response.build();
		});
		method(2, "getFHDOffersByCustomerID", "FHD-Angebote eines Kunden", FordMessages.GetFHDOffersByCustomerIDRequest::parseFrom,
				(s, r) -> FordMessages.GetFHDOffersByCustomerIDResponse.newBuilder()
						.setResponseFileName(write("offers", fhd("offers").optJSONArray(r.getCustomerId()))).build());
		method(3, "getFHDOfferByOfferID", "FHD-Angebot", FordMessages.GetFHDOfferByOfferIDRequest::parseFrom,
				(s, r) -> FordMessages.GetFHDOfferByOfferIDResponse.newBuilder()
						.setResponseFileName(write("offer", find(fhd("offers"), "offerId", r.getOfferId()))).build());
		method(4, "getFHDContractsByCustomerID", "FHD-Verträge eines Kunden", FordMessages.GetFHDContractsByCustomerIDRequest::parseFrom,
				(s, r) -> FordMessages.GetFHDContractsByCustomerIDResponse.newBuilder()
						.setResponseFileName(write("contracts", fhd("contracts").optJSONArray(r.getCustomerId()))).build());
		method(5, "getFHDContractByContractID", "FHD-Vertrag", FordMessages.GetFHDContractByContractIDRequest::parseFrom,
				(s, r) -> FordMessages.GetFHDContractByContractIDResponse.newBuilder()
						.setResponseFileName(write("contract", find(fhd("contracts"), "contractId", r.getContractId()))).build());
		method(6, "insertFHDCustomer", "FHD-Kunde anlegen", FordMessages.InsertFHDCustomerRequest::parseFrom,
				(s, r) -> FordMessages.InsertFHDCustomerResponse.newBuilder()
						.setResponseFileName(write("customer", new JSONObject().put("dealerCode", r.getDealerCode()).put("fileName", r.getFileName()))).build());
		method(7, "offerSold", "Angebot verkauft", FordMessages.OfferSoldRequest::parseFrom, (s, r) -> {
			int contractId = 900000 + nextFile.get();
			write("sold", new JSONObject().put("offerId", r.getOfferID()).put("customerId", r.getCustomerId())
					.put("soldDate", r.getSoldDate()).put("contractId", contractId));
			return FordMessages.OfferSoldResponse.newBuilder().setContractId(contractId).build();
		});
	}

	/** The warranty claim of the data file (key "ows"), or null: used by FordOwsTarget. */
	JSONObject owsClaim(String claimNr) {
		JSONObject claims = data.optJSONObject("ows");
		return claims == null ? null : claims.optJSONObject(claimNr);
	}

	private JSONObject fhd(String key) {
		return data.getJSONObject("fhd").getJSONObject(key);
	}

	private static JSONObject find(JSONObject byCustomer, String key, int id) throws ServiceException {
		for (String customer : byCustomer.keySet()) {
			JSONArray list = byCustomer.getJSONArray(customer);
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).optInt(key) == id) {
					return list.getJSONObject(i);
				}
			}
		}
		throw new ServiceException(404, "Kein Eintrag mit " + key + " " + id);
	}

	private String write(String kind, Object content) throws ServiceException {
		File file = new File(fhdDir, kind + "_" + nextFile.getAndIncrement() + ".json");
		try {
			Files.write(file.toPath(), String.valueOf(content == null ? new JSONArray() : content).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ServiceException(500, "Antwortdatei konnte nicht geschrieben werden: " + e.getMessage());
		}
		return file.getAbsolutePath();
	}

	@Override
	protected void init(StandinServer server) throws Exception {
		fhdDir = new File(server.getDataDir(), "ford/fhd");
		fhdDir.mkdirs();
		data = loadDataFile(new File(server.getDataDir(), "ford.json"), FordCommService::sample);
	}

	private static JSONObject sample() {
		return new JSONObject()
				.put("fsa", new JSONObject().put("WF0XXXGCDX1234567", new JSONArray()
						.put(new JSONObject().put("code", "19S01").put("description", "Prüfung Kraftstoffleitung"))))
				.put("fsaErrors", new JSONObject().put("WF0XXXGCDX7654321", new JSONObject()
						.put("message", "<ERROR type=\"VIN\" trackingid=\"T-1\">Fahrzeug nicht gefunden</ERROR>").put("data", "")))
				.put("fhd", new JSONObject()
						.put("offers", new JSONObject().put("K100", new JSONArray().put(new JSONObject().put("offerId", 1).put("modell", "Kuga"))))
						.put("contracts", new JSONObject().put("K100", new JSONArray().put(new JSONObject().put("contractId", 7).put("modell", "Focus")))))
				.put("ows", new JSONObject().put("700123", new JSONObject().put("vin", "WF0XXXGCDX1234567")
						.put("results", new JSONObject().put("getClaimStatus", "GENEHMIGT").put("getCreditAmount", "412.50"))));
	}
}
