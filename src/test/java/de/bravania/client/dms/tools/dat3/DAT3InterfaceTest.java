/*
 * Exercises DAT3Interface's SOAP calls against a DatStandin loaded from stubs/dat/dat-data.json.
 * It is started once for the class on a free port and made reachable by setting
 * DAT3Interface.ADDRESS_PROPERTY to its address. Each test builds its own DAT3Interface from
 * customer number, login and password. Failures arrive as DAT3Exception wrapping a
 * SOAPFaultException, whose fault code and string the tests compare. Covered are login faults,
 * identification by VIN and KBA key, the stepwise vehicle selection ending in a code, and contract
 * and valuation creation, listing and download.
 */
package de.bravania.client.dms.tools.dat3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ClaimAttributes;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.NetworkType;
import _external.dat3.valuationservice.eu.dat.myclaim.soap.v2.valuationservice.CreateValuationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByKbaResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByVinResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.ReleaseRestriction;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.VINEquipment;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.IntegerStringPair;

import de.bravania.shared.basedata.Customer;
import de.bravania.shared.basedata.CustomerType;
import de.bravania.stubs.dat.DatStandin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.ws.soap.SOAPFaultException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DAT3Interface against the DAT stand-in: login, identification, selection cascade, contracts and valuations.
 */
public class DAT3InterfaceTest {

	/**
	 * Shared by all tests; created and started in start, shut down in stop.
	 */
	private static DatStandin standin;

	@BeforeClass
	public static void start() throws Exception {
		standin = new DatStandin(new File("stubs/dat/dat-data.json"));
		// Port 0 lets the service take a free port; getAddress then reports the real one, which is
		// why the property is set only after start.
		standin.start(0);
		System.setProperty(DAT3Interface.ADDRESS_PROPERTY, standin.getAddress());
	}

	@AfterClass
	public static void stop() {
		standin.stop();
		// Clearing the property keeps later test classes in the same JVM from being pointed at the
		// stopped service.
		System.clearProperty(DAT3Interface.ADDRESS_PROPERTY);
	}

	/**
	 * Calls listAvailableNetworkTypes with the given credentials and expects it to fail. The
	 * SOAPFaultException is taken from the DAT3Exception's cause so callers can compare its fault
	 * code and string. The return after fail exists only because the compiler does not know that
	 * fail always throws.
	 */
	private static SOAPFaultException loginFault(String customerNumber, String login, String password) {
		try {
			new DAT3Interface(customerNumber, login, password).listAvailableNetworkTypes(ContractType.Fahrzeuginstandsetzung, ContractType.Bewertung);
			fail("login accepted");
			return null;
		} catch (DAT3Exception e) {
			assertTrue(e.getCause() instanceof SOAPFaultException);
			return (SOAPFaultException) e.getCause();
		}
	}

	@Test
	public void wrongLoginAnswersTheFaultsThePaneTellsApart() throws Exception {
		// A known user with a wrong password and an unknown user get different fault strings,
		// which is what lets a caller tell them apart. The right password then lists DAT and ANIA
		// for repair contracts.
		SOAPFaultException wrongPassword = loginFault("3100000", "werkstatt", "falsch");
		assertEquals("dat:Server.authorizationFailed", wrongPassword.getFault().getFaultCode());
		assertEquals("Signature is not valid", wrongPassword.getFault().getFaultString());
		SOAPFaultException unknownUser = loginFault("3100000", "niemand", "dat3test");
		assertEquals("de.dat.sphinx.global.exception.AuthorizationException", unknownUser.getFault().getFaultString());
		assertEquals(Arrays.asList(NetworkType.DAT, NetworkType.ANIA),
				new DAT3Interface("3100000", "werkstatt", "dat3test").listAvailableNetworkTypes(ContractType.Fahrzeuginstandsetzung));
	}

