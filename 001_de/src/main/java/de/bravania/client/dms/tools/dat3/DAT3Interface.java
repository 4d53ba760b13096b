/*
 * Client for SOAP web services covering vehicle identification, step-by-step vehicle selection,
 * claims and valuations. Each call builds its envelope by hand in the inner Request class, with
 * the customer credentials in the header and the parameters under a request element, posts it over
 * HttpURLConnection and takes the first element inside the response Body. A SOAP fault or a
 * missing result becomes a DAT3Exception. Otherwise the return elements are unmarshalled with JAXB
 * contexts that are created once on demand and shared by all instances.
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ClaimAttributes;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractDetails;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractStatus;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.CreateOrUpdateContractResponse;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.NetworkType;
import _external.dat3.valuationservice.eu.dat.myclaim.soap.v2.valuationservice.CreateValuationResponse;
import _external.dat3.valuationservice.eu.dat.myclaim.soap.v2.valuationservice.GetValuationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByKbaResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByVinResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.ReleaseRestriction;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.TechInfo;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.VINEquipment;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.BaseModelResult;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.ConstructionTimePeriod;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.GetVehicleDataResponse;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.IntegerStringPair;
import _external.dat3.vehicleselectionservice.de.dat.vxs.Dossiers;

import de.bravania.shared.basedata.Customer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Client der SOAP-Services der DAT (Fahrzeugidentifikation, Fahrzeugauswahl, myClaim-Vorgänge und Bewertungen).
 * Die Adresse der DAT ist die System-Property {@value #ADDRESS_PROPERTY} (Vorgabe {@value #DEFAULT_ADDRESS}).
 */
public class DAT3Interface {

	/**
	 * Name of the system property holding the base address; getAddress falls back to
	 * DEFAULT_ADDRESS when it is unset.
	 */
	public static final String ADDRESS_PROPERTY = "dat3.address";
	public static final String DEFAULT_ADDRESS = "https://www.dat.de";

	/**
	 * Service paths; send appends them to the address, which has no trailing slash, so each path
	 * starts with one.
	 */
	public static final String PATH_AUTHENTICATION = "/AuthorizationManager/service--/soap/Authentication";
	public static final String PATH_IDENTIFICATION = "/FinanceLine/soap/VehicleIdentificationService";
	public static final String PATH_SELECTION = "/FinanceLine/soap/VehicleSelectionService";
	public static final String PATH_MYCLAIM = "/myClaim/soap/v2/MyClaimExternalService";
	public static final String PATH_VALUATION = "/myClaim/soap/v2/ValuationService";
	public static final String PATH_CLAIM_PAGE = "/myClaim/claim";

	/**
	 * The envelope namespace plus one namespace per service, used for the operation element in the
	 * body and for the authentication header.
	 */
	public static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String NS_AUTHENTICATION = "http://sphinx.dat.de/services/Authentication";
	public static final String NS_IDENTIFICATION = "http://sphinx.dat.de/services/VehicleIdentificationService";
	public static final String NS_SELECTION = "http://sphinx.dat.de/services/VehicleSelectionService";
	public static final String NS_MYCLAIM = "http://v2.soap.myclaim.dat.eu/MyClaimExternalService";
	public static final String NS_VALUATION = "http://v2.soap.myclaim.dat.eu/ValuationService";

	/** Ausstattungen mit AV-Nummern ab hier beschreiben das Zielland (Länderausführung) eines Fahrzeugs */
	private static final String TARGET_COUNTRY_AV_PREFIX = "999";

	private static Logger logger = Logger.getLogger(DAT3Interface.class);

	/**
	 * Built on first use by the synchronized getters below and then shared by all instances;
	 * creating a JAXBContext is expensive, while one context can serve many threads.
	 */
	private static JAXBContext identificationJAXB;
	private static JAXBContext selectionJAXB;
	private static JAXBContext selectionVXSJAXB;
	private static JAXBContext myClaimJAXB;
	private static JAXBContext valuationJAXB;

	/**
	 * Read once in the constructor, so changing the system property later does not affect an
	 * existing instance.
	 */
	private final String address;
	private final String customerNumber;
	private final String customerLogin;
	private final String customerPassword;

	public DAT3Interface(String customerNumber, String customerLogin, String customerPassword) throws DAT3Exception {
		// All three credentials must be non-blank; number and login are trimmed, while the
		// password is kept exactly as given.
		if (isEmpty(customerNumber) || isEmpty(customerLogin) || isEmpty(customerPassword))
			throw new DAT3Exception("Kundennummer, Benutzername und Passwort der DAT müssen angegeben werden");
		this.customerNumber = customerNumber.trim();
		this.customerLogin = customerLogin.trim();
		this.customerPassword = customerPassword;
		this.address = getAddress();
	}

