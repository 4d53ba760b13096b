// Stand-in for the DAT web services (www.dat.de): vehicle identification (VIN, KBA), vehicle selection, myClaim
// contracts, valuations and the token login of the myClaim web page. Plain SOAP 1.1 over HTTP on 127.0.0.1,
// answered from a data file (stubs/dat/dat-data.json) plus what clients create while it runs.
package de.bravania.stubs.dat;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractDetails;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractStatus;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.CreateOrUpdateContractResponse;
import _external.dat3.valuationservice.eu.dat.myclaim.soap.v2.valuationservice.CreateValuationResponse;
import _external.dat3.valuationservice.eu.dat.myclaim.soap.v2.valuationservice.GetValuationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByKbaResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByVinResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.EquipSequence;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Equipment;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.EquipmentPosition;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.FieldInteger;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.FieldString;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.FieldString17;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.TechInfo;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.VINEquipment;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.VINResult;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.BaseModelResult;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.ConstructionTimePeriod;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.GetVehicleDataResponse;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.IntegerStringPair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DatStandin {

	static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String CLAIM_CALCULATION = "vro_calculation";
	static final String CLAIM_VALUATION = "vro_valuation";
	/**
	 * Option-list operations mapped to their key under a vehicle's "options" object;
	 * selectVehicles then returns those option objects instead of vehicles, and dispatch uses the
	 * map for operations its switch does not name.
	 */
	private static final Map<String, String> OPTION_CATEGORIES = new HashMap<>();
	static {
		OPTION_CATEGORIES.put("getEngineOptions", "engine");
		OPTION_CATEGORIES.put("getCarBodyOptions", "carBody");
		OPTION_CATEGORIES.put("getGearingOptions", "gearing");
		OPTION_CATEGORIES.put("getWheelBaseOptions", "wheelBase");
		OPTION_CATEGORIES.put("getTypeOfDriveOptions", "typeOfDrive");
		OPTION_CATEGORIES.put("getSuspensionOptions", "suspension");
		OPTION_CATEGORIES.put("getEquipmentLineOptions", "equipmentLine");
	}

	/** A SOAP fault to answer */
	static class Fault extends Exception {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** The parsed SOAP request: its operation and its parameters (text values and elements by name) */
	static class Call {
		String operation;
		JSONObject user;
		/**
		 * Keyed by local name in request order; a repeated name such as selectedOption keeps every
		 * element, and get() answers only the first.
		 */
		final Map<String, List<Element>> params = new LinkedHashMap<>();

		List<String> all(String name) {
			List<String> result = new ArrayList<>();
			for (Element e : params.getOrDefault(name, Collections.emptyList()))
				result.add(e.getTextContent().trim());
			return result;
		}

		String get(String name) {
			List<String> all = all(name);
			return all.isEmpty() ? null : all.get(0);
		}

		Integer getInt(String name) {
			String s = get(name);
			// Absent or empty text gives null; non-numeric text throws NumberFormatException,
			// which handle answers as a plain-text 500, not a SOAP fault.
			return s == null || s.isEmpty() ? null : Integer.valueOf(s);
		}

		Element element(String name) {
			List<Element> list = params.get(name);
			return list == null || list.isEmpty() ? null : list.get(0);
		}
	}

	/** A myClaim contract (repair calculation or valuation) */
	static class Contract {
		long id;
		String network;
		String claimType;
		long statusId;
		Date created;
		Date lastChange;
		Element dossier;
	}

	private final JSONObject data;
	/**
	 * Shared by SOAP calls and the claim page; after construction it is changed only inside
	 * synchronized (this) blocks.
	 */
	private final Map<Long, Contract> contracts = new LinkedHashMap<>();
	private final Map<String, JSONObject> tokens = new HashMap<>();
	/**
	 * Owns the stored dossier elements, so they outlive the request documents they are imported
	 * from.
	 */
	private final Document store;
	private final JAXBContext identificationJAXB;
	private final JAXBContext selectionJAXB;
	private final JAXBContext myClaimJAXB;
	private final JAXBContext valuationJAXB;
	private HttpServer server;

	public DatStandin(File dataFile) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		store = newDocument();
		identificationJAXB = JAXBContext.newInstance(GetVehicleIdentificationByVinResponse.class, GetVehicleIdentificationByKbaResponse.class,
				GetVehicleIdentificationResponse.class);
		selectionJAXB = JAXBContext.newInstance(IntegerStringPair.class, BaseModelResult.class, ConstructionTimePeriod.class, GetVehicleDataResponse.class);
		myClaimJAXB = JAXBContext.newInstance(ContractOverview.class, ContractStatus.class, ContractDetails.class, CreateOrUpdateContractResponse.class,
				_external.dat3.myclaimexternalservice.de.dat.vxs.ObjectFactory.class);
		valuationJAXB = JAXBContext.newInstance(CreateValuationResponse.class, GetValuationResponse.class,
				_external.dat3.valuationservice.de.dat.vxs.ObjectFactory.class);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		JSONArray list = data.optJSONArray("contracts");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			Contract contract = new Contract();
			contract.id = c.getLong("id");
			contract.network = c.getString("network");
			contract.claimType = c.getString("claimType");
			contract.statusId = c.getLong("statusId");
			contract.created = df.parse(c.getString("created"));
			// lastChange starts equal to created, so listContracts first orders data-file
			// contracts by creation date.
			contract.lastChange = contract.created;
			contract.dossier = dossierFromData(c);
			contracts.put(contract.id, contract);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 8099;
		File dataFile = new File("stubs/dat/dat-data.json");
		for (int i = 0; i < args.length; i++) {
			if ("--port".equals(args[i]))
				port = Integer.parseInt(args[++i]);
			else if ("--data".equals(args[i]))
				dataFile = new File(args[++i]);
			else {
				System.err.println("Usage: DatStandin [--port N] [--data dat-data.json]");
				System.exit(1);
			}
		}
		DatStandin standin = new DatStandin(dataFile);
		standin.start(port);
		System.out.println("DAT stand-in on " + standin.getAddress() + " (start the client with -Ddat3.address=" + standin.getAddress() + ")");
	}

	public void start(int port) throws IOException {
		// Listens on loopback only; port 0 takes a free port, which getAddress then reports.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/myClaim/")) {
				claimPage(exchange);
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, "text/plain", "POST expected".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Document request;
			try (InputStream in = exchange.getRequestBody()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				request = factory.newDocumentBuilder().parse(in);
			}
			Document response = newDocument();
			Element envelope = response.createElementNS(NS_SOAP, "soapenv:Envelope");
			response.appendChild(envelope);
			Element body = response.createElementNS(NS_SOAP, "soapenv:Body");
			envelope.appendChild(body);
			int status = 200;
			try {
				Call call = parse(request);
				call.user = authenticate(request);
				// Named after the request operation in its namespace, e.g. getSubModels becomes
				// ns:getSubModelsResponse; parse runs before authenticate, so a body without
				// operation faults before credentials are checked.
				Element result = response.createElementNS(namespaceOfOperation(request), "ns:" + call.operation + "Response");
				body.appendChild(result);
				synchronized (this) {
					dispatch(path, call, result);
				}
			} catch (Fault f) {
				status = 500;
				// The partly filled body is dropped so the envelope carries only the fault.
				body.getParentNode().removeChild(body);
				body = response.createElementNS(NS_SOAP, "soapenv:Body");
				envelope.appendChild(body);
				Element fault = response.createElementNS(NS_SOAP, "soapenv:Fault");
				fault.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dat", "http://www.dat.de");
				body.appendChild(fault);
				text(fault, "faultcode", f.code);
				text(fault, "faultstring", f.getMessage());
				text(fault, "faultactor", "DatStandin" + path);
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(out));
			reply(exchange, status, "text/xml; charset=UTF-8", out.toByteArray());
		} catch (Exception e) {
			// Any other exception, such as a malformed number or XML, gives a plain-text 500 with
			// the exception text.
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Document newDocument() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Element> children(Node parent, String name) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(localName(n))))
				result.add((Element) n);
		}
		return result;
	}

	private static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static void text(Element parent, String name, String value) {
		Element e = parent.getOwnerDocument().createElement(name);
		e.setTextContent(value);
		parent.appendChild(e);
	}

	private static Element operationElement(Document request) throws Fault {
		for (Element body : children(request.getDocumentElement(), "Body")) {
			List<Element> ops = children(body, null);
			if (!ops.isEmpty())
				return ops.get(0);
		}
		throw new Fault("soapenv:Client", "No operation in the SOAP body");
	}

	private static String namespaceOfOperation(Document request) throws Fault {
		String ns = operationElement(request).getNamespaceURI();
		return ns != null ? ns : "";
	}

	private static Call parse(Document request) throws Fault {
		Element op = operationElement(request);
		Call call = new Call();
		call.operation = localName(op);
		// Parameters are the grandchildren of the operation: one wrapper level is skipped, and
		// text directly inside the operation is never read.
		for (Element holder : children(op, null)) {
			for (Element param : children(holder, null))
				call.params.computeIfAbsent(localName(param), k -> new ArrayList<>()).add(param);
		}
		return call;
	}

	private JSONObject authenticate(Document request) throws Fault {
		String number = null, login = null, password = null;
		for (Element header : children(request.getDocumentElement(), "Header")) {
			for (Element auth : children(header, null)) {
				for (Element e : children(auth, null)) {
					switch (localName(e)) {
						case "customerNumber": number = e.getTextContent().trim(); break;
						case "customerLogin": login = e.getTextContent().trim(); break;
						// The password is not trimmed, unlike number and login, so surrounding
						// whitespace makes the comparison fail.
						case "customerPassword": password = e.getTextContent(); break;
						default: break;
					}
				}
			}
		}
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			// The login matches case-insensitively; a missing customer number never matches and
			// ends in the generic authorization fault below.
			if (user.getString("customerNumber").equals(number) && user.getString("login").equalsIgnoreCase(login)) {
				if (!user.getString("password").equals(password))
					throw new Fault("dat:Server.authorizationFailed", "Signature is not valid");
				return user;
			}
		}
		throw new Fault("dat:Server.authorizationFailed", "de.dat.sphinx.global.exception.AuthorizationException");
	}

	private void dispatch(String path, Call call, Element result) throws Exception {
		String op = call.operation;
		switch (op) {
			case "generateToken": {
				String token = UUID.randomUUID().toString();
				tokens.put(token, call.user);
				text(result, "return", token);
				return;
			}
			case "getVehicleIdentificationByVin": {
				GetVehicleIdentificationByVinResponse response = new GetVehicleIdentificationByVinResponse();
				response.setVXS(new GetVehicleIdentificationByVinResponse.VXS());
				String vin = call.get("vin");
				for (JSONObject v : vehicles()) {
					// Each data vehicle listing the exact VIN adds one dossier; no match gives an
					// empty VXS.
					if (v.getJSONArray("vins").toList().contains(vin)) {
						Dossier dossier = new Dossier();
						dossier.setVehicle(identificationVehicle(v, "IDENTIFICATIONSOURCE_VIN", true));
						dossier.getVehicle().setVehicleIdentNumber(fs17(vin));
						response.getVXS().getDossier().add(dossier);
					}
				}
				marshal(identificationJAXB, result, GetVehicleIdentificationByVinResponse.class, response);
				return;
			}
			case "getVehicleIdentificationByKba": {
				GetVehicleIdentificationByKbaResponse response = new GetVehicleIdentificationByKbaResponse();
				response.setVXS(new GetVehicleIdentificationByKbaResponse.VXS());
				String kba = call.get("kba");
				for (JSONObject v : vehicles()) {
					if (v.getJSONArray("kba").toList().contains(kba)) {
						Vehicle vehicle = new Vehicle();
						vehicle.setIdentificationSource("IDENTIFICATIONSOURCE_KBA");
						vehicle.setDatECode(fs(v.getString("datECode")));
						vehicle.setManufacturerName(fs(v.getJSONObject("manufacturer").getString("name")));
						vehicle.setBaseModelName(fs(v.getJSONObject("baseModel").getString("name")));
						vehicle.setSubModelName(fs(v.getJSONObject("subModel").getString("name")));
						vehicle.setVehicleTypeName(fs(v.getString("vehicleTypeName")));
						vehicle.setConstructionTimeFrom(fi(v.getInt("constructionTimeMin")));
						vehicle.setConstructionTimeTo(fi(v.getInt("constructionTimeMax")));
						vehicle.setKbaNumbersN(new Vehicle.KbaNumbersN());
						for (Object k : v.getJSONArray("kba"))
							vehicle.getKbaNumbersN().getKbaNumber().add(k.toString());
						Dossier dossier = new Dossier();
						dossier.setVehicle(vehicle);
						response.getVXS().getDossier().add(dossier);
					}
				}
				marshal(identificationJAXB, result, GetVehicleIdentificationByKbaResponse.class, response);
				return;
			}
			case "getVehicleIdentification": {
				GetVehicleIdentificationResponse response = new GetVehicleIdentificationResponse();
				response.setVXS(new GetVehicleIdentificationResponse.VXS());
				// The E-code path adds TechInfo but no VIN result; an unknown code faults in
				// vehicle().
				response.getVXS().setVehicle(identificationVehicle(vehicle(call.get("datECode")), "IDENTIFICATIONSOURCE_ECODE", false));
				marshal(identificationJAXB, result, GetVehicleIdentificationResponse.class, response);
				return;
			}
			case "getManufacturers":
				pairs(result, selectVehicles(call), v -> v.getJSONObject("manufacturer"), IntegerStringPair.class);
				return;
			case "getBaseModelsN":
				pairs(result, selectVehicles(call), v -> v.getJSONObject("baseModel"), BaseModelResult.class);
				return;
			case "getSubModels":
				pairs(result, selectVehicles(call), v -> v.getJSONObject("subModel"), IntegerStringPair.class);
				return;
			case "compileDatECode": {
				List<JSONObject> matches = selectVehicles(call);
				// Several matches give the first one's code; none leaves the response element
				// empty.
				if (!matches.isEmpty())
					text(result, "return", matches.get(0).getString("datECode"));
				return;
			}
			case "getConstructionPeriodsN": {
				JSONObject v = vehicle(call.get("datECode"));
				ConstructionTimePeriod period = new ConstructionTimePeriod();
				period.setConstructionTimeMin(v.getInt("constructionTimeMin"));
				period.setConstructionTimeMax(v.getInt("constructionTimeMax"));
				marshal(selectionJAXB, result, "return", ConstructionTimePeriod.class, period);
				return;
			}
			case "getVehicleData": {
				JSONObject v = vehicle(call.get("datECode"));
				GetVehicleDataResponse response = new GetVehicleDataResponse();
				response.setVXS(new GetVehicleDataResponse.VXS());
				_external.dat3.vehicleselectionservice.de.dat.vxs.Vehicle vehicle = new _external.dat3.vehicleselectionservice.de.dat.vxs.Vehicle();
				_external.dat3.vehicleselectionservice.de.dat.vxs.TechInfo techInfo = new _external.dat3.vehicleselectionservice.de.dat.vxs.TechInfo();
				JSONObject t = v.getJSONObject("techInfo");
				techInfo.setPowerKw(t.optInt("powerKw"));
				techInfo.setPowerHp(t.optInt("powerHp"));
				techInfo.setCapacity(t.optInt("capacity"));
				techInfo.setNumberOfDoors(t.optInt("numberOfDoors"));
				techInfo.setNumberOfSeats(t.optInt("numberOfSeats"));
				techInfo.setFuelMethod(t.optString("fuelMethod", null));
				techInfo.setStructureType(t.optString("structureType", null));
				vehicle.setTechInfo(techInfo);
				response.getVXS().setVehicle(vehicle);
				marshal(selectionJAXB, result, GetVehicleDataResponse.class, response);
				return;
			}
			case "listAvailableNetworkTypes":
				for (Object network : call.user.getJSONArray("networks"))
					text(result, "return", network.toString());
				return;
			case "getPossibleNetworkStatuses":
				checkNetwork(call, call.get("networkType"));
				for (JSONObject s : statuses()) {
					ContractStatus status = new ContractStatus();
					status.setStatusId(s.getLong("id"));
					status.setName(s.getString("name"));
					marshal(myClaimJAXB, result, "return", ContractStatus.class, status);
				}
				return;
			case "listContracts":
				listContracts(call, result);
				return;
			case "getContract": {
				Contract contract = contract(call);
				ContractDetails details = new ContractDetails();
				details.setContractId(contract.id);
				details.setClaimType(contract.claimType);
				details.setStatusId(contract.statusId);
				details.setDossier(myClaimDossier(contract.dossier));
				marshal(myClaimJAXB, result, "return", ContractDetails.class, details);
				return;
			}
			case "createOrUpdateContract": {
				Element dossier = call.element("Dossier");
				if (dossier == null)
					throw new Fault("dat:validation.MissingDossier", "Dossier is missing");
				// Absent or zero contractId creates a contract of the given contractType; any
				// other id must exist and lie in the caller's networks.
				long id = call.getInt("contractId") != null ? call.getInt("contractId") : 0;
				Contract contract;
				if (id == 0) {
					contract = newContract(call, call.get("contractType"));
				} else {
					contract = contract(call);
					contract.lastChange = new Date();
				}
				// A deep copy into store, replacing the previous dossier completely.
				contract.dossier = (Element) store.importNode(dossier, true);
				CreateOrUpdateContractResponse response = new CreateOrUpdateContractResponse();
				response.setReturn(contract.id);
				marshal(myClaimJAXB, result, CreateOrUpdateContractResponse.class, response);
				return;
			}
			case "createValuation": {
				Element dossier = call.element("Dossier");
				if (dossier == null)
					throw new Fault("dat:validation.MissingDossier", "Dossier is missing");
				Contract contract = newContract(call, CLAIM_VALUATION);
				contract.dossier = (Element) store.importNode(dossier, true);
				CreateValuationResponse response = new CreateValuationResponse();
				response.setVXS(new CreateValuationResponse.VXS());
				response.getVXS().getDossier().add(valuationDossier(contract));
				marshal(valuationJAXB, result, CreateValuationResponse.class, response);
				return;
			}
			case "getValuation": {
				Contract contract = contract(call);
				if (!CLAIM_VALUATION.equals(contract.claimType))
					throw new Fault("dat:validation.WrongContractType", "Contract " + contract.id + " is no valuation");
				// An unknown status id yields a record without "complete", so COMPLETE coverage
				// faults for it too.
				if ("COMPLETE".equals(call.get("coverage")) && !status(contract.statusId).optBoolean("complete"))
					throw new Fault("dat:validation.WrongCoverage", "Coverage COMPLETE not allowed with Incomplete Valuation");
				GetValuationResponse response = new GetValuationResponse();
				response.setVXS(new GetValuationResponse.VXS());
				response.getVXS().getDossier().add(valuationDossier(contract));
				marshal(valuationJAXB, result, GetValuationResponse.class, response);
				return;
			}
			default:
				if (OPTION_CATEGORIES.containsKey(op)) {
					pairs(result, selectVehicles(call), null, IntegerStringPair.class);
					return;
				}
				throw new Fault("soapenv:Client", "Unknown operation " + op + " at " + path);
		}
	}

	// ------------------------------------------------------------------ vehicles

	private List<JSONObject> vehicles() {
		List<JSONObject> result = new ArrayList<>();
		JSONArray list = data.getJSONArray("vehicles");
		for (int i = 0; i < list.length(); i++)
			result.add(list.getJSONObject(i));
		return result;
	}

	private JSONObject vehicle(String datECode) throws Fault {
		for (JSONObject v : vehicles()) {
			if (v.getString("datECode").equals(datECode))
				return v;
		}
		throw new Fault("dat:validation.UnknownDatECode", "Unknown DAT European Code " + datECode);
	}

	/** The vehicles matching the selection parameters given so far (manufacturer, base model, sub model, options, time) */
	private List<JSONObject> selectVehicles(Call call) throws Fault {
		List<JSONObject> result = new ArrayList<>();
		Integer from = call.getInt("constructionTimeFrom");
		Integer to = call.getInt("constructionTimeTo");
		String category = OPTION_CATEGORIES.get(call.operation);
		for (JSONObject v : vehicles()) {
			if (call.getInt("vehicleType") != null && v.getInt("vehicleType") != call.getInt("vehicleType"))
				continue;
			// Keeps vehicles whose construction period overlaps the request: min 100 and max 200
			// pass with from 150 but are dropped with from 201.
			if (from != null && v.getInt("constructionTimeMax") < from || to != null && v.getInt("constructionTimeMin") > to)
				continue;
			if (!matches(call, "manufacturer", v) || !matches(call, "baseModel", v) || !matches(call, "subModel", v))
				continue;
			List<String> optionIds = new ArrayList<>();
			JSONObject options = v.getJSONObject("options");
			for (String key : options.keySet())
				optionIds.add(String.valueOf(options.getJSONObject(key).getInt("id")));
			// Every selected option id must be among the vehicle's option ids; no selectedOption
			// passes all vehicles.
			if (!optionIds.containsAll(call.all("selectedOption")))
				continue;
			if (category != null) {
				if (options.has(category))
					result.add(options.getJSONObject(category));
			} else {
				result.add(v);
			}
		}
		// Checked after the loop, so an option call without subModel faults even when vehicles
		// matched.
		if (category != null && call.getInt("subModel") == null)
			throw new Fault("dat:validation.MissingParameter", "subModel is required for " + call.operation);
		return result;
	}

	private static boolean matches(Call call, String key, JSONObject v) {
		Integer id = call.getInt(key);
		return id == null || v.getJSONObject(key).getInt("id") == id;
	}

	private interface Extractor {
		JSONObject get(JSONObject o);
	}

	/** Answers distinct id/name pairs (of the vehicles or, for option calls, of the options themselves) */
	private <T extends IntegerStringPair> void pairs(Element result, List<JSONObject> list, Extractor extractor, Class<T> type) throws Exception {
		// Keyed by id: duplicates collapse into one pair at the first position, with the name of
		// the last occurrence.
		Map<Integer, String> pairs = new LinkedHashMap<>();
		for (JSONObject o : list) {
			// Option calls pass null, because their list already holds the option objects.
			JSONObject pair = extractor != null ? extractor.get(o) : o;
			pairs.put(pair.getInt("id"), pair.getString("name"));
		}
		for (Map.Entry<Integer, String> e : pairs.entrySet()) {
			T pair = type.getDeclaredConstructor().newInstance();
			pair.setKey(e.getKey());
			pair.setValue(e.getValue());
			marshal(selectionJAXB, result, "return", type, pair);
		}
	}

	private Vehicle identificationVehicle(JSONObject v, String source, boolean withVinResult) {
		Vehicle vehicle = new Vehicle();
		vehicle.setIdentificationSource(source);
		vehicle.setDatECode(fs(v.getString("datECode")));
		vehicle.setManufacturerName(fs(v.getJSONObject("manufacturer").getString("name")));
		vehicle.setBaseModelName(fs(v.getJSONObject("baseModel").getString("name")));
		vehicle.setSubModelName(fs(v.getJSONObject("subModel").getString("name")));
		vehicle.setVehicleTypeName(fs(v.getString("vehicleTypeName")));
		vehicle.setConstructionTimeFrom(fi(v.getInt("constructionTimeMin")));
		vehicle.setConstructionTimeTo(fi(v.getInt("constructionTimeMax")));
		vehicle.setKbaNumbersN(new Vehicle.KbaNumbersN());
		for (Object k : v.getJSONArray("kba"))
			vehicle.getKbaNumbersN().getKbaNumber().add(k.toString());
		EquipSequence attributes = new EquipSequence();
		JSONObject options = v.getJSONObject("options");
		for (String key : options.keySet())
			attributes.getEquipmentPosition().add(position(options.getJSONObject(key)));
		vehicle.setDATECodeEquipment(attributes);
		Equipment equipment = new Equipment();
		equipment.setSeriesEquipment(sequence(v.optJSONArray("seriesEquipment")));
		equipment.setSpecialEquipment(sequence(v.optJSONArray("specialEquipment")));
		vehicle.setEquipment(equipment);
		// targetCountry is reported only on the VIN path and only when the data vehicle has it.
		if (withVinResult && v.has("targetCountry")) {
			VINEquipment country = new VINEquipment();
			country.setAvNumberDat(fs(v.getJSONObject("targetCountry").getString("av")));
			country.setShortName(fs(v.getJSONObject("targetCountry").getString("name")));
			vehicle.setVINResult(new VINResult());
			vehicle.getVINResult().getVINEquipment().add(country);
		}
		if (!withVinResult) {
			JSONObject t = v.getJSONObject("techInfo");
			TechInfo techInfo = new TechInfo();
			// optInt yields 0 for a missing number, so absent values are sent as 0 instead of
			// being left out.
			techInfo.setPowerKw(t.optInt("powerKw"));
			techInfo.setPowerHp(t.optInt("powerHp"));
			techInfo.setCapacity(t.optInt("capacity"));
			techInfo.setNumberOfDoors(t.optInt("numberOfDoors"));
			techInfo.setNumberOfSeats(t.optInt("numberOfSeats"));
			techInfo.setFuelMethod(t.optString("fuelMethod", null));
			techInfo.setStructureType(t.optString("structureType", null));
			vehicle.setTechInfo(techInfo);
		}
		return vehicle;
	}

	private static EquipSequence sequence(JSONArray list) {
		EquipSequence sequence = new EquipSequence();
		for (int i = 0; list != null && i < list.length(); i++)
			sequence.getEquipmentPosition().add(position(list.getJSONObject(i)));
		return sequence;
	}

	private static EquipmentPosition position(JSONObject o) {
		EquipmentPosition position = new EquipmentPosition();
		position.setDatEquipmentId(fi(o.getInt("id")));
		position.setDescription(fs(o.getString("name")));
		return position;
	}

	private static FieldString fs(String value) {
		FieldString f = new FieldString();
		f.setValue(value);
		return f;
	}

	private static FieldString17 fs17(String value) {
		FieldString17 f = new FieldString17();
		f.setValue(value);
		return f;
	}

	private static FieldInteger fi(int value) {
		FieldInteger f = new FieldInteger();
		f.setValue(String.valueOf(value));
		return f;
	}

	// ------------------------------------------------------------------ contracts

	private List<JSONObject> statuses() {
		List<JSONObject> result = new ArrayList<>();
		JSONArray list = data.getJSONArray("statuses");
		for (int i = 0; i < list.length(); i++)
			result.add(list.getJSONObject(i));
		return result;
	}

	private JSONObject status(long id) {
		for (JSONObject s : statuses()) {
			if (s.getLong("id") == id)
				return s;
		}
		return new JSONObject().put("id", id).put("name", "unbekannt");
	}

	private void checkNetwork(Call call, String network) throws Fault {
		if (network == null || !call.user.getJSONArray("networks").toList().contains(network))
			throw new Fault("dat:validation.UnknownNetwork", "Network " + network + " is not available for this customer");
	}

	private Contract contract(Call call) throws Fault {
		Integer id = call.getInt("contractId");
		Contract contract = id != null ? contracts.get((long) id) : null;
		if (contract == null)
			throw new Fault("dat:validation.UnknownContract", "Contract " + id + " not found");
		if (!call.user.getJSONArray("networks").toList().contains(contract.network))
			throw new Fault("dat:Server.authorizationFailed", "Contract " + id + " is not accessible");
		return contract;
	}

	private Contract newContract(Call call, String claimType) throws Fault {
		if (!CLAIM_CALCULATION.equals(claimType) && !CLAIM_VALUATION.equals(claimType))
			throw new Fault("dat:validation.WrongContractType", "Unknown contract type " + claimType);
		String network = call.get("networkType");
		checkNetwork(call, network);
		Contract contract = new Contract();
		// One above the highest existing id, or 5001 when there are none.
		contract.id = contracts.keySet().stream().mapToLong(Long::longValue).max().orElse(5000) + 1;
		contract.network = network;
		contract.claimType = claimType;
		// New contracts take the first listed status; an empty statuses array throws and ends as a
		// plain-text 500.
		contract.statusId = statuses().get(0).getLong("id");
		contract.created = new Date();
		contract.lastChange = contract.created;
		contracts.put(contract.id, contract);
		return contract;
	}

	private void listContracts(Call call, Element result) throws Exception {
		List<String> networks = call.all("networkType");
		List<String> types = call.all("contractType");
		List<String> statusIds = call.all("statusId");
		String vin = null;
		Element attributes = call.element("claimAttributes");
		if (attributes != null && !children(attributes, "vin").isEmpty())
			vin = children(attributes, "vin").get(0).getTextContent().trim();
		List<Contract> list = new ArrayList<>();
		for (Contract contract : contracts.values()) {
			if (!call.user.getJSONArray("networks").toList().contains(contract.network) || !networks.isEmpty() && !networks.contains(contract.network))
				continue;
			if (!types.isEmpty() && !types.contains(contract.claimType))
				continue;
			if (!statusIds.isEmpty() && !statusIds.contains(String.valueOf(contract.statusId)))
				continue;
			_external.dat3.myclaimexternalservice.de.dat.vxs.Dossier dossier = myClaimDossier(contract.dossier);
			String contractVin = dossier.getVehicle() != null && dossier.getVehicle().getVehicleIdentNumber() != null
					? dossier.getVehicle().getVehicleIdentNumber().getValue() : null;
			if (vin != null && !vin.isEmpty() && !vin.equalsIgnoreCase(contractVin))
				continue;
			list.add(contract);
		}
		// Newest lastChange first, before paging.
		list.sort((a, b) -> b.lastChange.compareTo(a.lastChange));
		int offset = call.getInt("offset") != null ? call.getInt("offset") : 0;
		// Absent or non-positive limit means unlimited; offset 2 with limit 3 over ten contracts
		// returns indices 2, 3 and 4.
		int limit = call.getInt("limit") != null && call.getInt("limit") > 0 ? call.getInt("limit") : Integer.MAX_VALUE;
		for (int i = offset; i < list.size() && i - offset < limit; i++) {
			Contract contract = list.get(i);
			_external.dat3.myclaimexternalservice.de.dat.vxs.Dossier dossier = myClaimDossier(contract.dossier);
			ContractOverview overview = new ContractOverview();
			overview.setContractId(contract.id);
			overview.setClaimType(contract.claimType);
			overview.setStatusId(contract.statusId);
			overview.setStatusName(status(contract.statusId).getString("name"));
			overview.setNetworkType(contract.network);
			overview.setName(dossier.getName() != null ? dossier.getName().getValue() : null);
			overview.setCreated(contract.created);
			overview.setLastChange(contract.lastChange);
			if (dossier.getVehicle() != null) {
				_external.dat3.myclaimexternalservice.de.dat.vxs.Vehicle v = dossier.getVehicle();
				overview.setVin(v.getVehicleIdentNumber() != null ? v.getVehicleIdentNumber().getValue() : null);
				overview.setLicenseNumber(v.getRegistrationData() != null && v.getRegistrationData().getLicenseNumber() != null
						? v.getRegistrationData().getLicenseNumber().getValue() : null);
				if (v.getDatECode() != null) {
					for (JSONObject known : vehicles()) {
						// Names the vehicle as manufacturer plus sub model; if several data
						// vehicles share the code, the last one wins.
						if (known.getString("datECode").equals(v.getDatECode().getValue()))
							overview.setVehicleName(known.getJSONObject("manufacturer").getString("name") + " " + known.getJSONObject("subModel").getString("name"));
					}
				}
			}
			marshal(myClaimJAXB, result, "return", ContractOverview.class, overview);
		}
	}

	/** Dossier of a contract from the data file, as the myClaim types write it */
	private Element dossierFromData(JSONObject c) throws JAXBException {
		_external.dat3.myclaimexternalservice.de.dat.vxs.ObjectFactory f = new _external.dat3.myclaimexternalservice.de.dat.vxs.ObjectFactory();
		_external.dat3.myclaimexternalservice.de.dat.vxs.Dossier dossier = f.createDossier();
		dossier.setName(f.createFieldString());
		dossier.getName().setValue(c.getString("name"));
		_external.dat3.myclaimexternalservice.de.dat.vxs.Vehicle vehicle = f.createVehicle();
		dossier.setVehicle(vehicle);
		vehicle.setDatECode(f.createFieldString15());
		vehicle.getDatECode().setValue(c.getString("datECode"));
		vehicle.setVehicleIdentNumber(f.createFieldString17());
		vehicle.getVehicleIdentNumber().setValue(c.getString("vin"));
		vehicle.setRegistrationData(f.createRegistrationData());
		vehicle.getRegistrationData().setLicenseNumber(f.createFieldString30());
		vehicle.getRegistrationData().getLicenseNumber().setValue(c.getString("licenseNumber"));
		for (JSONObject v : vehicles()) {
			if (v.getString("datECode").equals(c.getString("datECode"))) {
				vehicle.setKbaNumbersN(f.createVehicleKbaNumbersN());
				for (Object k : v.getJSONArray("kba"))
					vehicle.getKbaNumbersN().getKbaNumber().add(k.toString());
				vehicle.setConstructionTime(f.createFieldInteger());
				vehicle.getConstructionTime().setValue(String.valueOf(v.getInt("constructionTimeMin")));
			}
		}
		Element holder = store.createElement("holder");
		myClaimJAXB.createMarshaller().marshal(new JAXBElement<>(new QName("Dossier"), _external.dat3.myclaimexternalservice.de.dat.vxs.Dossier.class, dossier), holder);
		// The marshalled Dossier is returned while it stays a child of holder inside store.
		return children(holder, null).get(0);
	}

	private _external.dat3.myclaimexternalservice.de.dat.vxs.Dossier myClaimDossier(Element dossier) throws JAXBException {
		// Unmarshals anew on each call, so changes to the returned object never reach the stored
		// element.
		return myClaimJAXB.createUnmarshaller().unmarshal(dossier, _external.dat3.myclaimexternalservice.de.dat.vxs.Dossier.class).getValue();
	}

	private _external.dat3.valuationservice.de.dat.vxs.Dossier valuationDossier(Contract contract) throws JAXBException {
		_external.dat3.valuationservice.de.dat.vxs.Dossier dossier = valuationJAXB.createUnmarshaller()
				.unmarshal(contract.dossier, _external.dat3.valuationservice.de.dat.vxs.Dossier.class).getValue();
		_external.dat3.valuationservice.de.dat.vxs.FieldInteger id = new _external.dat3.valuationservice.de.dat.vxs.FieldInteger();
		id.setValue(String.valueOf(contract.id));
		// Only the fresh copy gets the contract id as dossierId; the stored element is unchanged.
		dossier.setDossierId(id);
		return dossier;
	}

	private static <T> void marshal(JAXBContext context, Element parent, Class<T> type, T value) throws JAXBException {
		// the whole response element's content: marshal into a holder and move the children over
		Element holder = parent.getOwnerDocument().createElement("holder");
		context.createMarshaller().marshal(new JAXBElement<>(new QName("holder"), type, value), holder);
		for (Element marshalled : children(holder, null)) {
			// The list is copied first because appendChild moves each node out of marshalled and
			// would break walking its siblings.
			for (Node n : new ArrayList<>(nodes(marshalled)))
				parent.appendChild(n);
		}
	}

	private static <T> void marshal(JAXBContext context, Element parent, String name, Class<T> type, T value) throws JAXBException {
		// Writes an unqualified element of that name directly under parent; repeated calls add
		// repeated "return" elements.
		context.createMarshaller().marshal(new JAXBElement<>(new QName(name), type, value), parent);
	}

	private static List<Node> nodes(Element e) {
		List<Node> result = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			result.add(n);
		return result;
	}

	// ------------------------------------------------------------------ myClaim web page

	/** The parameters of the request's query string (also used by TopixParexStandin) */
	static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int i = part.indexOf('=');
				// Parts without "=" or with an empty key are skipped; keys stay undecoded and a
				// later duplicate overwrites an earlier one.
				if (i > 0)
					query.put(part.substring(0, i), URLDecoder.decode(part.substring(i + 1), "UTF-8"));
			}
		}
		return query;
	}

	private void claimPage(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		JSONObject user;
		Contract contract;
		synchronized (this) {
			user = tokens.get(query.get("token"));
			if (user == null) {
				reply(exchange, 403, "text/plain; charset=UTF-8", "Anmeldung abgelaufen oder ungültig".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// A non-numeric contractId throws and ends as a plain-text 500.
			contract = query.containsKey("contractId") ? contracts.get(Long.valueOf(query.get("contractId"))) : null;
			if (contract == null || !user.getJSONArray("networks").toList().contains(contract.network)) {
				reply(exchange, 404, "text/plain; charset=UTF-8", "Vorgang nicht gefunden".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (query.containsKey("statusId") && !"true".equals(query.get("readOnly"))) {
				// Any numeric id is accepted; one missing from statuses is then shown as
				// "unbekannt".
				contract.statusId = Long.parseLong(query.get("statusId"));
				contract.lastChange = new Date();
			}
		}
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>myClaim (DAT stand-in)</title></head><body>");
		html.append("<h1>Vorgang ").append(contract.id).append("</h1><p>Netzwerk: ").append(contract.network)
				.append("<br>Art: ").append(contract.claimType).append("<br>Status: ").append(status(contract.statusId).getString("name")).append("</p>");
		if (!"true".equals(query.get("readOnly"))) {
			html.append("<p>Status setzen: ");
			for (JSONObject s : statuses()) {
				// Each link repeats token and contract id, so the next click passes the same
				// checks.
				html.append("<a href=\"").append(exchange.getRequestURI().getPath()).append("?token=").append(query.get("token"))
						.append("&contractId=").append(contract.id).append("&statusId=").append(s.getLong("id")).append("\">")
						.append(s.getString("name")).append("</a> ");
			}
			html.append("</p>");
		}
		html.append("</body></html>");
		reply(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}
}