	@Test
	public void identifiesByVinAndKbaAndThroughTheCascade() throws Exception {
		DAT3Interface dat3 = new DAT3Interface("3100000", "werkstatt", "dat3test");
		// The VIN yields exactly one dossier. findTargetCountryInformation picks the country entry
		// from its vehicle, and getCountryFromAvNumberDat maps that entry's number to a country
		// name.
		GetVehicleIdentificationByVinResponse.VXS byVin = dat3.getVehicleIdentificationByVin("WAUZZZF40JA000002", ReleaseRestriction.REPAIR);
		assertEquals(1, byVin.getDossier().size());
		VINEquipment country = dat3.findTargetCountryInformation(byVin.getDossier().get(0).getVehicle());
		assertEquals("99957", country.getAvNumberDat().getValue());
		assertEquals("Österreich", dat3.getCountryFromAvNumberDat(country));

		// The KBA key matches two dossiers, and the first vehicle records that it was identified
		// through the KBA source.
		GetVehicleIdentificationByKbaResponse.VXS byKba = dat3.getVehicleIdentificationByKba("0588/BFZ", ReleaseRestriction.REPAIR);
		assertEquals(2, byKba.getDossier().size());
		assertEquals("IDENTIFICATIONSOURCE_KBA", byKba.getDossier().get(0).getVehicle().getIdentificationSource());

		// the cascade of VehicleIdentificationPane: manufacturer, base model, sub model, then one option level after another
		Integer from = dat3.date2ConstructionTime(dat3.constructionTime2Date(1420));
		// Converting 1420 to a date and back returns 1420, and that value is then passed as both
		// ends of the time window in every selection call.
		assertEquals(Integer.valueOf(1420), from);
		// Each level is asked with the keys chosen above it. The first base model key, 34, feeds
		// getSubModels, and its first key, 37, feeds every option level; getBaseModels gets null
		// in the slot that getSubModels fills with 34.
		List<IntegerStringPair> manufacturers = dat3.getManufacturers(Restriction.ALL, 1, from, from);
		assertEquals(2, manufacturers.size());
		assertEquals(34, dat3.getBaseModels(Restriction.ALL, 1, 6, null, from, from).get(0).getKey());
		assertEquals(37, dat3.getSubModels(Restriction.ALL, 1, 6, 34, from, from).get(0).getKey());
		// The option levels share the selected list: with nothing chosen there are two engine
		// options. After 1102 is added, the gearing level narrows to one entry and the wheel base
		// level offers none.
		List<Integer> selected = new ArrayList<>();
		assertEquals(2, dat3.getEngineOptions(Restriction.ALL, 1, 6, 34, 37, selected, from, from).size());
		selected.add(1102);
		List<IntegerStringPair> gearing = dat3.getGearingOptions(Restriction.ALL, 1, 6, 34, 37, selected, from, from);
		assertEquals(1, gearing.size());
		assertEquals("7-Gang S tronic", gearing.get(0).getValue());
		assertEquals(0, dat3.getWheelBaseOptions(Restriction.ALL, 1, 6, 34, 37, selected, from, from).size());
		// compileDatECode turns the chosen keys into the code taken by getConstructionPeriods and
		// getVehicleData. The earliest construction time from the periods, 1397, is then passed to
		// getVehicleData, which reports 140 kW.
		String datECode = dat3.compileDatECode(Restriction.ALL, 1, 6, 34, 37, selected);
		assertEquals("010600340370002", datECode);
		assertEquals(Integer.valueOf(1397), dat3.getConstructionPeriods(Restriction.ALL, datECode, null).getConstructionTimeMin());
		assertEquals(Integer.valueOf(140), dat3.getVehicleData(Restriction.ALL, datECode, null, 1397).getVehicle().getTechInfo().getPowerKw());
	}

	@Test
	public void createsListsAndImportsContracts() throws Exception {
		DAT3Interface dat3 = new DAT3Interface("3100000", "werkstatt", "dat3test");
		// The vehicle carries VIN, registration number and code; the business customer has only a
		// company name, which the stored contract later reports as owner.
		VehicleBean vehicle = new VehicleBean();
		vehicle.setVin("WVWZZZAUZKW000003");
		vehicle.setKennzeichen("S-XY 42");
		vehicle.setDatEuropaCode("014400450110001");
		Customer customer = new Customer();
		customer.setCustomerType(CustomerType.GESCHAEFT);
		customer.setCompanyName("Autohaus Muster GmbH");

		// The first argument is 0 here, and the returned id identifies the created contract in the
		// lookups below.
		long id = dat3.createOrUpdateContract(0L, ContractType.Fahrzeuginstandsetzung, "DAT", "Reparatur", vehicle, customer).getReturn();
		ClaimAttributes attributes = new ClaimAttributes();
		attributes.setVin("WVWZZZAUZKW000003");
		// Filtered by contract type, network and the VIN attribute, the list holds two entries,
		// and the first is the contract just created, with status erfasst.
		List<ContractOverview> list = dat3.listContracts(null, Arrays.asList(ContractType.Fahrzeuginstandsetzung), Arrays.asList("DAT"), null, null, null, 20, 0, attributes);
		assertEquals(id, list.get(0).getContractId());
		assertEquals("erfasst", list.get(0).getStatusName());
		assertEquals(2, list.size());
		assertEquals("Autohaus Muster GmbH", dat3.getContract(id).getDossier().getTradingData().getOwner().getCompanyName().getValue());

		// The valuation's id comes back as the dossier id string and is parsed to a long.
		// Downloading with true fails with the WrongCoverage validation fault, while false returns
		// the dossier with the registration number that was sent.
		CreateValuationResponse valuation = dat3.createValuation("DAT", "Bewertung", vehicle, customer);
		long valuationId = Long.parseLong(valuation.getVXS().getDossier().get(0).getDossierId().getValue());
		try {
			dat3.getValuation(valuationId, true);
			fail("incomplete valuation downloaded");
		} catch (DAT3Exception e) {
			assertEquals("dat:validation.WrongCoverage", ((SOAPFaultException) e.getCause()).getFault().getFaultCode());
		}
		assertEquals("S-XY 42", dat3.getValuation(valuationId, false).getDossier().get(0).getVehicle().getRegistrationData().getLicenseNumber().getValue());
		// For this valuation createClaimURL only has to return some value.
		assertNotNull(dat3.createClaimURL("DAT", valuationId, ContractType.Bewertung, false));
	}
}