	/** Adresse der DAT-Services (System-Property {@value #ADDRESS_PROPERTY}) */
	public static String getAddress() {
		String address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS).trim();
		// Strips every trailing slash, so "host//" becomes "host" and joining it with a path gives
		// exactly one slash.
		while (address.endsWith("/"))
			address = address.substring(0, address.length() - 1);
		return address;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	// ------------------------------------------------------------------ JAXB

	public static synchronized JAXBContext getVehicleIdentificationJAXB() throws DAT3Exception {
		// Creation happens under the class lock, so concurrent first calls create the context only
		// once.
		if (identificationJAXB == null)
			identificationJAXB = createContext(Vehicle.class, TechInfo.class, GetVehicleIdentificationByVinResponse.class,
					GetVehicleIdentificationByKbaResponse.class, GetVehicleIdentificationResponse.class);
		return identificationJAXB;
	}

	public static synchronized JAXBContext getVehicleSelectionJAXB() throws DAT3Exception {
		if (selectionJAXB == null)
			selectionJAXB = createContext(IntegerStringPair.class, BaseModelResult.class, ConstructionTimePeriod.class,
					GetVehicleDataResponse.class, _external.dat3.vehicleselectionservice.de.dat.vxs.TechInfo.class);
		return selectionJAXB;
	}

	public static synchronized JAXBContext getVehicleSelectionVXSJAXB() throws DAT3Exception {
		if (selectionVXSJAXB == null)
			selectionVXSJAXB = createContext(Dossiers.class);
		return selectionVXSJAXB;
	}

	public static synchronized JAXBContext getMyClaimJAXB() throws DAT3Exception {
		if (myClaimJAXB == null)
			myClaimJAXB = createContext(ContractOverview.class, ContractStatus.class, ContractDetails.class, ClaimAttributes.class,
					CreateOrUpdateContractResponse.class, _external.dat3.myclaimexternalservice.de.dat.vxs.ObjectFactory.class);
		return myClaimJAXB;
	}

	public static synchronized JAXBContext getValuationJAXB() throws DAT3Exception {
		if (valuationJAXB == null)
			valuationJAXB = createContext(CreateValuationResponse.class, GetValuationResponse.class,
					_external.dat3.valuationservice.de.dat.vxs.ObjectFactory.class);
		return valuationJAXB;
	}

	/**
	 * Wraps the checked JAXBException so every getter reports failures as DAT3Exception.
	 */
	private static JAXBContext createContext(Class<?>... classes) throws DAT3Exception {
		try {
			return JAXBContext.newInstance(classes);
		} catch (JAXBException e) {
			throw new DAT3Exception("Fehler beim Erzeugen des JAXB-Contexts", e);
		}
	}

	// ------------------------------------------------------------------ myClaim

	public List<NetworkType> listAvailableNetworkTypes(ContractType... contractTypes) throws DAT3Exception {
		Request request = new Request(PATH_MYCLAIM, NS_MYCLAIM, "listAvailableNetworkTypes");
		// One contractType element per argument; a type whose claim type is null adds nothing,
		// because Request.add skips null values.
		for (ContractType contractType : contractTypes)
			request.add("contractType", contractType.getClaimType());
		List<NetworkType> result = new ArrayList<>();
		for (Element e : children(request.send(), "return")) {
			try {
				// An unknown network value is logged and skipped instead of failing the whole
				// list.
				result.add(NetworkType.fromValue(e.getTextContent().trim()));
			} catch (IllegalArgumentException ex) {
				logger.warn("Unbekanntes DAT-Netzwerk: " + e.getTextContent());
			}
		}
		return result;
	}

	public List<ContractStatus> getPossibleNetworkStatuses(String networkType) throws DAT3Exception {
		// Each return element is unmarshalled into one ContractStatus with the claim context.
		Request request = new Request(PATH_MYCLAIM, NS_MYCLAIM, "getPossibleNetworkStatuses").add("networkType", networkType);
		return returnList(getMyClaimJAXB(), request.send(), ContractStatus.class);
	}

