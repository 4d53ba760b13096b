/*
 * Shows a modal dialog that lists candidate vehicle dossiers in a table and shows the details of
 * the dossier the user clicks. The table model and the click handler both read the shared dossiers
 * list by row index. Clicking a row routes through setVisibleDossier. For a KBA-identified
 * dossier, extended data is first fetched on a background thread, and the view is then refilled on
 * the Swing event thread. The approved and selectedDossier fields are read once the modal dialog
 * returns, so the caller gets the dossier last shown only when the approve button closed the
 * dialog.
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.EquipmentPosition;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.ConstructionTimePeriod;

import de.bravania.client.dms.tools.dat3.ui.VehicleSelectionPanel;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

public class VehicleSelectionPane extends VehicleSelectionPanel
{
	private static Logger logger = Logger.getLogger(VehicleSelectionPane.class);
	
	private JComponent parent;
	private DAT3Interface dat3;
	/**
	 * The click handler uses the clicked view row directly as an index into this list, so table
	 * rows must stay in list order.
	 */
	private List<Dossier> dossiers;
		
	private DefaultListModel<String> attributeListModel;
	private DefaultListModel<String> seriesEquipmentListModel;
	private DefaultListModel<String> specialEquipmentListModel;
	private SelectIdentificationVehicleTableModel identificationVehicleTableModel;
	
	private StandardDialog dialog;
	
	/**
	 * Holds the dossier currently filled into the detail fields; it is returned only when the
	 * dialog was approved.
	 */
	private Dossier selectedDossier = null;
	/**
	 * Only the approve button sets this to true, so any other way of closing the dialog makes
	 * showDialog return null.
	 */
	private boolean approved = false;
	
	/**
	 * Blocks until the modal dialog closes, then returns the approved dossier or null.
	 */
	public static Dossier showSelectionPane(JComponent parent, DAT3Interface dat3, List<Dossier> dossiers)
	{
		VehicleSelectionPane pane = new VehicleSelectionPane(parent, dat3, dossiers);
		return pane.showDialog();
	}
	
	private VehicleSelectionPane(JComponent parent, DAT3Interface dat3, List<Dossier> dossiers)
	{
		this.parent = parent;
		this.dat3 = dat3;
		this.dossiers = dossiers;
		
		initUI();
	}
	
	private void initUI()
	{
		this.attributeListModel = new DefaultListModel<String>();
		this.seriesEquipmentListModel = new DefaultListModel<String>();
		this.specialEquipmentListModel = new DefaultListModel<String>();
		this.identificationVehicleTableModel = new SelectIdentificationVehicleTableModel();
				
		this.vehicleAttributetList.setModel(attributeListModel);
		this.vehicleSeriesEquipmentList.setModel(seriesEquipmentListModel);
		this.vehicleSpecialEquipmentList.setModel(specialEquipmentListModel);
		this.vehiclesTable.setModel(identificationVehicleTableModel);
		
		this.vehicleAttributetList.setSelectionModel(new DisabledItemSelectionModel());
		this.vehicleSeriesEquipmentList.setSelectionModel(new DisabledItemSelectionModel());
		this.vehicleSpecialEquipmentList.setSelectionModel(new DisabledItemSelectionModel());
		
		this.approveButton.addActionListener((ActionEvent) ->
		{
			// The flag is set before dispose because showDialog resumes as soon as the modal
			// dialog is disposed and reads it immediately.
			approved = true;
			dialog.dispose();
		});
		
		this.cancelButton.addActionListener((e) ->
		{
			approved = false;
			dialog.dispose();
		});
		
		this.vehiclesTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				tableMouseClicked(e);
			}
		});
		
		// Columns 0, 3 and 1 get fixed widths here; column 2, the model column, gets none.
		UIUtils.adjustFixedTableColumnWidth(vehiclesTable, 0, 150);
		UIUtils.adjustFixedTableColumnWidth(vehiclesTable, 3, 170);
		UIUtils.adjustFixedTableColumnWidth(vehiclesTable, 1, 170);
		
		// Starts with an empty detail view, which also disables the approve button until a row is
		// clicked.
		this.setVisibleDossier(null);
	}
	
	private Dossier showDialog()
	{
		// The dialog is created after initUI has run, and the button listeners use this field, so
		// it must be set before the user can click.
		this.dialog = new StandardDialog();
		
		this.dialog.setTitle("Fahrzeug-Selektion");
		this.dialog.setMainComponent(this);
		this.dialog.setModal(true);
		UIUtils.installEscapeCloseOperation(this.dialog);
		this.dialog.pack();
		// Widens the packed size by 300 pixels and keeps the packed height.
		this.dialog.setSize(this.dialog.getWidth()+300, this.dialog.getHeight());
		this.dialog.setLocationRelativeTo(this.parent);
		// Because the dialog is modal, this call blocks until a button disposes it, so the check
		// below sees the user's final choice.
		this.dialog.setVisible(true);
	
		if(this.approved)
			return this.selectedDossier;
		else
			return null;
	}
	
	private void loadExtendedVehicleData(final Dossier dossier)
	{
		// The inputs stay disabled while the lookup runs, so no other row can be picked and
		// nothing can be approved in the meantime.
		this.vehiclesTable.setEnabled(false);
		this.vehicleAttributetList.setEnabled(false);
		this.vehicleSeriesEquipmentList.setEnabled(false);
		this.vehicleSpecialEquipmentList.setEnabled(false);
		this.approveButton.setEnabled(false);
		
		new Thread()
		{
			public void run()
			{
				try
				{
					Vehicle vehicle = dossier.getVehicle();
					
					String datECode = vehicle.getDatECode().getValue();
					// The first call gets the construction periods for the DAT-E code, and its
					// minimum construction time then selects the identification request below.
					ConstructionTimePeriod constructionTimePeriod = dat3.getConstructionPeriods(Restriction.REPAIR, datECode, null);
					
					GetVehicleIdentificationResponse.VXS vxs = dat3.getVehicleIdentification(Restriction.REPAIR, datECode, constructionTimePeriod.getConstructionTimeMin(), null);
					// Replaces the vehicle inside the shared dossier object, so the table row and
					// the returned dossier both reflect the extended data.
					dossier.setVehicle(vxs.getVehicle());
					
					// Swing components are touched only on the event thread; setVisibleDossier
					// then runs again with the updated dossier.
					SwingUtilities.invokeLater(() ->
					{
						vehiclesTable.setEnabled(true);
						vehicleAttributetList.setEnabled(true);
						vehicleSeriesEquipmentList.setEnabled(true);
						vehicleSpecialEquipmentList.setEnabled(true);
						approveButton.setEnabled(true);
						
						setVisibleDossier(dossier);
					});
				}
				catch (DAT3Exception e)
				{
					// On failure the error is only logged, and nothing in this method re-enables
					// the controls disabled above.
					logger.error("Fehler bei der Abfrage erweiterter Daten nach KBA-Abfrage", e);
				}
			};
		}.start();
	}
	
	/**
	 * A null dossier clears the view and disables approval; a KBA-sourced dossier is handed to
	 * loadExtendedVehicleData; any other dossier is filled in directly.
	 */
	private void setVisibleDossier(Dossier dossier)
	{
		// KBA-identified vehicles are completed with extended data before being shown
		if(dossier != null && "IDENTIFICATIONSOURCE_KBA".equals(dossier.getVehicle().getIdentificationSource()))
		{
			loadExtendedVehicleData(dossier);
			return;
		}
		
		// Set before the fields are filled, so approving returns exactly the dossier on screen.
		this.selectedDossier = dossier;
		
		this.attributeListModel.removeAllElements();
		this.seriesEquipmentListModel.removeAllElements();
		this.specialEquipmentListModel.removeAllElements();
		this.vehicleName.setText("");
		this.vehicleType.setText("");
		this.vehicleConstructionTime.setText("");
		this.vehicleKBANumber.setText("");
		
		UIUtils.scrollToTop(vehicleAttributetScrollPane);
		UIUtils.scrollToTop(vehicleSeriesEquipmentScrollPane);
		UIUtils.scrollToTop(vehicleSpecialEquipmentScrollPane);
			
		if(dossier != null)
		{
			Vehicle vehicle = dossier.getVehicle();
			// Stays "Nicht verfügbar" when either bound is missing or the date conversion throws a
			// DAT3Exception.
			String bauzeit = "Nicht verfügbar";
			if(vehicle.getConstructionTimeFrom() != null && vehicle.getConstructionTimeTo() != null)
			{
				try
				{
					// The construction times are numeric strings, parsed to int and then converted
					// to dates by dat3.
					Date constructionTomeFrom = dat3.constructionTime2Date(Integer.parseInt(vehicle.getConstructionTimeFrom().getValue()));
					Date constructionTomeTo = dat3.constructionTime2Date(Integer.parseInt(vehicle.getConstructionTimeTo().getValue()));
					String von = Utils.df_fullDateWithShortMonth.format(constructionTomeFrom);
					String bis = Utils.df_fullDateWithShortMonth.format(constructionTomeTo);
					bauzeit = von + " - " + bis;
				}
				catch (DAT3Exception e)
				{
					logger.error(e);
				}
			}
			
			// The manufacturer name is followed by an optional "base - sub" model. For example,
			// manufacturer X, base A and sub B give "X A - B". With an empty manufacturer name the
			// field stays empty even when model names exist.
			String fahrzeugName = "";
			
			if(vehicle.getManufacturerName().getValue() != null && !"".equals(vehicle.getManufacturerName().getValue()))
			{
				fahrzeugName = vehicle.getManufacturerName().getValue();
				
				String modelName = null;
				if(vehicle.getBaseModelName() != null)
				{
					modelName = vehicle.getBaseModelName().getValue();
					if(vehicle.getSubModelName() != null)
					{
						modelName = modelName + " - " + vehicle.getSubModelName().getValue();
					}
				}
				
				if(modelName != null)
				{
					fahrzeugName = fahrzeugName + " " + modelName;
				}
			}
			
			this.vehicleName.setText(fahrzeugName);
			this.vehicleType.setText(vehicle.getVehicleTypeName().getValue());
			this.vehicleConstructionTime.setText(bauzeit);
			
			// Several KBA numbers are shown comma-separated, for example "1, 2".
			if(vehicle.getKbaNumbersN() != null && vehicle.getKbaNumbersN().getKbaNumber().size() > 0)		
			{
				this.vehicleKBANumber.setText(Utils.joinArray(", ", vehicle.getKbaNumbersN().getKbaNumber()));
			}
			
			if(vehicle.getDATECodeEquipment() != null)
			{
				// DAT-E code equipment fills the attribute list, while series and special
				// equipment fill their own lists below.
				for (EquipmentPosition equipment: vehicle.getDATECodeEquipment().getEquipmentPosition())
				{
					this.attributeListModel.addElement(equipment.getDescription().getValue());
				}
			}
			
			if(vehicle.getEquipment() != null)
			{
				if(vehicle.getEquipment().getSeriesEquipment() != null)
				{
					for (EquipmentPosition equipment: vehicle.getEquipment().getSeriesEquipment().getEquipmentPosition())
					{
						this.seriesEquipmentListModel.addElement(equipment.getDescription().getValue());
					}
				}
				if(vehicle.getEquipment().getSpecialEquipment() != null)
				{
					for (EquipmentPosition equipment: vehicle.getEquipment().getSpecialEquipment().getEquipmentPosition())
					{
						this.specialEquipmentListModel.addElement(equipment.getDescription().getValue());
					}
				}
			}
			this.approveButton.setEnabled(true);
		}
		else
		{
			this.approveButton.setEnabled(false);
		}
	}
	
	private void tableMouseClicked(MouseEvent e)
	{
		// Only left-button clicks select a row.
		if(e.getButton() != MouseEvent.BUTTON1)
			return;
		
		int row = this.vehiclesTable.rowAtPoint(e.getPoint());
		
		if(row == -1)
			return;
		
		Dossier dossier = this.dossiers.get(row);
		if(dossier != null)
		{
			// Only a click count of 1 selects. The second click of a double click is ignored,
			// although its first click has already selected the row.
			if(e.getClickCount() == 1)
			{
				setVisibleDossier(dossier);
			}
		}
	}
	
	/**
	 * Gives one row per dossier, with four String columns read live from the shared dossiers list.
	 */
	class SelectIdentificationVehicleTableModel extends AbstractTableModel
	{
		private static final int COL_DAT_E_CODE = 0;
		private static final int COL_VEHICLE_TYPE = 1;
		private static final int COL_VEHICLE_MODEL = 2;
		private static final int COL_VEHICLE_MANUFACTURE_TIME = 3;
						
		@Override
		public int getRowCount()
		{
			return dossiers.size();
		}

		@Override
		public int getColumnCount()
		{
			return 4;
		}
		
		@Override
	    public String getColumnName(int column)
		{
			switch(column)
			{
			case COL_DAT_E_CODE:
				return "DAT-E-Code";
			case COL_VEHICLE_TYPE:
				return "Typ";
			case COL_VEHICLE_MODEL:
				return "Modell";
			case COL_VEHICLE_MANUFACTURE_TIME:
				return "Bauzeit";
			default:
				return "Unknown Col " + column;
			}
	    }
		
		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			return String.class;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// The construction dates are computed for every cell, not only the time column. On a
			// DAT3Exception they stay null and the time column shows the fallback text.
			Dossier dossier = dossiers.get(rowIndex);
			Vehicle vehicle = dossier.getVehicle();
			Date constructionTomeFrom = null;
			Date constructionTomeTo = null;
			if(vehicle.getConstructionTimeFrom() != null && vehicle.getConstructionTimeTo() != null)
			{
				try
				{
					constructionTomeFrom = dat3.constructionTime2Date(Integer.parseInt(vehicle.getConstructionTimeFrom().getValue()));
					constructionTomeTo = dat3.constructionTime2Date(Integer.parseInt(vehicle.getConstructionTimeTo().getValue()));
				}
				catch (DAT3Exception e)
				{
					logger.error(e);
				}
			}

			
			switch(columnIndex)
			{
			case COL_DAT_E_CODE:
				return vehicle.getDatECode().getValue();
			case COL_VEHICLE_TYPE:
				return vehicle.getVehicleTypeName().getValue();
			case COL_VEHICLE_MODEL:
				// Shows "-" when no base model exists, whereas the detail view leaves the model
				// out in that case.
				String modelName = "-";
				if(vehicle.getBaseModelName() != null)
				{
					modelName = vehicle.getBaseModelName().getValue();
					if(vehicle.getSubModelName() != null)
					{
						modelName = modelName + " - " + vehicle.getSubModelName().getValue();
					}
				}
				return modelName;
			
			case COL_VEHICLE_MANUFACTURE_TIME:
				if(constructionTomeFrom != null && constructionTomeTo != null)
				{
					// Uses the plain full-date format, while the detail view uses the short-month
					// format.
					String von = Utils.df_fullDate.format(constructionTomeFrom);
					String bis = Utils.df_fullDate.format(constructionTomeTo);
					return von + " - " + bis;
				}
				else
				{
					return "Nicht verfügbar";
				}
			default:
				// Unreachable as long as getColumnCount returns 4, since indexes 0 to 3 all have
				// cases.
				return "Unknown Col " + columnIndex;
			}
		}
	}
}
