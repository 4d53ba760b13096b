/*
 * Lets the user identify a vehicle by stepping through a chain of dependent combo boxes, and
 * returns the resulting code from a modal dialog. Manufacturer, base type and sub type are loaded
 * first, then seven equipment levels follow; each query takes the choices above it and the
 * model-year bounds. Choosing on the last level asks dat3 to compile the code, which enables the
 * approve button. Every remote call runs on a new thread and hands its results back to the event
 * dispatch thread, while the shared flag ignoreIdentificationComboboxEvents mutes combo-box
 * listeners while lists are cleared and refilled. A model-year change or an edit of the favourite
 * manufacturers restarts everything through reset().
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.BaseModelResult;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.IntegerStringPair;

import de.renvofen.commons.ReturnObject;
import de.renvofen.commons.Utils;
import de.bravania.client.dms.tools.dat3.ui.EditAbstractIdNameListDialog;
import de.bravania.client.dms.tools.dat3.ui.ErrorMessagePanel;
import de.bravania.client.dms.tools.dat3.ui.IdentificationPanel;
import de.bravania.client.server.ServerConfig;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;

import java.awt.Dialog;
import java.awt.event.ItemEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class VehicleIdentificationPane extends IdentificationPanel {

	/**
	 * Zeigt das Identifikations-Panel an.
	 * 
	 * @return Liefert den DAT-ECode des identifizierten Fahrzeugs oder {@code null}, wenn kein Fahrzeug identifiziert wurde.
	 */
	public static String showIdentificationPane(JComponent parent, DAT3Interface dat3, String dat3Netzwerk, ServerConfig config) {
		// Constructing the pane already runs initUI and reset(), so the manufacturer query is
		// under way before the dialog opens. showDialog blocks until the dialog is disposed.
		VehicleIdentificationPane pane = new VehicleIdentificationPane(parent, dat3, dat3Netzwerk, config);
		return pane.showDialog();
	}
	
	private static Logger logger = Logger.getLogger(VehicleIdentificationPane.class);
	
	/**
	 * Only used to position the dialog.
	 */
	private JComponent parent;
	
	/**
	 * Sorts the given list in place by the natural order of each pair's value, so the caller's own
	 * list is reordered. It is used for manufacturers, sub types and equipment options.
	 */
	private static void orderAlphabetical(List<IntegerStringPair> list) {
		Collections.sort(list, (x, y) -> x.getValue().compareTo(y.getValue()));
	}
	
	private DAT3Interface dat3 = null;
	private String dat3Netzwerk;
	/**
	 * Source of the manufacturer-favorites int array, which is read whenever the manufacturer list
	 * is built and written by the favourites button.
	 */
	private ServerConfig config;
	
	/**
	 * One context per combo box. initUI links each one to the one above it, from manufacturer down
	 * to equipment line, and refreshEquipment compares these references to decide which query to
	 * run.
	 */
	private LinkedComboboxContext<KeyValueIntegerItem> herstellerComboboxContext;
	private LinkedComboboxContext<KeyValueIntegerItem> haupttypComboboxContext;
	private LinkedComboboxContext<KeyValueIntegerItem> untertypComboboxContext;
	private LinkedComboboxContext<KeyValueIntegerItem> motorComboboxContext;
	private LinkedComboboxContext<KeyValueIntegerItem> karosserieComboboxContext;
	private LinkedComboboxContext<KeyValueIntegerItem> getriebeComboboxContext;
	private LinkedComboboxContext<KeyValueIntegerItem> radstandComboboxContext;
	private LinkedComboboxContext<KeyValueIntegerItem> antriebsartComboboxContext;
	private LinkedComboboxContext<KeyValueIntegerItem> federungsartComboboxContext;
	private LinkedComboboxContext<KeyValueIntegerItem> ausstattungslinieComboboxContext;

	
	/**
	 * Created in showDialog. Approve and cancel dispose it, and it is the owner of the favourites
	 * editor.
	 */
	private StandardDialog dialog;
	
	/**
	 * Construction-time bounds from dat3.date2ConstructionTime for the chosen model-year option.
	 * Null means no bound, and both values go into every list query.
	 */
	private Integer modelljarhVon = null;
	private Integer modelljarhBis = null;

	/**
	 * Model of the manufacturer box, handed to the root context in initUI.
	 */
	private HerstellerComboboxModel herstellerComboboxModel;
	
	//Event-Handler der Combobox sollen in bestimmten Situationen nicht zu Refresh führen
	private boolean ignoreIdentificationComboboxEvents = false;
	
	/**
	 * Last identified code. It is null until the final level resolves, becomes null again after
	 * any change higher up, and is only returned when approved.
	 */
	private String datECode = null;
	
	/**
	 * Set only by the approve button. Any other way of closing leaves it false, so showDialog
	 * returns null.
	 */
	private boolean approved = false;
	
	
	/**
	 * Stores the collaborators and builds the listener chain. initUI ends with reset(), which
	 * starts the first background query.
	 */
	public VehicleIdentificationPane(JComponent parent, DAT3Interface dat3, String dat3Netzwerk, ServerConfig config) {
		this.parent = parent;
		this.dat3 = dat3;
		this.dat3Netzwerk = dat3Netzwerk;
		this.config = config;
		initUI();
	}
	
	/**
	 * Runs the modal dialog. setVisible(true) blocks until approve, cancel or escape disposes it,
	 * and then the result depends on approved.
	 */
	private String showDialog() {
		dialog = new StandardDialog();
		dialog.setTitle("Fahrzeug-Identifikation");
		dialog.setMainComponent(this);
		dialog.setModal(true);
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		
		if(approved) {
			return datECode;
		} else {
			return null;
		}
	}	
	
	/**
	 * Wires the ten contexts into one chain and attaches the listeners. Manufacturer and base type
	 * have their own handlers, while sub type and every equipment level share refreshEquipment,
	 * which finds the next level itself.
	 */
	private void initUI() {
		herstellerComboboxModel = new HerstellerComboboxModel();
		// The manufacturer context is the root and the only one given an explicit model. Every
		// later context receives its parent, so the order of these lines fixes the order of the
		// cascade.
		herstellerComboboxContext = new LinkedComboboxContext<>(identHersteller, herstellerComboboxModel);
		haupttypComboboxContext = new LinkedComboboxContext<>(herstellerComboboxContext, identHaupttyp);
		untertypComboboxContext = new LinkedComboboxContext<>(haupttypComboboxContext, identUntertyp);
		motorComboboxContext = new LinkedComboboxContext<>(untertypComboboxContext, identMotor);
		karosserieComboboxContext = new LinkedComboboxContext<>(motorComboboxContext, identKarosserie);
		getriebeComboboxContext = new LinkedComboboxContext<>(karosserieComboboxContext, identGetriebe);
		radstandComboboxContext = new LinkedComboboxContext<>(getriebeComboboxContext, identRadstand);
		antriebsartComboboxContext = new LinkedComboboxContext<>(radstandComboboxContext, identAntriebsart);
		federungsartComboboxContext = new LinkedComboboxContext<>(antriebsartComboboxContext, identFederungsart);
		ausstattungslinieComboboxContext = new LinkedComboboxContext<>(federungsartComboboxContext, identAusstattungslinie);
		

		//Freigabe-Knopf ist zu Beginn nicht aktiv, da keine Identifikation vorliegt
		approveButton.setEnabled(false);
		// The status widgets stay hidden until a query starts.
		statusInfoLabel.setVisible(false);
		statusLabel.setVisible(false);
		statusBar.setVisible(false);
				
		// Edits the favourite manufacturers. It loads all manufacturers for the current model-year
		// bounds, offers them with the stored favourites preselected, saves the chosen ids and
		// reloads the box.
		herstellerFavoritenButton.addActionListener(l -> {
			try {
				List<IntegerStringPair> manufacturerPairs = dat3.getManufacturers(Restriction.ALL, 1, modelljarhVon, modelljarhBis);
				List<IdNameEntity> manufacturers = new ArrayList<>();
				List<IdNameEntity> favorites = new ArrayList<>();

				//Alle Hersteller alphabetisch ordnen
				orderAlphabetical(manufacturerPairs);
				
				//Favoriten ermitteln
				int[] favs = config.getIntArray("manufacturer-favorites");				
				// Favourites are matched by id against the loaded list, and a stored id missing
				// from that list is dropped. For example, favourites {3, 99} with only id 3 loaded
				// yield one preselected entry.
				if(favs != null && favs.length > 0) {
					for(int i : favs) {
						for(int j = 0; j < manufacturerPairs.size(); j++) {
							if(manufacturerPairs.get(j).getKey() == i) {
								favorites.add(new IdNameEntity(manufacturerPairs.get(j).getKey(), manufacturerPairs.get(j).getValue()));	
								break;
							}
						}
					}
				}
				
				//Vollstaendige Liste konstruieren
				for(IntegerStringPair pair : manufacturerPairs) {
					manufacturers.add(new IdNameEntity(pair.getKey(), pair.getValue()));
				}		
				
				//Liste von favorisierten Herstellern speichern
				List<IdNameEntity> newList = startEditAbstractIdNameList(IdNameEntity.class, manufacturers, favorites);
				// The config is only overwritten when a list came back. The saved order is the
				// order of the editor's adopted list, and an empty list stores zero ids.
				if(newList != null) {
					favs = new int[newList.size()];
					for(int i = 0; i < favs.length; i++) {
						favs[i] = newList.get(i).getId();
					}
					
					config.setIntArray("manufacturer-favorites", favs);
				}
				
				//UI aktualisieren
				reset();
			} catch(DAT3Exception e1) { //Fehlerbehandlung
				// A failed manufacturer query ends in the shared error display: no favourites are
				// saved and reset() is skipped.
				handleDAT3Exception(e1);
			}	
		});
		
		approveButton.addActionListener(e -> approveButtonClicked());
		// Cancel only clears approved and disposes, so showDialog returns null.
		cancelButton.addActionListener(e -> {approved = false; dialog.dispose();});
		

		// Only SELECTED events count, so switching between the model-year options recomputes the
		// bounds once, not again on the deselect event.
		identModelljahrAlle.addItemListener(l -> {if(l.getStateChange() == ItemEvent.SELECTED) revalidateModelljahreingrenzung();});
		getIdentModelljahrSelektion().addItemListener(l -> {if(l.getStateChange() == ItemEvent.SELECTED) revalidateModelljahreingrenzung();});
		identModelljahrNeu.addItemListener(l -> {if(l.getStateChange() == ItemEvent.SELECTED) revalidateModelljahreingrenzung();});
		identModelljahrListe.addItemListener(l -> {if(l.getStateChange() == ItemEvent.SELECTED) revalidateModelljahreingrenzung();});		
		
		identHersteller.addItemListener(e -> {
			identHerstellerItemStateChanged(e);
		});
		identHaupttyp.addItemListener(e -> {
			identHaupttypItemStateChanged(e);
		});
		
		//Ab hier ist der Ablauf gleich
		identUntertyp.addItemListener(e -> refreshEquipment(untertypComboboxContext));
		// These listeners call refreshEquipment for every item event, selection and deselection
		// alike; it drops them while the flag is set.
		identMotor.addItemListener(e -> refreshEquipment(motorComboboxContext));		
		identKarosserie.addItemListener(e -> refreshEquipment(karosserieComboboxContext));
		identGetriebe.addItemListener(e -> refreshEquipment(getriebeComboboxContext));
		identRadstand.addItemListener(e -> refreshEquipment(radstandComboboxContext));
		identAntriebsart.addItemListener(e -> refreshEquipment(antriebsartComboboxContext));
		identFederungsart.addItemListener(e -> refreshEquipment(federungsartComboboxContext));
		identAusstattungslinie.addItemListener(e -> refreshEquipment(ausstattungslinieComboboxContext));
		
		// Loads the manufacturers for the first time, with no model-year bound yet.
		reset();
	}
	
	/**
	 * Only reachable once setIdentifiedDATECode has enabled the button with a non-null code.
	 */
	private void approveButtonClicked() {
		//Das Dialog wird geschlossen
		approved = true;
		dialog.dispose();
	}

	/**
	 * Diese Methode wird durch die Events der Modelljahr-Buttons aufgerufen
	 */
	private void revalidateModelljahreingrenzung() {
		// The new bounds are computed into locals first so they can be compared with the fields
		// below.
		Integer modelljarhVon = null;
		Integer modelljarhBis = null;
		Date dateFrom = null;
		Date dateUntil = null;
		
		Calendar cal = Calendar.getInstance();
		
		//ALle
		if(identModelljahrAlle.isSelected()) {
			dateFrom = null;
			dateUntil = null;
		}
		
		//Neu
		else if(identModelljahrNeu.isSelected()) {
			// Neu covers the last 90 days up to now. For example, on the 100th day of a year the
			// range starts on the 10th day.
			cal.setTime(new Date());
			cal.add(Calendar.DAY_OF_YEAR, -90);
			dateFrom = cal.getTime();
			dateUntil = new Date();
		}
		
		//Einzeln
		else if(identModelljahrListe.getSelectedIndex() > 0) {
			int jahr = Integer.parseInt(identModelljahrListe.getSelectedItem().toString());
			// For 2015, the day of year is set to 1 before the year, giving 1 January 2015. Moving
			// to 2016 and stepping back one day gives 31 December 2015, so the whole year is
			// covered. The time of day is kept from now.
			cal.set(Calendar.DAY_OF_YEAR, 1);
			cal.set(Calendar.YEAR, jahr);
			dateFrom = cal.getTime();
			cal.set(Calendar.YEAR, jahr + 1);
			cal.add(Calendar.DAY_OF_YEAR, -1);
			dateUntil = cal.getTime();
		}
		
		try {
			//Von und bis EZ-Daten aktualisieren
			if(dateFrom == null) {
				modelljarhVon = null;
			} else {
				// Converts into the construction-time unit that all list queries take. A
				// DAT3Exception here leaves both fields unchanged.
				modelljarhVon = dat3.date2ConstructionTime(dateFrom);
			}
			
			if(dateUntil == null) {
				modelljarhBis = null;
			} else {
				modelljarhBis = dat3.date2ConstructionTime(dateUntil);
			}
					
			//Falls min. ein Modelljahr sich aendert, wird das UI aktualisiert
			boolean reset = false;
			// Objects.equals treats two nulls as equal, so reselecting Alle while already
			// unbounded does not reload.
			if(!Objects.equals(this.modelljarhVon, modelljarhVon)) {
				this.modelljarhVon = modelljarhVon;
				reset = true;
			}
			if(!Objects.equals(this.modelljarhBis, modelljarhBis)) {
				this.modelljarhBis = modelljarhBis;
				reset = true;
			}
			if(reset) {
				reset();
			}
		} catch(DAT3Exception e) {
			handleDAT3Exception(e);
		}
	}
	
	/**
	 * Builds the manufacturer box content: favourites first in their configured order, then a
	 * separator, then the rest alphabetically. Example: the sorted list [A(3), B(5), C(7)] with
	 * favourites {7, 3} gives [C, A, separator, B]. The separator is added whenever favourites are
	 * configured, even if none of them is in the current list. It runs on reset's worker thread.
	 */
	private List<KeyValueIntegerItem> getFavorizedManufacturers() throws DAT3Exception {
		List<IntegerStringPair> manufacturers = dat3.getManufacturers(Restriction.ALL, 1, modelljarhVon, modelljarhBis);
		List<KeyValueIntegerItem> result = new ArrayList<>();
		
		//Alle Hersteller alphabetisch ordnen
		orderAlphabetical(manufacturers);
		
		//Favoriten voranstellen
		int[] favs = config.getIntArray("manufacturer-favorites");				
		if(favs != null && favs.length > 0) {
			//Jeden Favoriten suchen und voranstellen
			for(int i : favs) {
				for(int j = 0; j < manufacturers.size(); j++) {
					if(manufacturers.get(j).getKey() == i) {
						result.add(KeyValueIntegerItem.FromKeyValueItem(manufacturers.get(j), true));
						//Keine Verwertung der Hersteller mehr
						manufacturers.remove(j);
						break;
					}
				}
			}
			//Trennmarkierung hinzufuegen
			result.add(KeyValueIntegerItem.FavoriteSeparation);
		}
		
		//Hinzufuegen aller weiteren Hersteller
		for(IntegerStringPair pair : manufacturers) {
			result.add(KeyValueIntegerItem.FromKeyValueItem(pair, false));
		}
		
		return result;		
	}
	
	/**
	 * Clears the chain from the manufacturer down and reloads the manufacturers. It may be called
	 * from any thread and reposts itself to the event dispatch thread. The flag stays set until
	 * the new list is in place and the selection is cleared, so the events from clearing and
	 * filling the box start no base-type query.
	 */
	private void reset() {
		//Falls diese Methode nicht im EDT aufgerufen wurde, wird die Notification an den EDT weitergeleitet
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> reset());
			return;
		}
		
		statusBar.setString("Bereit");
		statusBar.setIndeterminate(false);
		statusBar.setValue(100);
		statusInfoLabel.setVisible(false);
		statusLabel.setVisible(false);
		statusBar.setVisible(false);
		identModelljahrAlle.setEnabled(true);
		
		ignoreIdentificationComboboxEvents = true;
		herstellerComboboxContext.reset();
		// Drops any former identification and disables the approve button.
		setIdentifiedDATECode(null);		
		
		startStatusBarStartIndenterminate("Abfrage der Hersteller...");
		//Anfordern der Hersteller im Hintergrund
		new Thread() {
			@Override
			public void run() {
				// A query failure leaves the manufacturer list empty, and handleDAT3Exception
				// reposts the error display to the event dispatch thread.
				try {
					//Liste der Hersteller abfragen
					List<KeyValueIntegerItem> favorizedManufacturer = getFavorizedManufacturers();
					
					// The combo box is filled on the event dispatch thread. Clearing the flag is
					// the last step, so the event from setSelectedIndex(-1) is still ignored.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							for(KeyValueIntegerItem elem : favorizedManufacturer) {
								herstellerComboboxContext.getModel().addElement(elem);
							}
							
							identHersteller.setEnabled(true);
							identHersteller.setSelectedIndex(-1);
							endStatusBarWithSuccess();
							ignoreIdentificationComboboxEvents = false;
						}
					});
				} catch (DAT3Exception e) {
					handleDAT3Exception(e);
					ignoreIdentificationComboboxEvents = false;
				}
			}
		}.start();
	}	
	
	/**
	 * Öffnet ein Dialogfeld, in dem entschieden werden kann, welche Objekte übernommen werden sollen und welche nicht.
	 */
	private <T extends IdNameEntity> List<T> startEditAbstractIdNameList(Class<T> clazz, List<? extends IdNameEntity> allEntities, List<T> currentEntities) {
		ReturnObject<List<T>> returnObject = new ReturnObject<>();
		EditAbstractIdNameListDialog dialog = new EditAbstractIdNameListDialog(this.dialog);
		UIUtils.installEscapeCloseOperation(dialog);
		// DOCUMENT_MODAL makes setVisible below block until the dialog is disposed, which is why
		// the result can be read right after it.
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		DefaultListModel<IdNameEntity> availableEntitiesModel = new DefaultListModel<>();
		DefaultListModel<IdNameEntity> adoptedEntitiesModel = new DefaultListModel<>();
		
		// Alle Einträge in die entsprechende Liste überführen
		for (IdNameEntity entity : allEntities) {
			boolean found = false;;

			// Vergleichen, ob dieser Eintrag schon in der ADOPTED LIST.
			for (IdNameEntity currentEntity : currentEntities) {
				// An entity in currentEntities with no matching id in allEntities appears on
				// neither side.
				if (entity.getId() == currentEntity.getId()) {
					// Der Eintrag wurde schon in die Liste der übernommenen
					// Objekte aufgenommen
					adoptedEntitiesModel.addElement(entity);
					found = true;
					break;
				}
			}
			
			if (!found) {
				// Der Eintrag wurde noch nicht in die Liste der übernommenen Objekte
				// aufgenommen.
				availableEntitiesModel.addElement(entity);
			}
		}
		dialog.getAvailableEntitiesList().setModel(availableEntitiesModel);
		dialog.getAdoptedEntitiesList().setModel(adoptedEntitiesModel);

		// Adopt merges the selected available entries with all adopted ones and sorts them. It
		// then rebuilds the adopted model from that list and removes the moved entries from the
		// available side.
		dialog.getAdoptButton().addActionListener(l -> {
			List<IdNameEntity> selectedValues = dialog.getAvailableEntitiesList().getSelectedValuesList();

			// Gesamtliste erstellen
			List<IdNameEntity> newAdoptedList = new ArrayList<>(selectedValues);
			for (int i = 0; i < adoptedEntitiesModel.getSize(); i++) {
				newAdoptedList.add(adoptedEntitiesModel.get(i));
			}

			// Sortieren
			Collections.sort(newAdoptedList);

			for(IdNameEntity selectedValue : selectedValues) {
				availableEntitiesModel.removeElement(selectedValue);
			}
			
			adoptedEntitiesModel.removeAllElements();
			for(IdNameEntity adoptedManufacturerItem : newAdoptedList) {
				adoptedEntitiesModel.addElement(adoptedManufacturerItem); 
			}
		});

		// Remove mirrors Adopt in the other direction.
		dialog.getRemoveButton().addActionListener(l -> {
			List<IdNameEntity> selectedValues = dialog.getAdoptedEntitiesList().getSelectedValuesList();

			// Gesamtliste erstellen
			List<IdNameEntity> newAvailableList = new ArrayList<>(selectedValues);
			for (int i = 0; i < availableEntitiesModel.getSize(); i++) {
				newAvailableList.add(availableEntitiesModel.get(i));
			}

			// Sortieren
			Collections.sort(newAvailableList);

			//Ausgewaehlte Elemente entfernen
			for(IdNameEntity selectedValue : selectedValues) {
				adoptedEntitiesModel.removeElement(selectedValue);
			}
			
			//Elemente in Liste einfuegen
			availableEntitiesModel.removeAllElements();
			for(IdNameEntity availableManufacturerItem : newAvailableList) {
				availableEntitiesModel.addElement(availableManufacturerItem); 
			}
		});

		// The map lets existing T objects be returned as they are. Only ids without one get a
		// fresh instance with id and name copied.
		dialog.getApplyButton().addActionListener(l -> {
			Map<Integer, T> currentEntitiesMap = new HashMap<>();
			for (T currentEntity : currentEntities) {
				currentEntitiesMap.put(currentEntity.getId(), currentEntity);
			}
			List<T> newEntities = new ArrayList<>();

			try {
				for (int i = 0; i < adoptedEntitiesModel.getSize(); i++) {
					IdNameEntity selectedEntity = adoptedEntitiesModel.get(i);
					
					T currentEntity = currentEntitiesMap.get(selectedEntity.getId());
					if (currentEntity == null) {
						// Es wurde nicht gefunden
						currentEntity = clazz.getDeclaredConstructor().newInstance();
						currentEntity.setId(adoptedEntitiesModel.get(i).getId());
						currentEntity.setName(adoptedEntitiesModel.get(i).getName());
					}
					newEntities.add(currentEntity);
				}
			} catch (InstantiationException e) {
				ExceptionHandler.showUnexpectedErrordialog(dialog, e, null, "Bei der Instantiierung von " + clazz.getName() + " trat ein Fehler auf!");
			} catch (IllegalAccessException e) {
				ExceptionHandler.showUnexpectedErrordialog(dialog, e, null, "Bei der Instantiierung von " + clazz.getName() + " trat ein Fehler auf!");
			} catch (IllegalArgumentException e) {
				ExceptionHandler.showUnexpectedErrordialog(dialog, e, null, "Bei der Instantiierung von " + clazz.getName() + " trat ein Fehler auf!");
			} catch (InvocationTargetException e) {
				ExceptionHandler.showUnexpectedErrordialog(dialog, e, null, "Bei der Instantiierung von " + clazz.getName() + " trat ein Fehler auf!");
			} catch (NoSuchMethodException e) {
				ExceptionHandler.showUnexpectedErrordialog(dialog, e, null, "Bei der Instantiierung von " + clazz.getName() + " trat ein Fehler auf!");
			} catch (SecurityException e) {
				ExceptionHandler.showUnexpectedErrordialog(dialog, e, null, "Bei der Instantiierung von " + clazz.getName() + " trat ein Fehler auf!");
			}
			
			returnObject.setObject(newEntities);
			
			dialog.dispose();
		});
		
		//UI initialisieren
		dialog.setSize(470, 370);
		dialog.setLocationRelativeTo(this);
		
		dialog.setVisible(true);
		
		return returnObject.getObject();
	}
	
	/**
	 * Loads base types for the chosen manufacturer and is ignored while the flag is set.
	 * Otherwise, only a selection whose index is at least 0 and whose item id is not negative
	 * starts the query, so a cleared box at index -1 or an entry with a negative id does nothing.
	 */
	private void identHerstellerItemStateChanged(ItemEvent e) {
		if(ignoreIdentificationComboboxEvents) {
			return;
		}
		
		//Haupttypen werden aktualisiert, wenn ein richtiger Hersteller ausgewaehlt wurde
		if(herstellerComboboxContext.getCombobox().getSelectedIndex() >= 0 && ((KeyValueIntegerItem)herstellerComboboxContext.getModel().getElementAt(herstellerComboboxContext.getCombobox().getSelectedIndex())).getId() >= 0) {
			ignoreIdentificationComboboxEvents = true;
			
			// Clears the base-type level before the new list arrives.
			haupttypComboboxContext.reset();
			setIdentifiedDATECode(null);
			
			
			startStatusBarStartIndenterminate("Abfrage der Haupttypen...");
			//Anfordern der Haupttypen im Hintergrund
			new Thread() {
				@Override
				public void run() {
					try {
						DefaultComboBoxModel<KeyValueIntegerItem> ourModel = herstellerComboboxContext.getModel();		
						JComboBox<KeyValueIntegerItem> ourCombobox = herstellerComboboxContext.getCombobox();
						// The manufacturer selection is read again on the worker thread when it
						// runs.
						int manufacturer = ourModel.getElementAt(ourCombobox.getSelectedIndex()).getId();
						
						//Liste der Haupttypen abfragen
						List<BaseModelResult> result = dat3.getBaseModels(Restriction.ALL, 1, manufacturer, null, modelljarhVon, modelljarhBis);
						// orderAlphabetical accepts only List<IntegerStringPair>, so the same sort
						// by value is written inline here.
						Collections.sort(result, (x, y) -> x.getValue().compareTo(y.getValue()));
						
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								for(BaseModelResult pair : result) {
									haupttypComboboxContext.getModel().addElement(KeyValueIntegerItem.FromKeyValueItem(pair));
								}
								
								identHaupttyp.setEnabled(true);
								identHaupttyp.setSelectedIndex(-1);
								endStatusBarWithSuccess();
								ignoreIdentificationComboboxEvents = false;
							}
						});
						
					} catch (DAT3Exception e) {
						handleDAT3Exception(e);
						ignoreIdentificationComboboxEvents = false;
					}
				}
			}.start();
		}
	}
	
	/**
	 * Loads sub types for the chosen manufacturer and base type. It runs on every event not muted
	 * by the flag, and both ids are read from the current selections on the worker thread.
	 */
	private void identHaupttypItemStateChanged(ItemEvent e) {
		if(ignoreIdentificationComboboxEvents) {
			return;
		}

		ignoreIdentificationComboboxEvents = true;
		
		untertypComboboxContext.reset();
		setIdentifiedDATECode(null);
		
		startStatusBarStartIndenterminate("Abfrage der Untertypen...");
		//Anfordern der Untertypen im Hintergrund
		new Thread() {
			@Override
			public void run() {
				try {
					int manufacturer = herstellerComboboxContext.getModel().getElementAt(herstellerComboboxContext.getCombobox().getSelectedIndex()).getId();
					int haupttyp = haupttypComboboxContext.getModel().getElementAt(haupttypComboboxContext.getCombobox().getSelectedIndex()).getId();
					
					//Liste der Untertypen abfragen
					List<IntegerStringPair> result = dat3.getSubModels(Restriction.ALL, 1, manufacturer, haupttyp, modelljarhVon, modelljarhBis);
					orderAlphabetical(result);
					
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							for(IntegerStringPair pair : result) {
								untertypComboboxContext.getModel().addElement(KeyValueIntegerItem.FromKeyValueItem(pair));
							}
							
							identUntertyp.setEnabled(true);
							identUntertyp.setSelectedIndex(-1);
							endStatusBarWithSuccess();
							ignoreIdentificationComboboxEvents = false;
						}
					});
				} catch (DAT3Exception e) {
					handleDAT3Exception(e);
					ignoreIdentificationComboboxEvents = false;
				}
			}
		}.start();
	}
	
	/**
	 * Handles sub type and all equipment levels. It clears the next level down, drops the code and
	 * starts a worker thread. For the equipment line that thread compiles the code from all
	 * selections. Otherwise it fetches the options for the next level, with the query chosen by
	 * which context changed: sub type to engine, engine to body, body to gearing, gearing to
	 * wheelbase, wheelbase to drive, drive to suspension, suspension to equipment line.
	 */
	private void refreshEquipment(LinkedComboboxContext<?> currentEquipment) {
		if(ignoreIdentificationComboboxEvents) {
			return;
		}
		
		//Falls diese Methode nicht im EDT aufgerufen wurde, wird die Notification an den EDT weitergeleitet
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> refreshEquipment(currentEquipment));
			return;
		}		
		
		ignoreIdentificationComboboxEvents = true;
		
		// A context without a child skips the clearing step.
		LinkedComboboxContext<?> nextEquipment = currentEquipment.getChild();
		if(nextEquipment != null) {
			nextEquipment.reset();
		}
		setIdentifiedDATECode(null);
		
		
		Runnable action = null;
		//Es wird keine Ausstattungsanfrage gestellt, sondern eine Identifikation durchgeführt
		if(currentEquipment == ausstattungslinieComboboxContext) {
			startStatusBarStartIndenterminate("Identifizierung des Fahrzeugs...");
			action = () -> {
				try {
					int manufacturer = herstellerComboboxContext.getModel().getElementAt(herstellerComboboxContext.getCombobox().getSelectedIndex()).getId();
					int haupttyp = haupttypComboboxContext.getModel().getElementAt(haupttypComboboxContext.getCombobox().getSelectedIndex()).getId();
					int untertyp = untertypComboboxContext.getModel().getElementAt(untertypComboboxContext.getCombobox().getSelectedIndex()).getId();
					// The sub type id is passed together with every selected equipment id from
					// identificationGetAllSelectedAusstattungen. Model-year bounds are not passed
					// here.
					String datECode = dat3.compileDatECode(Restriction.ALL, 1, manufacturer, haupttyp, untertyp, identificationGetAllSelectedAusstattungen());
					
					// A non-null code enables approve.
					setIdentifiedDATECode(datECode);
					endStatusBarWithSuccess();
					ignoreIdentificationComboboxEvents = false;
				} catch(DAT3Exception e) {
					handleDAT3Exception(e);
					ignoreIdentificationComboboxEvents = false;
				}
			};
		} else { //Es wird eine nächste Ebene von Ausstattungsempfehlungen abgefragt
			startStatusBarStartIndenterminate("Laden von Ausstattungen...");
			action = () -> {
				try {
					int manufacturer = herstellerComboboxContext.getModel().getElementAt(herstellerComboboxContext.getCombobox().getSelectedIndex()).getId();
					int haupttyp = haupttypComboboxContext.getModel().getElementAt(haupttypComboboxContext.getCombobox().getSelectedIndex()).getId();
					int untertyp = untertypComboboxContext.getModel().getElementAt(untertypComboboxContext.getCombobox().getSelectedIndex()).getId();
					
					List<IntegerStringPair> result = null;
					// The changed level decides which option list is fetched for the level below.
					if(currentEquipment == untertypComboboxContext) {
						result = dat3.getEngineOptions(Restriction.ALL, 1, manufacturer, haupttyp, untertyp, identificationGetAllSelectedAusstattungen(), modelljarhVon, modelljarhBis);
					} else if(currentEquipment == motorComboboxContext) {
						result = dat3.getCarBodyOptions(Restriction.ALL, 1, manufacturer, haupttyp, untertyp, identificationGetAllSelectedAusstattungen(), modelljarhVon, modelljarhBis);
					} else if(currentEquipment == karosserieComboboxContext) {
						result = dat3.getGearingOptions(Restriction.ALL, 1, manufacturer, haupttyp, untertyp, identificationGetAllSelectedAusstattungen(), modelljarhVon, modelljarhBis);
					} else if(currentEquipment == getriebeComboboxContext) {
						result = dat3.getWheelBaseOptions(Restriction.ALL, 1, manufacturer, haupttyp, untertyp, identificationGetAllSelectedAusstattungen(), modelljarhVon, modelljarhBis);
					} else if(currentEquipment == radstandComboboxContext) {
						result = dat3.getTypeOfDriveOptions(Restriction.ALL, 1, manufacturer, haupttyp, untertyp, identificationGetAllSelectedAusstattungen(), modelljarhVon, modelljarhBis);
					} else if(currentEquipment == antriebsartComboboxContext) {
						result = dat3.getSuspensionOptions(Restriction.ALL, 1, manufacturer, haupttyp, untertyp, identificationGetAllSelectedAusstattungen(), modelljarhVon, modelljarhBis);
					} else if(currentEquipment == federungsartComboboxContext) {
						result = dat3.getEquipmentLineOptions(Restriction.ALL, 1, manufacturer, haupttyp, untertyp, identificationGetAllSelectedAusstattungen(), modelljarhVon, modelljarhBis);
					} else { 	//Sollte nie vorkommen. Falls es doch passiert wurde die Verkettung der Comboboxen geändert
						// An unknown context ends in the normal error handling instead of filling
						// a box.
						throw new DAT3Exception("Unbekannte Verkettung von Ausstattungen!");
					}
									
					orderAlphabetical(result);
					
					List<IntegerStringPair> resultEffectiveFinal = result;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
						DefaultComboBoxModel model = nextEquipment.getModel();
						for(IntegerStringPair pair : resultEffectiveFinal) {
							model.addElement(KeyValueIntegerItem.FromKeyValueItem(pair));
						}
						
						
						
						// An empty option list gets NoSelectionItem, so the level still has
						// exactly one entry and the cascade can go on.
						// identificationGetAllSelectedAusstattungen leaves that item out.
						if(model.getSize() == 0) {
							//Kein Eintrag
							model.addElement(KeyValueIntegerItem.NoSelectionItem);
						}
						
						
						// A single entry is selected automatically. Its own item event is muted by
						// the flag, so the next level is started explicitly in a later event-queue
						// task after the flag is cleared. Example: if only one body option comes
						// back, it is chosen and the gearing query starts without a click. This
						// continues down until a level offers more than one choice or the code is
						// compiled.
						if(nextEquipment.getModel().getSize() == 1) {
							//Der erste Eintrag wird automatisch gesetzt (meistens der einzige)
							nextEquipment.getCombobox().setSelectedIndex(0);
							
							if(nextEquipment != null) {
								SwingUtilities.invokeLater(() -> {
									ignoreIdentificationComboboxEvents = false;
									refreshEquipment(nextEquipment);
								});
							}
							
						} else {
							//Benutzer muss den letzten Eintrag mit der Maus auswählen
							nextEquipment.getCombobox().setSelectedIndex(-1);
						}
						nextEquipment.getCombobox().setEnabled(true);
						
						
						
						endStatusBarWithSuccess();
						
						// Cleared here as well, so a user selection in the newly filled box is
						// handled.
						ignoreIdentificationComboboxEvents = false;
						}
				});
				} catch(DAT3Exception e) {
					handleDAT3Exception(e);
					ignoreIdentificationComboboxEvents = false;
				}
			};
		}
		
		// Both actions run off the event dispatch thread. The option branch hands its model
		// updates back through invokeLater.
		new Thread(action).start();
	}
	
	/**
	 * Changes the code and the approve-button state only when the value differs. Null disables
	 * approve and any code enables it.
	 */
	private void setIdentifiedDATECode(String datECode) {
		//Falls der aktuelle (neue) DAT E-Code nicht gleich dem bisherigen ist wird dieser geändert		
		if(!Utils.equals(this.datECode, datECode)) {
			this.datECode = datECode;
			approveButton.setEnabled(datECode != null);
		}
	}
	
	/**
	 * Collects equipment ids from engine to equipment line in that fixed order, skipping levels
	 * with no selection or with NoSelectionItem; the sub type is passed separately. Example:
	 * engine 12, body NoSelectionItem, gearing 40 and the rest unselected gives [12, 40].
	 */
	private List<Integer> identificationGetAllSelectedAusstattungen() {
		List<Integer> ausstattungen = new ArrayList<>();
		
		if(identMotor.getSelectedIndex() != -1 && identMotor.getSelectedItem() != KeyValueIntegerItem.NoSelectionItem) {
			ausstattungen.add(motorComboboxContext.getModel().getElementAt(motorComboboxContext.getCombobox().getSelectedIndex()).getId());
		}
		if(identKarosserie.getSelectedIndex() != -1 && identKarosserie.getSelectedItem() != KeyValueIntegerItem.NoSelectionItem) {
			ausstattungen.add(karosserieComboboxContext.getModel().getElementAt(karosserieComboboxContext.getCombobox().getSelectedIndex()).getId());
		}
		if(identGetriebe.getSelectedIndex() != -1 && identGetriebe.getSelectedItem() != KeyValueIntegerItem.NoSelectionItem) {
			ausstattungen.add(getriebeComboboxContext.getModel().getElementAt(getriebeComboboxContext.getCombobox().getSelectedIndex()).getId());
		}
		if(identRadstand.getSelectedIndex() != -1 && identRadstand.getSelectedItem() != KeyValueIntegerItem.NoSelectionItem) {
			ausstattungen.add(radstandComboboxContext.getModel().getElementAt(radstandComboboxContext.getCombobox().getSelectedIndex()).getId());
		}
		if(identAntriebsart.getSelectedIndex() != -1 && identAntriebsart.getSelectedItem() != KeyValueIntegerItem.NoSelectionItem) {
			ausstattungen.add(antriebsartComboboxContext.getModel().getElementAt(antriebsartComboboxContext.getCombobox().getSelectedIndex()).getId());
		}
		if(identFederungsart.getSelectedIndex() != -1 && identFederungsart.getSelectedItem() != KeyValueIntegerItem.NoSelectionItem) {
			ausstattungen.add(federungsartComboboxContext.getModel().getElementAt(federungsartComboboxContext.getCombobox().getSelectedIndex()).getId());
		}
		if(identAusstattungslinie.getSelectedIndex() != -1 && identAusstattungslinie.getSelectedItem() != KeyValueIntegerItem.NoSelectionItem) {
			ausstattungen.add(ausstattungslinieComboboxContext.getModel().getElementAt(ausstattungslinieComboboxContext.getCombobox().getSelectedIndex()).getId());
		}
		
		return ausstattungen;
	}
	
	/**
	 * Shows the status bar in indeterminate mode with the given text. Like the other status
	 * helpers and reset, it may be called from any thread and reposts itself.
	 */
	private void startStatusBarStartIndenterminate(String status) {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> startStatusBarStartIndenterminate(status));
			return;
		}
		
		statusInfoLabel.setVisible(false);
		statusLabel.setVisible(true);
		statusBar.setVisible(true);
		statusBar.setString(status);
		statusBar.setIndeterminate(true);	
	}	
	
	/**
	 * Hides the status widgets again after a successful step.
	 */
	private void endStatusBarWithSuccess() {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> endStatusBarWithSuccess());
			return;
		}
		
		statusBar.setString("Fertig");
		statusBar.setIndeterminate(false);
		statusBar.setValue(100);
		statusInfoLabel.setVisible(false);
		statusLabel.setVisible(false);
		statusBar.setVisible(false);
	}
	
	/**
	 * Shows an error in the status area, and the status bar keeps showing Fehler! until the next
	 * step starts. For a SOAP fault with code dat:Server.authorizationFailed, the fault string,
	 * compared ignoring case, selects one of three messages that are logged and shown without a
	 * dialog. Any other SOAP fault opens the error dialog with fault code, string and actor, and
	 * any other cause opens the general error dialog.
	 */
	private void handleDAT3Exception(DAT3Exception e) {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> handleDAT3Exception(e));
			return;
		}
		
		//Einstellung des UI
		statusInfoLabel.setVisible(true);
		// The exception message is the default text and is replaced for authorization faults.
		statusInfoLabel.setText(e.getLocalizedMessage());
		statusBar.setString("Fehler!");
		statusBar.setIndeterminate(false);
		statusBar.setValue(0);
		
		//SOAP-Fehler, u.a. Authentifizierungsfehler
		if(e.getCause() instanceof SOAPFaultException) {
			SOAPFaultException ex2 = (SOAPFaultException)e.getCause();
			
			SOAPFault fault = ex2.getFault();
			String code = fault.getFaultCode();
			String string = fault.getFaultString();
			String actor = fault.getFaultActor();
			if("dat:Server.authorizationFailed".equalsIgnoreCase(code)) {
				if("Signature is not valid".equalsIgnoreCase(string)) {
					logger.error("Authentifizierungsfehler: Falsches Passwort");
					statusInfoLabel.setText("Authentifizierungsfehler: Falsches Passwort");
				} else if ("de.dat.sphinx.global.exception.AuthorizationException".equalsIgnoreCase(string)) {
					logger.error("Authentifizierungsfehler: Benutzername und/oder Kundennummer falsch");
					statusInfoLabel.setText("Authentifizierungsfehler: Benutzername und/oder Kundennummer falsch");
				} else {
					logger.error("Unbekannter Authentifizierungsfehler");
					statusInfoLabel.setText("Unbekannter Authentifizierungsfehler");
				}
			} else {
				logger.error(e.getLocalizedMessage(), e);
				ErrorMessagePanel errorPanel = new ErrorMessagePanel();
				errorPanel.getErrorCode().setText(code);
				errorPanel.getErrorMessage().setText(string);
				errorPanel.getErrorActor().setText(actor);
				ExceptionHandler.showUnexpectedErrordialog(this, e, errorPanel, null, null);
			}
		} else {
			logger.error(e.getLocalizedMessage(), e);
			ExceptionHandler.showUnexpectedErrordialog(this, e);
		}
		
	}
	
}