	/**
	 * Every filter is optional: null lists and null dates are left out of the request, while limit
	 * and offset are always sent. The date bounds go out as milliseconds since the epoch, and
	 * networkTypes expands into one networkType element per entry.
	 */
	public List<ContractOverview> listContracts(List<ContractStatus> statuses, List<ContractType> contractTypes, List<String> networkTypes,
			Date createdFrom, Date createdUntil, String searchText, int limit, int offset, ClaimAttributes attributes) throws DAT3Exception {
		Request request = new Request(PATH_MYCLAIM, NS_MYCLAIM, "listContracts");
		if (statuses != null) {
			for (ContractStatus status : statuses)
				request.add("statusId", status.getStatusId());
		}
		if (contractTypes != null) {
			for (ContractType contractType : contractTypes)
				request.add("contractType", contractType.getClaimType());
		}
		request.add("networkType", networkTypes);
		request.add("createdFrom", createdFrom != null ? createdFrom.getTime() : null);
		request.add("createdUntil", createdUntil != null ? createdUntil.getTime() : null);
		request.add("searchText", searchText);
		request.add("limit", limit);
		request.add("offset", offset);
		if (attributes != null)
			request.addObject(getMyClaimJAXB(), "claimAttributes", ClaimAttributes.class, attributes);
		return returnList(getMyClaimJAXB(), request.send(), ContractOverview.class);
	}

	public ContractDetails getContract(long contractId) throws DAT3Exception {
		Request request = new Request(PATH_MYCLAIM, NS_MYCLAIM, "getContract").add("contractId", contractId);
		List<ContractDetails> result = returnList(getMyClaimJAXB(), request.send(), ContractDetails.class);
		// Only the first returned contract is used; an empty answer is an error rather than null.
		if (result.isEmpty())
			throw new DAT3Exception("Die DAT lieferte keinen Vorgang " + contractId);
		return result.get(0);
	}

	public CreateOrUpdateContractResponse createOrUpdateContract(long contractId, ContractType contractType, String networkType, String contractName,
			VehicleBean vehicle, Customer customer) throws DAT3Exception {
		// A contractId is always sent; the dossier that DAT3MyClaimHelper builds from name,
		// vehicle and customer is marshalled as a Dossier element.
		Request request = new Request(PATH_MYCLAIM, NS_MYCLAIM, "createOrUpdateContract")
				.add("contractId", contractId)
				.add("contractType", contractType.getClaimType())
				.add("networkType", networkType);
		request.addObject(getMyClaimJAXB(), "Dossier", _external.dat3.myclaimexternalservice.de.dat.vxs.Dossier.class,
				DAT3MyClaimHelper.createDossierWithVehicleAndCustomer(contractName, vehicle, customer));
		return unmarshal(getMyClaimJAXB(), request.send(), CreateOrUpdateContractResponse.class);
	}

	// ------------------------------------------------------------------ Bewertungen

	public CreateValuationResponse createValuation(String networkType, String contractName, VehicleBean vehicle, Customer customer) throws DAT3Exception {
		// Same pattern as createOrUpdateContract, but against the valuation service with its own
		// Dossier class and JAXB context.
		Request request = new Request(PATH_VALUATION, NS_VALUATION, "createValuation").add("networkType", networkType);
		request.addObject(getValuationJAXB(), "Dossier", _external.dat3.valuationservice.de.dat.vxs.Dossier.class,
				DAT3ValuationHelper.createDossierWithVehicleAndCustomer(contractName, vehicle, customer));
		return unmarshal(getValuationJAXB(), request.send(), CreateValuationResponse.class);
	}

	public GetValuationResponse.VXS getValuation(long contractId, boolean complete) throws DAT3Exception {
		Request request = new Request(PATH_VALUATION, NS_VALUATION, "getValuation")
				.add("contractId", contractId)
				.add("coverage", complete ? "COMPLETE" : "SIMPLE");
		GetValuationResponse response = unmarshal(getValuationJAXB(), request.send(), GetValuationResponse.class);
		// A response without VXS yields an empty VXS, so callers get an object instead of null.
		return response.getVXS() != null ? response.getVXS() : new GetValuationResponse.VXS();
	}

	/**
	 * Adresse der DAT-Oberfläche zu einem Vorgang, angemeldet über ein Token der DAT.
	 */
	public String createClaimURL(String networkType, long contractId, ContractType contractType, boolean readOnly) throws DAT3Exception {
		// Each call fetches a fresh token from the authentication service; no return element means
		// no token and an exception.
		String token = returnText(new Request(PATH_AUTHENTICATION, NS_AUTHENTICATION, "generateToken").send());
		if (token == null)
			throw new DAT3Exception("Die DAT lieferte kein Anmelde-Token");
		// Token, network type and claim type are URL-encoded, while contractId is a number and
		// needs no encoding; the readOnly parameter is added only when true.
		StringBuilder url = new StringBuilder(address).append(PATH_CLAIM_PAGE)
				.append("?token=").append(encode(token))
				.append("&networkType=").append(encode(networkType))
				.append("&contractId=").append(contractId)
				.append("&claimType=").append(encode(contractType.getClaimType()));
		if (readOnly)
			url.append("&readOnly=true");
		return url.toString();
	}

