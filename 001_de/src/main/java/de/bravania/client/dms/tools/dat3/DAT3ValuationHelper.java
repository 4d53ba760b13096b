/*
 * Maps a VehicleBean and an optional Customer onto a Dossier built from the valuationservice vxs
 * classes, and provides the JAXB context for marshalling that tree. One static ObjectFactory
 * creates every element. The dossier receives fixed German locale fields, vehicle identity and
 * registration data, then, unless incomplete data is requested, four equipment categories, and
 * finally the owner address. Source values that are null, or a mileage that is not positive, are
 * simply skipped. The JAXB context is created once on demand and reused afterwards.
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.valuationservice.de.dat.vxs.Address;
import _external.dat3.valuationservice.de.dat.vxs.Dossier;
import _external.dat3.valuationservice.de.dat.vxs.EquipSequence;
import _external.dat3.valuationservice.de.dat.vxs.Equipment;
import _external.dat3.valuationservice.de.dat.vxs.EquipmentPosition;
import _external.dat3.valuationservice.de.dat.vxs.FieldDate;
import _external.dat3.valuationservice.de.dat.vxs.FieldInteger;
import _external.dat3.valuationservice.de.dat.vxs.FieldString;
import _external.dat3.valuationservice.de.dat.vxs.FieldString15;
import _external.dat3.valuationservice.de.dat.vxs.FieldString17;
import _external.dat3.valuationservice.de.dat.vxs.FieldString3;
import _external.dat3.valuationservice.de.dat.vxs.FieldString30;
import _external.dat3.valuationservice.de.dat.vxs.FieldString5;
import _external.dat3.valuationservice.de.dat.vxs.ObjectFactory;
import _external.dat3.valuationservice.de.dat.vxs.RegistrationData;
import _external.dat3.valuationservice.de.dat.vxs.TradingData;
import _external.dat3.valuationservice.de.dat.vxs.Vehicle;

import de.bravania.share.Utils;
import de.bravania.shared.basedata.Customer;
import de.bravania.shared.basedata.CustomerType;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class DAT3ValuationHelper {
	/**
	 * Used by every call. Its create methods return new objects, so separate dossiers never share
	 * elements.
	 */
	private static ObjectFactory vxsObjectFactory = new ObjectFactory();

	/**
	 * Null until the first successful getVXSJAXB call, and assigned only under that method's lock.
	 */
	private static JAXBContext vxsJAXBContext;

	/**
	 * Null input returns null, so the caller's setter stores null and the owner field stays empty
	 * instead of getting a FieldString without a value.
	 */
	private static FieldString createFieldString(String s) {
		if (s == null) {
			return null;
		}
		FieldString fieldString = vxsObjectFactory.createFieldString();
		fieldString.setValue(s);
		return fieldString;
	}

	/**
	 * The synchronized check-then-create ensures parallel first callers build only one context. A
	 * JAXBException is rethrown as DAT3Exception and leaves the field null, so a later call
	 * retries the creation.
	 */
	public static synchronized JAXBContext getVXSJAXB() throws DAT3Exception {
		if (vxsJAXBContext == null) {
			try {
				vxsJAXBContext = JAXBContext.newInstance("_external.dat3.valuationservice.de.dat.vxs");
			} catch (JAXBException e) {
				throw new DAT3Exception("Fehler beim Erzeugen des JAXB-Contexts", e);
			}
		}
		return vxsJAXBContext;
	}

	/**
	 * Delegates with withIncompleteData set to false, so equipment positions are written.
	 */
	public static Dossier createDossierWithVehicleAndCustomer(final String contractName, final VehicleBean vehicleBean, final Customer customer) {
		return createDossierWithVehicleAndCustomer(contractName, vehicleBean, customer, false);
	}

	/**
	 * vehicleBean is dereferenced without a null check. With withIncompleteData false, its four
	 * equipment getters must not return null. A null customer simply omits trading data. true
	 * drops all equipment and keeps identity, registration and owner. Every call builds a fresh
	 * Dossier.
	 */
	public static Dossier createDossierWithVehicleAndCustomer(final String contractName, final VehicleBean vehicleBean, final Customer customer, final boolean withIncompleteData) {
		Dossier dossier = vxsObjectFactory.createDossier();

		// These three locale values are constants, independent of the inputs.
		FieldString3 country = vxsObjectFactory.createFieldString3();
		country.setValue("DE");
		dossier.setCountry(country);
		FieldString5 language = vxsObjectFactory.createFieldString5();
		language.setValue("de_DE");
		dossier.setLanguage(language);
		FieldString3 currency = vxsObjectFactory.createFieldString3();
		currency.setValue("EUR");
		dossier.setCurrency(currency);
		FieldString name = vxsObjectFactory.createFieldString();
		// No check on contractName: a null value still creates the name field, with a null
		// content.
		name.setValue(contractName);
		dossier.setName(name);
		Vehicle vehicle = vxsObjectFactory.createVehicle();
		// The vehicle is linked to the dossier first, and the code below fills that same instance
		// in place.
		dossier.setVehicle(vehicle);
		if (vehicleBean.getDatEuropaCode() != null) {
			FieldString15 datecode = vxsObjectFactory.createFieldString15();
			datecode.setValue(vehicleBean.getDatEuropaCode());
			vehicle.setDatECode(datecode);			
		}		
		if (vehicleBean.getVin() != null) {
			FieldString17 vin = vxsObjectFactory.createFieldString17();
			vin.setValue(vehicleBean.getVin());
			vehicle.setVehicleIdentNumber(vin);			
		}
		if (vehicleBean.getDatEuropaCode() != null) {
			FieldString15 ecode = vxsObjectFactory.createFieldString15();
			ecode.setValue(vehicleBean.getDatEuropaCode());
			vehicle.setDatECode(ecode);
		}
		if (vehicleBean.getDatContainer() != null) {
			FieldString5 container = vxsObjectFactory.createFieldString5();
			container.setValue(vehicleBean.getDatContainer());
			vehicle.setContainer(container);
		}
		if (vehicleBean.getDatBauzeit() != null) {
			FieldInteger constructionTime = vxsObjectFactory.createFieldInteger();
			// FieldInteger takes a String, so the construction time is concatenated into text;
			// 5320 is stored as "5320".
			constructionTime.setValue(""+vehicleBean.getDatBauzeit());
			vehicle.setConstructionTime(constructionTime);
		}
		if (vehicleBean.getErstzulassung() != null) {
			FieldDate fieldDate = vxsObjectFactory.createFieldDate();
			// The date text comes from the shared Utils.df_yyyy_MM_dd formatter.
			fieldDate.setValue(Utils.df_yyyy_MM_dd.format(vehicleBean.getErstzulassung()));
			vehicle.setInitialRegistration(fieldDate);
		}
		// Only a positive reading is sent; 0 means no mileage at all, while 85000 becomes "85000".
		if (vehicleBean.getTachostand() > 0) {
			FieldInteger kilometerstand = vxsObjectFactory.createFieldInteger();
			kilometerstand.setValue(""+vehicleBean.getTachostand());
			// Both mileage setters receive one shared FieldInteger object, so a later change to
			// its value affects both fields.
			vehicle.setMileageEstimated(kilometerstand);
			vehicle.setMileageOdometer(kilometerstand);
		}
		if (vehicleBean.getKba() != null) {
			Vehicle.KbaNumbersN kbaNumbersN = vxsObjectFactory.createVehicleKbaNumbersN();
			vehicle.setKbaNumbersN(kbaNumbersN);
			// Exactly one KBA number, the bean's, is added to the freshly attached list.
			kbaNumbersN.getKbaNumber().add(vehicleBean.getKba());
		}
		if (vehicleBean.getKennzeichen() != null) {
			RegistrationData registrationData = vxsObjectFactory.createRegistrationData();
			FieldString30 licenseNumber = vxsObjectFactory.createFieldString30();
			licenseNumber.setValue(vehicleBean.getKennzeichen());
			registrationData.setLicenseNumber(licenseNumber);
			vehicle.setRegistrationData(registrationData);
		}

		// For each non-empty category, the vehicle's single Equipment is fetched or created and
		// the category's own EquipSequence is fetched or created, so the categories share one
		// Equipment but never one sequence.
		if (!withIncompleteData) {
			if (vehicleBean.getSonderausstattungen().size() > 0) {
				Equipment equipment = vehicle.getEquipment();
				if (equipment == null) {
					equipment = vxsObjectFactory.createEquipment();
					vehicle.setEquipment(equipment);
				}
				EquipSequence equipSequence = equipment.getSpecialEquipment();
				if (equipSequence == null) {
					equipSequence = vxsObjectFactory.createEquipSequence();
					equipment.setSpecialEquipment(equipSequence);
				}
				List<EquipmentPosition> equipmentPositions = equipSequence.getEquipmentPosition();
				// Bean order is preserved. Each position stores the id via string concatenation
				// and the description; an id of 12345 becomes "12345".
				for (VehicleBean.Ausstattung ausstattung : vehicleBean.getSonderausstattungen()) {
					EquipmentPosition position = vxsObjectFactory.createEquipmentPosition();
					FieldInteger id = vxsObjectFactory.createFieldInteger();
					id.setValue(""+ausstattung.getId());
					position.setDatEquipmentId(id);
					FieldString bezeichnung = vxsObjectFactory.createFieldString();
					bezeichnung.setValue(ausstattung.getBezeichnung());
					position.setDescription(bezeichnung);
					equipmentPositions.add(position);
				}
			}
			// getSerienausstattungen fills the series sequence in the same way.
			if (vehicleBean.getSerienausstattungen().size() > 0) {
				Equipment equipment = vehicle.getEquipment();
				if (equipment == null) {
					equipment = vxsObjectFactory.createEquipment();
					vehicle.setEquipment(equipment);
				}
				EquipSequence equipSequence = equipment.getSeriesEquipment();
				if (equipSequence == null) {
					equipSequence = vxsObjectFactory.createEquipSequence();
					equipment.setSeriesEquipment(equipSequence);
				}
				List<EquipmentPosition> equipmentPositions = equipSequence.getEquipmentPosition();
				for (VehicleBean.Ausstattung ausstattung : vehicleBean.getSerienausstattungen()) {
					EquipmentPosition position = vxsObjectFactory.createEquipmentPosition();
					FieldInteger id = vxsObjectFactory.createFieldInteger();
					id.setValue(""+ausstattung.getId());
					position.setDatEquipmentId(id);
					FieldString bezeichnung = vxsObjectFactory.createFieldString();
					bezeichnung.setValue(ausstattung.getBezeichnung());
					position.setDescription(bezeichnung);
					equipmentPositions.add(position);
				}
			}
			if (vehicleBean.getZusatzausstattungen().size() > 0) {
				Equipment equipment = vehicle.getEquipment();
				if (equipment == null) {
					equipment = vxsObjectFactory.createEquipment();
					vehicle.setEquipment(equipment);
				}
				EquipSequence equipSequence = equipment.getAdditionalEquipment();
				if (equipSequence == null) {
					equipSequence = vxsObjectFactory.createEquipSequence();
					equipment.setAdditionalEquipment(equipSequence);
				}
				List<EquipmentPosition> equipmentPositions = equipSequence.getEquipmentPosition();
				for (VehicleBean.Ausstattung ausstattung : vehicleBean.getZusatzausstattungen()) {
					EquipmentPosition position = vxsObjectFactory.createEquipmentPosition();
					FieldInteger id = vxsObjectFactory.createFieldInteger();
					id.setValue(""+ausstattung.getId());
					position.setDatEquipmentId(id);
					FieldString bezeichnung = vxsObjectFactory.createFieldString();
					bezeichnung.setValue(ausstattung.getBezeichnung());
					position.setDescription(bezeichnung);
					equipmentPositions.add(position);
				}
			}
			// getSerienausstattungenDeselektiert fills the deselected-series sequence, separate
			// from the selected categories.
			if (vehicleBean.getSerienausstattungenDeselektiert().size() > 0) {
				Equipment equipment = vehicle.getEquipment();
				if (equipment == null) {
					equipment = vxsObjectFactory.createEquipment();
					vehicle.setEquipment(equipment);
				}
				EquipSequence equipSequence = equipment.getDeselectedSeriesEquipment();
				if (equipSequence == null) {
					equipSequence = vxsObjectFactory.createEquipSequence();
					equipment.setDeselectedSeriesEquipment(equipSequence);
				}
				List<EquipmentPosition> equipmentPositions = equipSequence.getEquipmentPosition();
				for (VehicleBean.Ausstattung ausstattung : vehicleBean.getSerienausstattungenDeselektiert()) {
					EquipmentPosition position = vxsObjectFactory.createEquipmentPosition();
					FieldInteger id = vxsObjectFactory.createFieldInteger();
					id.setValue(""+ausstattung.getId());
					position.setDatEquipmentId(id);
					FieldString bezeichnung = vxsObjectFactory.createFieldString();
					bezeichnung.setValue(ausstattung.getBezeichnung());
					position.setDescription(bezeichnung);
					equipmentPositions.add(position);
				}
			}
		}

		// Owner data exists only when a customer is given; otherwise the dossier has no
		// TradingData.
		if (customer != null) {
			TradingData tradingData = vxsObjectFactory.createTradingData();
			dossier.setTradingData(tradingData);
			Address owner = vxsObjectFactory.createAddress();
			tradingData.setOwner(owner);

			// For GESCHAEFT, the owner gets the "titleCompany" key and the company name but no
			// personal names. All other types take the salutation branch and names.
			if (customer.getCustomerType() == CustomerType.GESCHAEFT) {
				owner.setTitle(createFieldString("titleCompany"));
				owner.setCompanyName(createFieldString(customer.getCompanyName()));
			} else {
				// Switching on a null salutation throws NullPointerException. Constants other than
				// HERR and FRAU fall through with no title.
				switch (customer.getSalutation()) {
					case HERR:
						owner.setTitle(createFieldString("titleMr"));
						break;
					case FRAU:
						owner.setTitle(createFieldString("titleMrs"));
						break;
				}
				owner.setFirstName(createFieldString(customer.getFirstName()));				
				owner.setLastName(createFieldString(customer.getLastName()));				
			}

			// These address and number fields are shared by both branches, and a null source value
			// leaves its field empty.
			owner.setStreet(createFieldString(customer.getStreet()));
			owner.setStreetNumber(createFieldString(customer.getStreetNumber()));
			owner.setStreetCity(createFieldString(customer.getCity()));
			owner.setStreetZipCode(createFieldString(customer.getZipCode()));
			owner.setExtCustomerNumber(createFieldString(customer.getCustomerNumber()));
			owner.setTaxNumber(createFieldString(customer.getTaxNumber()));
		}

		return dossier;

	}

}
