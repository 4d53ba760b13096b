/*
 * Table model over a list of contract overviews, one per row, with seven display columns computed
 * from each overview. The status column header consults the owning pane's current status filter
 * each time it is asked. The list is replaced as a whole, with null treated as empty.
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;

import de.bravania.share.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Tabelle der DAT-Vorgänge (Kalkulationen und Bewertungen) des gewählten Netzwerks.
 */
@SuppressWarnings("serial")
public class ContractTableModel extends AbstractTableModel {

	private static final String[] COLUMNS = { "Vorgang", "Art", "Status", "Kennzeichen", "Bezeichnung", "Angelegt", "Geändert" };

	private final DAT3Pane pane;
	private List<ContractOverview> contracts = new ArrayList<>();

	public ContractTableModel(DAT3Pane pane) {
		this.pane = pane;
	}

	public void setContractOverview(List<ContractOverview> contracts) {
		// The given list is kept, not copied; null becomes a new empty list so the row count is 0
		// instead of failing.
		this.contracts = contracts != null ? contracts : new ArrayList<>();
		fireTableDataChanged();
	}

	public ContractOverview getContractOverviewAt(int row) {
		// Out-of-range rows, such as -1 from a table without a selection, give null rather than an
		// exception.
		if (row < 0 || row >= contracts.size())
			return null;
		return contracts.get(row);
	}

	@Override
	public int getRowCount() {
		return contracts.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		if (column == 2) {
			// A non-empty filter set marks the header as filtered; a null or empty set keeps the
			// plain header.
			Set<Long> filter = pane.getCurrentStatusFilter();
			if (filter != null && filter.size() > 0)
				return "Status (gefiltert)";
		}
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ContractOverview contract = contracts.get(rowIndex);
		switch (columnIndex) {
			case 0:
				return contract.getContractId();
			case 1:
				ContractType type = ContractType.findValue(contract.getClaimType());
				// Claim types that findValue matches show a fixed word; any other claim type is
				// shown as its raw text.
				return type == ContractType.Bewertung ? "Bewertung" : type == ContractType.Fahrzeuginstandsetzung ? "Kalkulation" : contract.getClaimType();
			case 2:
				return contract.getStatusName();
			case 3:
				return contract.getLicenseNumber();
			case 4:
				if (contract.getVehicleName() == null)
					return contract.getName();
				// Name "A" and vehicle "B" give "A - B"; if only one is present that one is shown,
				// and both null give null.
				return contract.getName() != null ? contract.getName() + " - " + contract.getVehicleName() : contract.getVehicleName();
			case 5:
				return contract.getCreated() != null ? Utils.df_fullDate.format(contract.getCreated()) : null;
			case 6:
				return contract.getLastChange() != null ? Utils.df_fullDate.format(contract.getLastChange()) : null;
			default:
				return null;
		}
	}
}
