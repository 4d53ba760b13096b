/*
 * Shows a resizable window listing the files held open on the server, one row per file and open
 * mode within each application session. The constructor builds the table and frame, then loads the
 * data once, and showConnectedUsers makes the frame visible. A load sends a "getOpenFiles" request
 * to the "core" target and walks client sessions down through login and application sessions to
 * file handles. It then merges duplicates, sorts the rows and hands the list to the table model.
 * The reload button reruns the same load, throttled by the time of the last completed load.
 */
package de.bravania.client.dms.session;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.session.ui.OpenedFilesInfosPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.dto.ApplicationSessionDto;
import de.bravania.shared.dto.ClientSessionDto;
import de.bravania.shared.dto.FileHandleDto;
import de.bravania.shared.dto.LoginSessionDto;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenedFilesInfosPane extends OpenedFilesInfosPanel {
	private Client client;
	
	private StandardFrame frame;

	private OpenedFilesTableModel tableModel;

	public static void showConnectedUsers(Client client) throws ServiceException, GenericException {
		OpenedFilesInfosPane pane = new OpenedFilesInfosPane(client);
		pane.doShow();
	}

	/**
	 * Time in milliseconds of the last completed load; starting at 0 lets the first load, from the
	 * constructor, pass the one-second throttle.
	 */
	private long lastRealod = 0;

	private OpenedFilesInfosPane(Client client) throws ServiceException, GenericException {
		this.client = client;

		// initUI must run first, because doReloadData fills tableModel and measures row heights on
		// openedFilesTable, both of which are set up there.
		initUI();
		
		doReloadData();
	}
	
	private void initUI() {
		tableModel = new OpenedFilesTableModel();
		openedFilesTable.setModel(tableModel);

		// Cells whose column class is OpenedFileInfo are drawn by the renderer below, which
		// chooses the shown property by column index.
		openedFilesTable.setDefaultRenderer(OpenedFileInfo.class, new OpenedFilesCellRenderer());
		// A fixed column order keeps the view column index passed to the renderer equal to the
		// index its switch expects.
		UIUtils.disableTableColumnReordering(openedFilesTable);
		
		realoadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Service and generic failures from a manual reload are shown in an error dialog
				// instead of escaping the event handler.
				try {
					doReloadData();
				} catch (ServiceException e1) {
					ExceptionHandler.showUnexpectedErrordialog(null, e1);
				} catch (GenericException e1) {
					ExceptionHandler.showUnexpectedErrordialog(null, e1);
				}
			}
		});

		frame = new StandardFrame();
		ButtonPanel buttonPanel = new ButtonPanel();
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		};
		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setText("Schließen");
		buttonPanel.getButton1().setIcon(
				IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		buttonPanel.getButton1().addActionListener(l);

		frame.setTitle("Geöffnete Dateien");
		frame.setHeaderTitle("Liste der geöffneten Dateien");
		UIUtils.installEscapeCloseOperation(frame);
		// The pane itself is the frame's content, so the table inherited from the panel appears
		// inside the frame.
		frame.setMainComponent(this);
		frame.setButtonPanel(buttonPanel);
	}

	private void doShow() {
		frame.setSize(900, 700);
		frame.setMinimumSize(new Dimension(800, 500));
		frame.setResizable(true);
		// A null reference centres the frame on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

	}

	private void doReloadData() throws ServiceException, GenericException {
		// ignore reload requests within one second of the last reload
		if (System.currentTimeMillis() < lastRealod + 1000) {
			return;
		}

		// Stays empty when the response has no clientSessions key, so the table is cleared in that
		// case.
		List<OpenedFileInfo> fileInfos = new ArrayList<>();

		GenericRequest request = new GenericRequest("core");
		request.setMethod("getOpenFiles");
		GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(null, request);
		JSONObject response = genericResponse.getResponse();
		if (response.has("clientSessions")) {
			JSONArray clientSessions = response.getJSONArray("clientSessions");
			for (int i = 0; i < clientSessions.length(); i++) {
				ClientSessionDto clientSessionInfo = ClientSessionDto.parseClientSessionInfo(clientSessions.getJSONObject(i));
				
				for (LoginSessionDto loginSessionInfo : clientSessionInfo.getLoginSessions()) {
					for (ApplicationSessionDto applicationSessionInfo : loginSessionInfo.getApplicationSessions()) {
						// Merging happens per application session: this list is fresh for each
						// one, so the same file opened by two sessions gives two rows.
						List<OpenedFileInfo> openedFiles = new ArrayList<>();
						
						for (FileHandleDto fileHandle : applicationSessionInfo.getFileHandles()) {
							OpenedFileInfo openedFileInfo = new OpenedFileInfo();
							// Lower-casing makes names that differ only in case count as the same
							// file in the merge and the sort below.
							openedFileInfo.setFileName(fileHandle.getFile().toLowerCase());
							// The client name is preferred over the host name; the user name
							// likewise falls back to the login user when no employee is attached.
							openedFileInfo.setHostName(clientSessionInfo.getClientName() != null ? clientSessionInfo.getClientName() : clientSessionInfo.getHostName());
							openedFileInfo.setUserName(loginSessionInfo.getEmployee() != null ? loginSessionInfo.getEmployee().getFullName() : loginSessionInfo.getUser());
							openedFileInfo.setApplicationName(DMSApplication.getNameForUID(applicationSessionInfo.getApplicationId()));
							openedFileInfo.setOpenMode(fileHandle.getOpenMode());
							
							// open mode 2 = read/write; a primary key means a record lock
							if (fileHandle.getOpenMode() == 2 && fileHandle.getPrimaryKey() != null && !"".equals(fileHandle.getPrimaryKey())) {
								openedFileInfo.setLockCount(1);
							}
							
							// A handle matching an existing row on file name and open mode is
							// folded into that row: e.g. two read/write handles on a.dbf, both
							// with primary keys, give one row whose handle count is raised by one
							// and whose lock count is 1+1=2.
							boolean add = true;
							
							for (OpenedFileInfo openFile : openedFiles) {
								if (openFile.getFileName().equals(openedFileInfo.getFileName()) && openFile.getOpenMode() == openedFileInfo.getOpenMode()) {
									add = false;
									openFile.setHandleCount(openFile.getHandleCount()+1);
									
									if (openFile.getOpenMode() == 2) {
										openFile.setLockCount(openFile.getLockCount()+openedFileInfo.getLockCount());
									}
								}
							}
							if (add) {
								openedFiles.add(openedFileInfo);
							}
						}
						
						fileInfos.addAll(openedFiles);
					}
				}
			}
			
			// Rows are ordered by file name, then user name, then application name, so all rows of
			// one file stay together.
			Collections.sort(fileInfos, new Comparator<OpenedFileInfo>() {
				@Override
				public int compare(OpenedFileInfo o1, OpenedFileInfo o2) {
					if (o1.getFileName().equals(o2.getFileName())) {
						if (o1.getUserName().equals(o2.getUserName())) {
							return o1.getApplicationName().compareTo(o2.getApplicationName());
						}
						else {
							return o1.getUserName().compareTo(o2.getUserName());
						}
					}
					else {
						return o1.getFileName().compareTo(o2.getFileName());
					}
				}
			});
		}
		
		tableModel.setOpenedFiles(fileInfos);

		// Row heights are recomputed from the new list after the model's list is replaced.
		UIUtils.recalculateOptimalTableRowHeights(openedFilesTable, tableModel.getOpenedFiles());

		// Stamped only after a successful load; if the request throws, the throttle time is left
		// unchanged.
		lastRealod = System.currentTimeMillis();
	}
	
	/**
	 * Draws every cell of a row from the same OpenedFileInfo, choosing which property to show by
	 * column index.
	 */
	class OpenedFilesCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			OpenedFileInfo fileInfo = (OpenedFileInfo) value;

			JLabel label = (JLabel) super.getTableCellRendererComponent(
					table, value, isSelected, hasFocus, row, column);

			// The base renderer returns itself for every cell, so the icon and text left from the
			// previous cell are cleared first.
			label.setIcon(null);

			label.setText("");
			

			label.setVerticalAlignment(SwingConstants.TOP);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			label.setBorder(new EmptyBorder(5, 5, 5, 5));

			switch (column) {
			case 0:
				label.setText(fileInfo.getFileName());
				break;
			case 1:
				label.setText(fileInfo.getUserName());
				break;
			case 2:
				label.setText(fileInfo.getHostName());
				break;
			case 3:
				label.setText(fileInfo.getApplicationName());
				break;
			case 4:
				label.setText(fileInfo.getLockCount()+"");
				break;
			case 5:
				label.setText(fileInfo.getHandleCount()+"");
				break;
			case 6:
				// Open modes 1 to 3 map to read, read/write and write; any other value is shown
				// with its number.
				switch (fileInfo.getOpenMode()) {
				case 1:
					label.setText("Lesen");
					break;
				case 2:
					label.setText("Lesen/Schreiben");
					break;
				case 3:
					label.setText("Schreiben");
					break;
				default:
					label.setText("Unbekannt: "+fileInfo.getOpenMode());
				}
				break;
			default:
				label.setText("Unbekannte Spalte"+column);
			}

			return label;
		}
	}
}
