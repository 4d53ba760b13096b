/*
 * Serves generic DMS requests, but only the method "showInterfaceDialog"; any other method is
 * rejected with NO_SUCH_METHOD. The request is first archived as a trace file. Its JSON params are
 * then checked and mapped into a VehicleBean and an optional Customer, and both are passed to a
 * DAT3Pane dialog. The DAT3Return from the dialog becomes a JSON result; any result file is
 * archived and moved to the DMS tmp path, and the response is archived before it is returned.
 * Every stored file goes to file server "M104" with the DAT3 tag and expires after the configured
 * trace keep days.
 */
package de.bravania.client.dms.tools.dat3;

import de.renvofen.commons.FileUtils;
import de.renvofen.commons.JSONUtils;
import de.bravania.client.Client;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.share.Utils;
import de.bravania.shared.ErrorCode;
import de.bravania.shared.basedata.Customer;
import de.bravania.shared.basedata.CustomerType;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DAT3MessageReceiver implements GenericMessageReceiver {
	public final static String ServiceName = "DAT3";
	
	private static Logger logger = Logger.getLogger(DAT3MessageReceiver.class);
	/**
	 * Four digits, an optional slash, then three digits or three capital letters, with anything
	 * after that ignored. The input is uppercased first, so "0603abc9" gives groups "0603" and
	 * "ABC", stored as "0603/ABC".
	 */
	private static Pattern kbaFormat = Pattern.compile("([0-9]{4})/?([0-9]{3}|[A-Z]{3}).*");
	/**
	 * Used with matches(), so the whole value must be exactly 17 digits or capital letters.
	 */
	private static Pattern vinFormat = Pattern.compile("[0-9A-Z]{17}");
	
	private Client client;
	
	public DAT3MessageReceiver(Client client) {
		this.client = client;
	}
	
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException {
		if("showInterfaceDialog".equals(request.getMethod())) {
			DatabaseFileServer fileServer = client.getDatabaseEngine().getFileServer("M104");
			try {
				// The request is stored before any validation, so rejected requests still leave a
				// trace file.
				fileServer.createDatabaseFileBuilder()
					.from(request.toString())
					.setName("request.json")
					.setMediaType("text/json")
					.autoDeleteIn(Duration.ofDays(fileServer.getTracefilesKeepDays()))
					.setCompanyCode(dmsSession.getLoginSession().getMitarbeiter().getCompanyCode())
					.withMetadata(fileServer.createMetadataBuilder()
						.setDirection(Metadata.Direction.Local)
						.isTraceFile()
						.isArchiveFile()
						.addTag("DAT3")
						.build()
					)
					.build();
				
				
				// Check parameters
				JSONObject params = request.getParams(); 
				// Presence is checked before getJSONObject so that a missing key produces
				// PARAMETER_MISSING instead of a JSONException.
				if(!params.has("interface-params")) {
					logger.error("Kein interface-params angegeben");
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "interface-params");
				}
				if(!params.has("fahrzeug")) {
					logger.error("Kein fahrzeug angegeben");
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "fahrzeug");
				}
				
				JSONObject interfaceParams;
				JSONObject fahrzeug;
				JSONObject halter = null;

				interfaceParams = params.getJSONObject("interface-params");
				fahrzeug = params.getJSONObject("fahrzeug");
				// isNull is true both for a missing key and for JSON null; either way halter stays
				// null and no customer is built.
				if(!params.isNull("halter")) {
					halter = params.getJSONObject("halter"); 
				}

				if(!interfaceParams.has("origin")) {
					logger.error("Kein interface-params/origin angegeben");
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "interface-params/origin");
				}
				if(!interfaceParams.has("provider")) {
					logger.error("Kein interface-params/provider angegeben");
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "interface-params/provider");
				}
				if(!interfaceParams.has("customerNumber")) {
					logger.error("Kein interface-params/customerNumber angegeben");
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "interface-params/customerNumber");
				}
				
				String origin = interfaceParams.getString("origin");
				// valueOf throws IllegalArgumentException for an unknown origin name, and that
				// exception is not caught here.
				DAT3Pane.CallOrigin callOrigin = DAT3Pane.CallOrigin.valueOf(origin);
				int provider = interfaceParams.getInt("provider");
				String customerNumber = interfaceParams.getString("customerNumber");
				
				// Any provider other than 1 ends the request before the dialog is built.
				if(provider!=1) {
					throw new GenericException(ErrorCode.UNSPECIFIED, "Derzeit wird nur der Provider '1' unterstützt");
				}

				// Init vehicle bean
				VehicleBean vehicle = new VehicleBean();
				
				vehicle.setHersteller(JSONUtils.getStringOrNull(fahrzeug, "hersteller"));
				vehicle.setTyp(JSONUtils.getStringOrNull(fahrzeug, "typ-bezeichnung"));
				vehicle.setVersion(JSONUtils.getStringOrNull(fahrzeug, "version"));
				vehicle.setKennzeichen(JSONUtils.getStringOrNull(fahrzeug, "kennzeichen"));
				vehicle.setHubraum(JSONUtils.getIntOrNull(fahrzeug, "hubraum"));
				vehicle.setKw(JSONUtils.getIntOrNull(fahrzeug, "kilowatt"));
				vehicle.setTachostand(JSONUtils.getIntOrNull(fahrzeug, "tachostand"));
				vehicle.setDatBauzeit(JSONUtils.getIntegerOrNull(fahrzeug, "dat-bauzeit"));
				
				
				String vin = JSONUtils.getStringOrNull(fahrzeug, "fahrgestellnummer");
				String kba = JSONUtils.getStringOrNull(fahrzeug, "kba-nummer");
				String erstzulasseung = JSONUtils.getStringOrNull(fahrzeug, "erstzulassung");
				String europacode = JSONUtils.getStringOrNull(fahrzeug, "dat-europa-code");
				String datContainer = JSONUtils.getStringOrNull(fahrzeug, "dat-container");
				
				// The VIN is trimmed and uppercased before the check. An invalid VIN is only
				// logged and dropped, and the request continues without it.
				if(vin!=null) {
					vin = vin.trim().toUpperCase();
					Matcher m = vinFormat.matcher(vin);
					if(m.matches()) {
						vehicle.setVin(vin);
					} else {
						logger.warn("Die VIN '"+vin+"' ist nicht gültig und wird ignoriert");
					}
				}
				// Unlike the VIN, the value is not trimmed, and a non-matching value is dropped
				// without logging. "0603/123" stays "0603/123".
				if(kba!=null) {
					kba = kba.toUpperCase();
					Matcher m = kbaFormat.matcher(kba);
					if(m.matches()) {
						vehicle.setKba(m.group(1)+"/"+m.group(2));
					}
				}
				if(erstzulasseung!=null) {
					// A ParseException from the shared date format is reported as
					// PARAMETER_FORMAT_ERROR by the catch below.
					vehicle.setErstzulassung(Utils.df_ddMMyyyyHHmmss.parse(erstzulasseung));
				}
				if(europacode!=null) {
					// A wrong length here fails the whole request, whereas a bad VIN or
					// dat-container is only ignored.
					if(europacode.length()!=15) {
						throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "dat-europa-code ist nicht 15-stellig");
					}
					vehicle.setDatEuropaCode(europacode);
				}
				
				if(datContainer!=null) {
					if(datContainer.length()==5) {
						vehicle.setDatContainer(datContainer);
					} else {
						logger.warn("Der dat-container ist nicht 5-stellig und wird ignoriert");
					}
				}

				
				// Each of the four lists is optional. Every entry must have an int "id" and a
				// string "bezeichnung", otherwise a JSONException aborts the request.
				if(fahrzeug.has("ausstattungen")) {
					JSONObject ausstattungen = fahrzeug.getJSONObject("ausstattungen");
					if(ausstattungen.has("serienausstattungen")) {
						JSONArray array = ausstattungen.getJSONArray("serienausstattungen");
						for(int i=0;i<array.length(); i++) {
							JSONObject ausstattung = array.getJSONObject(i);
							vehicle.getSerienausstattungen().add(new VehicleBean.Ausstattung(ausstattung.getInt("id"), ausstattung.getString("bezeichnung")));
						}
					}
					
					if(ausstattungen.has("serienausstattungen-deselektiert")) {
						JSONArray array = ausstattungen.getJSONArray("serienausstattungen-deselektiert");
						for(int i=0;i<array.length(); i++) {
							JSONObject ausstattung = array.getJSONObject(i);
							vehicle.getSerienausstattungenDeselektiert().add(new VehicleBean.Ausstattung(ausstattung.getInt("id"), ausstattung.getString("bezeichnung")));
						}
					}

					if(ausstattungen.has("sonderausstattungen")) {
						JSONArray array = ausstattungen.getJSONArray("sonderausstattungen");
						for(int i=0;i<array.length(); i++) {
							JSONObject ausstattung = array.getJSONObject(i);
							vehicle.getSonderausstattungen().add(new VehicleBean.Ausstattung(ausstattung.getInt("id"), ausstattung.getString("bezeichnung")));
						}
					}
					
					if(ausstattungen.has("zusatzausstattungen")) {
						JSONArray array = ausstattungen.getJSONArray("zusatzausstattungen");
						for(int i=0;i<array.length(); i++) {
							JSONObject ausstattung = array.getJSONObject(i);
							vehicle.getZusatzausstattungen().add(new VehicleBean.Ausstattung(ausstattung.getInt("id"), ausstattung.getString("bezeichnung")));
						}
					}
				}
				

				Customer customer = null;
				// A holder requires "kundentyp": "G" maps to GESCHAEFT and "P" to PRIVAT. A
				// missing type gives PARAMETER_MISSING, any other value gives
				// PARAMETER_FORMAT_ERROR.
				if(halter!=null) {
					customer = new Customer();

					String kundentyp = JSONUtils.getStringOrNull(halter, "kundentyp");
					if(kundentyp==null) {
						logger.error("Kein Kundentyp angegeben");
						throw new GenericException(ErrorCode.PARAMETER_MISSING, "halter/kundentyp");
					}
					
					switch (kundentyp) {
					case "G":
						customer.setCustomerType(CustomerType.GESCHAEFT);
						break;

					case "P":
						customer.setCustomerType(CustomerType.PRIVAT);
						break;

					default:
						logger.error("Kundentyp unbekannt: "+halter.getString("kundentyp"));
						throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "halter/kundentyp");
					}
					
					customer.setSalutation(JSONUtils.getStringOrNull(halter, "anrede"));
					customer.setName(JSONUtils.getStringOrNull(halter, "name1"), JSONUtils.getStringOrNull(halter, "name2"));
					customer.setStreet(JSONUtils.getStringOrNull(halter, "strasse"));
					customer.setStreetNumber(JSONUtils.getStringOrNull(halter, "hausnummer"));
					customer.setZipCode(JSONUtils.getStringOrNull(halter, "plz"));
					customer.setCity(JSONUtils.getStringOrNull(halter, "ort"));
					customer.setCustomerNumber(JSONUtils.getStringOrNull(halter, "kundennummer"));
					customer.setTaxNumber(JSONUtils.getStringOrNull(halter, "steueridentnummer"));
				}
				
				// The dialog receives the vehicle and a customer that may be null. A DAT3Exception
				// from it is reported as UNSPECIFIED.
				DAT3Pane pane = new DAT3Pane(client, dmsSession.getLoginSession(), customerNumber, callOrigin);
				DAT3Return result = pane.showDialog(vehicle, customer);
				
				JSONObject response = new JSONObject();
				// The return type alone sets "result". Both approved variants use "approved" and
				// differ only in "responseType" and in the debug log.
				if(result.getReturnType()==DAT3Return.ReturnType.CANCELLED) {
					response.put("result", "cancelled");
					
				} else if(result.getReturnType()==DAT3Return.ReturnType.ASYNCHRONOUS) {
					response.put("result", "asynchronous");
					
				} else if(result.getReturnType()==DAT3Return.ReturnType.APPROVED_CONTRACT) {
					response.put("result", "approved");
					// Contract results take their type from the DAT3Return, whereas
					// identifications always use "Identifikation".
					response.put("responseType", result.getContractType());
			
					File file = result.getFile();
					// A missing result file is only logged. The response still says "approved" but
					// has no "responseFile".
					if(file!=null && file.exists()) {
						fileServer.createDatabaseFileBuilder()
							.from(file)
							.setName("result.xml")
							.setMediaType("text/xml")
							.autoDeleteIn(Duration.ofDays(fileServer.getTracefilesKeepDays()))
							.setCompanyCode(dmsSession.getLoginSession().getMitarbeiter().getCompanyCode())
							.withMetadata(fileServer.createMetadataBuilder()
								.setDirection(Metadata.Direction.Local)
								.withDescription("Rückgabedatei an das DMS nach der Verarbeitung der DAT3-Schnittstelle")
								.isArchiveFile()
								.addTag("DAT3")
								.build()
							)
							.build();
						
						// The file is archived first, while it is still at its original path, and
						// then moved into the DMS tmp directory. Only the bare file name goes into
						// the response.
						File tmpFile = new File(client.getDMSEnvironment().getTmpPath(), file.getName());
						FileUtils.move(file, tmpFile);
						
						response.put("responseFile", tmpFile.getName());
						logger.debug("Rückmeldedatei: "+file.getAbsolutePath());
					} else {
						logger.error("Es gab keine Rückgabedatei!");
					}
					
				} else if(result.getReturnType()==DAT3Return.ReturnType.APPROVED_IDENTIFICATION) {
					response.put("result", "approved");
					response.put("responseType", "Identifikation");
					
					File file = result.getFile();
					// Same archiving and move as for contracts, but without the debug log.
					if(file!=null && file.exists()) {
						fileServer.createDatabaseFileBuilder()
							.from(file)
							.setName("result.xml")
							.setMediaType("text/xml")
							.autoDeleteIn(Duration.ofDays(fileServer.getTracefilesKeepDays()))
							.setCompanyCode(dmsSession.getLoginSession().getMitarbeiter().getCompanyCode())
							.withMetadata(fileServer.createMetadataBuilder()
								.setDirection(Metadata.Direction.Local)
								.withDescription("Rückgabedatei an das DMS nach der Verarbeitung der DAT3-Schnittstelle")
								.isArchiveFile()
								.addTag("DAT3")
								.build()
							)
							.build();
						
						File tmpFile = new File(client.getDMSEnvironment().getTmpPath(), file.getName());
						FileUtils.move(file, tmpFile);
						
						response.put("responseFile", tmpFile.getName());
					} else {
						logger.error("Es gab keine Rückgabedatei!");
					}
					
				} else {
					// Any other return type is reported as "unknown" rather than as an error.
					response.put("result", "unknown");
				}
				
				
				GenericResponse genericResponse = new GenericResponse(response);
				// The response is archived in the same way as the request, so each handled call
				// leaves a request.json and response.json pair.
				fileServer.createDatabaseFileBuilder()
					.from(genericResponse.toString())
					.setName("response.json")
					.setMediaType("text/json")
					.autoDeleteIn(Duration.ofDays(fileServer.getTracefilesKeepDays()))
					.setCompanyCode(dmsSession.getLoginSession().getMitarbeiter().getCompanyCode())
					.withMetadata(fileServer.createMetadataBuilder()
						.setDirection(Metadata.Direction.Local)
						.isTraceFile()
						.isArchiveFile()
						.addTag("DAT3")
						.build()
					)
					.build();
				
				return genericResponse;
			} catch (DAT3Exception e) {
				// IOException, which can come from storing or moving files, is grouped with
				// DAT3Exception under UNSPECIFIED. Only parse errors keep a format-specific code.
				throw new GenericException(ErrorCode.UNSPECIFIED, e);
			} catch (IOException e) {
				throw new GenericException(ErrorCode.UNSPECIFIED, e);
			} catch (ParseException e) {
				throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e);
			} catch (DatabaseFileException e) {
				throw new GenericException("Fehler beim Speichern der Daten in der Datenbank", e);
			}
		} else {
			// Every method name except "showInterfaceDialog" ends up here, and nothing is archived
			// for it.
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getMethod());
		}			
	}

}