	private static String encode(String s) {
		try {
			// null is encoded as an empty string; UTF-8 is always available, so the IOException
			// branch is not expected to run and is rethrown unchecked.
			return URLEncoder.encode(s != null ? s : "", "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ Identifikation

	public GetVehicleIdentificationByVinResponse.VXS getVehicleIdentificationByVin(String vin, ReleaseRestriction restriction) throws DAT3Exception {
		// The restriction enum goes out as its value() string; an answer without VXS yields an
		// empty VXS instead of null.
		Request request = new Request(PATH_IDENTIFICATION, NS_IDENTIFICATION, "getVehicleIdentificationByVin")
				.add("restriction", restriction.value())
				.add("vin", vin);
		GetVehicleIdentificationByVinResponse response = unmarshal(getVehicleIdentificationJAXB(), request.send(), GetVehicleIdentificationByVinResponse.class);
		return response.getVXS() != null ? response.getVXS() : new GetVehicleIdentificationByVinResponse.VXS();
	}

	public GetVehicleIdentificationByKbaResponse.VXS getVehicleIdentificationByKba(String kba, ReleaseRestriction restriction) throws DAT3Exception {
		// Same as the VIN lookup but keyed by KBA number; a missing VXS again yields an empty
		// object.
		Request request = new Request(PATH_IDENTIFICATION, NS_IDENTIFICATION, "getVehicleIdentificationByKba")
				.add("restriction", restriction.value())
				.add("kba", kba);
		GetVehicleIdentificationByKbaResponse response = unmarshal(getVehicleIdentificationJAXB(), request.send(), GetVehicleIdentificationByKbaResponse.class);
		return response.getVXS() != null ? response.getVXS() : new GetVehicleIdentificationByKbaResponse.VXS();
	}

	public GetVehicleIdentificationResponse.VXS getVehicleIdentification(Restriction restriction, String datECode, Integer constructionTime, String container) throws DAT3Exception {
		// This restriction is sent through its toString(); unlike the VIN and KBA lookups, a
		// missing vehicle here is an error rather than an empty result.
		Request request = new Request(PATH_IDENTIFICATION, NS_IDENTIFICATION, "getVehicleIdentification")
				.add("restriction", restriction)
				.add("datECode", datECode)
				.add("constructionTime", constructionTime)
				.add("container", container);
		GetVehicleIdentificationResponse response = unmarshal(getVehicleIdentificationJAXB(), request.send(), GetVehicleIdentificationResponse.class);
		if (response.getVXS() == null || response.getVXS().getVehicle() == null)
			throw new DAT3Exception("Die DAT lieferte kein Fahrzeug zum DAT-E-Code " + datECode);
		return response.getVXS();
	}

	/**
	 * Sucht unter den Ausstattungen der VIN-Abfrage die Länderausführung (Zielland) des Fahrzeugs.
	 */
	public VINEquipment findTargetCountryInformation(Vehicle vehicle) {
		// Returns the first equipment entry whose AV number starts with TARGET_COUNTRY_AV_PREFIX,
		// or null when there is no vehicle, no VIN result or no such entry.
		if (vehicle == null || vehicle.getVINResult() == null)
			return null;
		for (VINEquipment equipment : vehicle.getVINResult().getVINEquipment()) {
			if (equipment.getAvNumberDat() != null && equipment.getAvNumberDat().getValue() != null
					&& equipment.getAvNumberDat().getValue().startsWith(TARGET_COUNTRY_AV_PREFIX))
				return equipment;
		}
		return null;
	}

	public String getCountryFromAvNumberDat(VINEquipment equipment) {
		// A short name wins: a leading "Länderausführung" or "Zielland" is cut off, so "Zielland
		// Italien" gives "Italien"; both prefixes are checked in turn, and a name that is only a
		// prefix ends up empty.
		if (equipment.getShortName() != null && !isEmpty(equipment.getShortName().getValue())) {
			String name = equipment.getShortName().getValue().trim();
			for (String prefix : new String[] { "Länderausführung", "Zielland" }) {
				if (name.startsWith(prefix))
					name = name.substring(prefix.length()).trim();
			}
			return name;
		}
		// Fallback without a usable short name; it reads the AV number and so needs a non-null
		// getAvNumberDat(), which every entry returned by findTargetCountryInformation has.
		return "unbekanntem Land (" + equipment.getAvNumberDat().getValue() + ")";
	}

	// ------------------------------------------------------------------ Auswahl

	public List<IntegerStringPair> getManufacturers(Restriction restriction, int vehicleType, Integer constructionTimeFrom, Integer constructionTimeTo) throws DAT3Exception {
		// Selection lookups share the parameters built in selectionRequest; missing construction
		// time bounds are simply omitted.
		Request request = selectionRequest("getManufacturers", restriction, vehicleType, constructionTimeFrom, constructionTimeTo);
		return returnList(getVehicleSelectionJAXB(), request.send(), IntegerStringPair.class);
	}

	public List<BaseModelResult> getBaseModels(Restriction restriction, int vehicleType, int manufacturer, String kbaNumber, Integer constructionTimeFrom,
			Integer constructionTimeTo) throws DAT3Exception {
		// The base model operation is named getBaseModelsN on the service side.
		Request request = selectionRequest("getBaseModelsN", restriction, vehicleType, constructionTimeFrom, constructionTimeTo)
				.add("manufacturer", manufacturer)
				.add("kbaNumber", kbaNumber);
		return returnList(getVehicleSelectionJAXB(), request.send(), BaseModelResult.class);
	}

	public List<IntegerStringPair> getSubModels(Restriction restriction, int vehicleType, int manufacturer, int baseModel, Integer constructionTimeFrom,
			Integer constructionTimeTo) throws DAT3Exception {
		// Narrows the result by the manufacturer and base model ids passed in.
		Request request = selectionRequest("getSubModels", restriction, vehicleType, constructionTimeFrom, constructionTimeTo)
				.add("manufacturer", manufacturer)
				.add("baseModel", baseModel);
		return returnList(getVehicleSelectionJAXB(), request.send(), IntegerStringPair.class);
	}

	public List<IntegerStringPair> getEngineOptions(Restriction restriction, int vehicleType, int manufacturer, int baseModel, int subModel,
			List<Integer> selectedOptions, Integer constructionTimeFrom, Integer constructionTimeTo) throws DAT3Exception {
		return getOptions("getEngineOptions", restriction, vehicleType, manufacturer, baseModel, subModel, selectedOptions, constructionTimeFrom, constructionTimeTo);
	}

	public List<IntegerStringPair> getCarBodyOptions(Restriction restriction, int vehicleType, int manufacturer, int baseModel, int subModel,
			List<Integer> selectedOptions, Integer constructionTimeFrom, Integer constructionTimeTo) throws DAT3Exception {
		return getOptions("getCarBodyOptions", restriction, vehicleType, manufacturer, baseModel, subModel, selectedOptions, constructionTimeFrom, constructionTimeTo);
	}

	public List<IntegerStringPair> getGearingOptions(Restriction restriction, int vehicleType, int manufacturer, int baseModel, int subModel,
			List<Integer> selectedOptions, Integer constructionTimeFrom, Integer constructionTimeTo) throws DAT3Exception {
		return getOptions("getGearingOptions", restriction, vehicleType, manufacturer, baseModel, subModel, selectedOptions, constructionTimeFrom, constructionTimeTo);
	}

	public List<IntegerStringPair> getWheelBaseOptions(Restriction restriction, int vehicleType, int manufacturer, int baseModel, int subModel,
			List<Integer> selectedOptions, Integer constructionTimeFrom, Integer constructionTimeTo) throws DAT3Exception {
		return getOptions("getWheelBaseOptions", restriction, vehicleType, manufacturer, baseModel, subModel, selectedOptions, constructionTimeFrom, constructionTimeTo);
	}

	public List<IntegerStringPair> getTypeOfDriveOptions(Restriction restriction, int vehicleType, int manufacturer, int baseModel, int subModel,
			List<Integer> selectedOptions, Integer constructionTimeFrom, Integer constructionTimeTo) throws DAT3Exception {
		return getOptions("getTypeOfDriveOptions", restriction, vehicleType, manufacturer, baseModel, subModel, selectedOptions, constructionTimeFrom, constructionTimeTo);
	}

	public List<IntegerStringPair> getSuspensionOptions(Restriction restriction, int vehicleType, int manufacturer, int baseModel, int subModel,
			List<Integer> selectedOptions, Integer constructionTimeFrom, Integer constructionTimeTo) throws DAT3Exception {
		return getOptions("getSuspensionOptions", restriction, vehicleType, manufacturer, baseModel, subModel, selectedOptions, constructionTimeFrom, constructionTimeTo);
	}

	public List<IntegerStringPair> getEquipmentLineOptions(Restriction restriction, int vehicleType, int manufacturer, int baseModel, int subModel,
			List<Integer> selectedOptions, Integer constructionTimeFrom, Integer constructionTimeTo) throws DAT3Exception {
		return getOptions("getEquipmentLineOptions", restriction, vehicleType, manufacturer, baseModel, subModel, selectedOptions, constructionTimeFrom, constructionTimeTo);
	}

	/**
	 * Shared by the seven option lookups, which differ only in the operation name; selectedOptions
	 * becomes one selectedOption element per entry in list order, and null or empty sends none.
	 */
	private List<IntegerStringPair> getOptions(String operation, Restriction restriction, int vehicleType, int manufacturer, int baseModel, int subModel,
			List<Integer> selectedOptions, Integer constructionTimeFrom, Integer constructionTimeTo) throws DAT3Exception {
		Request request = selectionRequest(operation, restriction, vehicleType, constructionTimeFrom, constructionTimeTo)
				.add("manufacturer", manufacturer)
				.add("baseModel", baseModel)
				.add("subModel", subModel)
				.add("selectedOption", selectedOptions);
		return returnList(getVehicleSelectionJAXB(), request.send(), IntegerStringPair.class);
	}

	public String compileDatECode(Restriction restriction, int vehicleType, int manufacturer, int baseModel, int subModel, List<Integer> selectedOptions) throws DAT3Exception {
		// No construction time bounds are sent here.
		Request request = selectionRequest("compileDatECode", restriction, vehicleType, null, null)
				.add("manufacturer", manufacturer)
				.add("baseModel", baseModel)
				.add("subModel", subModel)
				.add("selectedOption", selectedOptions);
		String datECode = returnText(request.send());
		// A blank or missing return is an error; a valid code is returned trimmed.
		if (isEmpty(datECode))
			throw new DAT3Exception("Die DAT konnte aus der Auswahl keinen DAT-E-Code bilden");
		return datECode.trim();
	}

	public ConstructionTimePeriod getConstructionPeriods(Restriction restriction, String datECode, String container) throws DAT3Exception {
		// vehicleType is fixed at 1 here and in getVehicleData; only the first returned period is
		// used, and none at all is an error.
		Request request = selectionRequest("getConstructionPeriodsN", restriction, 1, null, null)
				.add("datECode", datECode)
				.add("container", container);
		List<ConstructionTimePeriod> result = returnList(getVehicleSelectionJAXB(), request.send(), ConstructionTimePeriod.class);
		if (result.isEmpty())
			throw new DAT3Exception("Die DAT lieferte keine Bauzeit zum DAT-E-Code " + datECode);
		return result.get(0);
	}

	public GetVehicleDataResponse.VXS getVehicleData(Restriction restriction, String datECode, String container, Integer constructionTime) throws DAT3Exception {
		Request request = selectionRequest("getVehicleData", restriction, 1, null, null)
				.add("datECode", datECode)
				.add("container", container)
				.add("constructionTime", constructionTime);
		GetVehicleDataResponse response = unmarshal(getVehicleSelectionJAXB(), request.send(), GetVehicleDataResponse.class);
		// As in getVehicleIdentification, a response without vehicle data raises an exception
		// instead of returning an empty object.
		if (response.getVXS() == null || response.getVXS().getVehicle() == null)
			throw new DAT3Exception("Die DAT lieferte keine Fahrzeugdaten zum DAT-E-Code " + datECode);
		return response.getVXS();
	}

	/**
	 * Common head of every selection request; Request.add drops null values, so only the bounds
	 * actually given appear.
	 */
	private Request selectionRequest(String operation, Restriction restriction, int vehicleType, Integer constructionTimeFrom, Integer constructionTimeTo) throws DAT3Exception {
		return new Request(PATH_SELECTION, NS_SELECTION, operation)
				.add("restriction", restriction)
				.add("vehicleType", vehicleType)
				.add("constructionTimeFrom", constructionTimeFrom)
				.add("constructionTimeTo", constructionTimeTo);
	}

	// ------------------------------------------------------------------ DAT-Bauzeit

	/**
	 * DAT-Bauzeit: Monate seit Dezember 1899 (Januar 1900 = 1).
	 */
	public int date2ConstructionTime(Date date) throws DAT3Exception {
		if (date == null)
			throw new DAT3Exception("Kein Datum für die DAT-Bauzeit angegeben");
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.MONTH is zero-based, hence the +1: March 2015 gives (2015 - 1900) * 12 + 2 + 1
		// = 1383, and December 1899 gives 0, which is rejected.
		int constructionTime = (cal.get(Calendar.YEAR) - 1900) * 12 + cal.get(Calendar.MONTH) + 1;
		if (constructionTime < 1)
			throw new DAT3Exception("Datum vor 1900 ist keine DAT-Bauzeit");
		return constructionTime;
	}

	public Date constructionTime2Date(int constructionTime) throws DAT3Exception {
		// Values below 1 have no month and are rejected.
		if (constructionTime < 1)
			throw new DAT3Exception("Ungültige DAT-Bauzeit " + constructionTime);
		Calendar cal = Calendar.getInstance();
		// clear() zeroes all fields, so the result is midnight on the first of the month in the
		// default time zone.
		cal.clear();
		// Inverse of date2ConstructionTime: 1383 gives year 1900 + 1382 / 12 = 2015 and month
		// index 1382 % 12 = 2, which is March.
		cal.set(1900 + (constructionTime - 1) / 12, (constructionTime - 1) % 12, 1);
		return cal.getTime();
	}

	// ------------------------------------------------------------------ SOAP

	private static List<Element> children(Element parent, String localName) {
		// Only direct children are searched, matched by local name with the namespace ignored;
		// text and other non-element nodes are skipped.
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(localName(n)))
				result.add((Element) n);
		}
		return result;
	}

	private static String localName(Node n) {
		// Nodes created without a namespace have no local name, so the plain node name is used
		// instead.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static String returnText(Element response) {
		List<Element> result = children(response, "return");
		// Text of the first return element, or null when there is none; each caller decides
		// whether that is an error.
		return result.isEmpty() ? null : result.get(0).getTextContent();
	}

	private static <T> List<T> returnList(JAXBContext context, Element response, Class<T> type) throws DAT3Exception {
		List<T> result = new ArrayList<>();
		// Each return element becomes one object in document order; no return elements give an
		// empty list.
		for (Element e : children(response, "return"))
			result.add(unmarshal(context, e, type));
		return result;
	}

	private static <T> T unmarshal(JAXBContext context, Element element, Class<T> type) throws DAT3Exception {
		try {
			// Unmarshalling against the declared type lets the element carry any name; a fresh
			// Unmarshaller per call is needed because Unmarshaller instances are not thread-safe,
			// unlike the shared context.
			return context.createUnmarshaller().unmarshal(element, type).getValue();
		} catch (JAXBException e) {
			throw new DAT3Exception("Die Antwort der DAT konnte nicht gelesen werden", e);
		}
	}

	/**
	 * SOAP-Fault der DAT als {@link SOAPFaultException}, wie sie ein JAX-WS-Client liefert (Code, Meldung, Verursacher).
	 */
	static SOAPFaultException createSOAPFaultException(String code, String string, String actor) {
		// A dynamic proxy implements SOAPFault with only the fault code, string and actor plus
		// toString, hashCode and equals; any other SOAPFault method throws
		// UnsupportedOperationException, so users of the exception may call only those getters.
		SOAPFault fault = (SOAPFault) Proxy.newProxyInstance(DAT3Interface.class.getClassLoader(), new Class<?>[] { SOAPFault.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getFaultCode":
					return code;
				case "getFaultString":
					return string;
				case "getFaultActor":
					return actor;
				case "toString":
					return code + ": " + string;
				case "hashCode":
					// Identity-based hashCode and equals keep the proxy usable in hash collections
					// instead of sending these calls into the default branch.
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		});
		return new SOAPFaultException(fault);
	}

	/**
	 * Inner rather than static, because the header needs the outer instance's credentials and send
	 * needs its address; parameters must be added before send, which serializes the document as it
	 * stands.
	 */
	private class Request {
		private final String path;
		private final String operation;
		private final Document document;
		private final Element params;

		Request(String path, String namespace, String operation) throws DAT3Exception {
			this.path = path;
			this.operation = operation;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				document = factory.newDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e) {
				throw new DAT3Exception(e);
			}
			// Envelope layout: a Header with an authentication element holding number, login and
			// password, then a Body with the operation element in the service namespace.
			Element envelope = document.createElementNS(NS_SOAP, "soapenv:Envelope");
			document.appendChild(envelope);
			Element header = document.createElementNS(NS_SOAP, "soapenv:Header");
			envelope.appendChild(header);
			Element authentication = document.createElementNS(NS_AUTHENTICATION, "auth:authentication");
			header.appendChild(authentication);
			appendText(authentication, "customerNumber", customerNumber);
			appendText(authentication, "customerLogin", customerLogin);
			appendText(authentication, "customerPassword", customerPassword);
			Element body = document.createElementNS(NS_SOAP, "soapenv:Body");
			envelope.appendChild(body);
			Element op = document.createElementNS(namespace, "ns:" + operation);
			body.appendChild(op);
			// Parameters hang under this unqualified request element; add and addObject append to
			// it.
			params = document.createElement("request");
			op.appendChild(params);
		}

		private void appendText(Element parent, String name, String value) {
			Element e = document.createElement(name);
			e.setTextContent(value);
			parent.appendChild(e);
		}

		Request add(String name, Object value) {
			// Collections are expanded recursively, so add("x", [1, 2]) writes <x>1</x><x>2</x>;
			// null values and null entries are skipped, which keeps optional parameters out, and
			// every other value is written via toString().
			if (value instanceof Collection) {
				for (Object o : (Collection<?>) value)
					add(name, o);
			} else if (value != null) {
				appendText(params, name, value.toString());
			}
			return this;
		}

		<T> Request addObject(JAXBContext context, String name, Class<T> type, T value) throws DAT3Exception {
			try {
				// The value is marshalled as an element with the given name and no namespace,
				// appended directly to the request element.
				context.createMarshaller().marshal(new JAXBElement<T>(new QName(name), type, value), params);
			} catch (JAXBException e) {
				throw new DAT3Exception("Die Anfrage an die DAT konnte nicht erstellt werden", e);
			}
			return this;
		}

		Element send() throws DAT3Exception {
			String url = address + path;
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				// Connect timeout 30 s and read timeout 120 s; expiry surfaces as an IOException
				// and thus as the no-connection error.
				con.setConnectTimeout(30000);
				con.setReadTimeout(120000);
				con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				// SOAPAction carries the operation name in double quotes.
				con.setRequestProperty("SOAPAction", "\"" + operation + "\"");
				if (logger.isDebugEnabled())
					logger.debug("DAT-Anfrage " + operation + " an " + url + ":\n" + toString(document).replace(customerPassword, "********"));
				// The output stream is closed before the response code is read, which completes
				// the request.
				try (OutputStream out = con.getOutputStream()) {
					TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
				}
				int status = con.getResponseCode();
				// For error statuses getInputStream throws, so the error stream is read instead,
				// and a SOAP fault sent with HTTP 500 can still be parsed; a null stream means
				// there is no body at all.
				InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
				if (in == null)
					throw new DAT3Exception("Die DAT antwortete mit HTTP " + status + " auf " + operation);
				Document response;
				try (InputStream is = in) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					response = factory.newDocumentBuilder().parse(is);
				}
				if (logger.isDebugEnabled())
					logger.debug("DAT-Antwort auf " + operation + ":\n" + toString(response));
				// The Body is looked up by local name among the envelope's direct children, so any
				// namespace prefix works.
				List<Element> bodies = children(response.getDocumentElement(), "Body");
				Element result = null;
				if (!bodies.isEmpty()) {
					// The first element child of the first Body is the result; whitespace text
					// nodes before it are skipped.
					for (Node n = bodies.get(0).getFirstChild(); n != null && result == null; n = n.getNextSibling()) {
						if (n instanceof Element)
							result = (Element) n;
					}
				}
				// The fault check comes before the status check, so a fault under HTTP 500 reports
				// its code, string and actor rather than the bare status.
				if (result != null && "Fault".equals(localName(result)))
					throw new DAT3Exception(createSOAPFaultException(childText(result, "faultcode"), childText(result, "faultstring"), childText(result, "faultactor")));
				// Any other error status, or a body without an element, is an error even when
				// valid XML was parsed.
				if (status >= 400 || result == null)
					throw new DAT3Exception("Die DAT antwortete mit HTTP " + status + " ohne Ergebnis auf " + operation);
				return result;
			} catch (IOException e) {
				throw new DAT3Exception("Keine Verbindung zur DAT (" + url + "): " + e.getMessage(), e);
			} catch (ParserConfigurationException | SAXException | TransformerException e) {
				throw new DAT3Exception("Fehler in der Kommunikation mit der DAT (" + operation + ")", e);
			}
		}

		private String childText(Element parent, String name) {
			// Text of the first direct child with that local name, or null.
			List<Element> list = children(parent, name);
			return list.isEmpty() ? null : list.get(0).getTextContent();
		}

		/**
		 * Serializes a document to text for debug logging; send calls it only when debug is
		 * enabled.
		 */
		private String toString(Document document) throws TransformerException {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		}
	}
}
