/*
 * Lets a user view and change the server's configuration in a window. The current properties are
 * fetched through the generic "core" service, mapped onto the inherited form controls, and on
 * apply turned back into a Configuration, serialized as properties text and sent back. The static
 * entry point builds the pane, which wires listeners and the frame before loading data, and then
 * sizes and shows the frame. The config field holds the last configuration known to be accepted,
 * and each apply starts from a copy of it. Per-key server results toggle status icons found by
 * reflection, and a menu opens separate dialogs for interface settings.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.crypt.CrypterException;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.SettingsPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.ServerConfigurationParameter;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills and reads the controls inherited from the form class; every dialog and request started
 * here uses the frame, client and session held below.
 */
public class SettingsPane extends SettingsPanel
{
	/**
	 * Window that hosts this pane; it is also the parent of the error dialogs and of every
	 * interface dialog opened from the menu.
	 */
	private StandardFrame frame;
	
	private Client client;
	/**
	 * Last configuration loaded from or accepted by the server. It is the base copied by
	 * getConfigFromUI, so it must be set before the first apply, and it is replaced only after a
	 * save reports no errors.
	 */
	private Configuration config;
	private LoginSession loginSession;
	
	/**
	 * Only public way in. The constructor already fetches the configuration, so a failed request
	 * propagates from here before any window appears.
	 */
	public static void editSettings(Client client, LoginSession loginSession) throws ServiceException, GenericException, IOException
	{
		SettingsPane pane = new SettingsPane(client, loginSession);
		pane.doShow();
	}
	
	/**
	 * Backing models for the three editable lists; they are attached to the lists in initUI and
	 * read back in getConfigFromUI.
	 */
	private DefaultListModel<Integer> httpPortsModel = new DefaultListModel<Integer>();
	private DefaultListModel<Integer> httpsPortsModel = new DefaultListModel<Integer>();
	private DefaultListModel<String> mailReceiversModel = new DefaultListModel<String>();
	
	/**
	 * Maps each status icon's component name to its label, so that a key returned by the server
	 * can be matched to the icon next to its control.
	 */
	private Map<String, JLabel> statusIconMap = new HashMap<String, JLabel>();
	
	/**
	 * initUI has to run first so the list models are attached and the selection listeners are
	 * registered before doReloadData applies the loaded values to the controls.
	 */
	private SettingsPane(Client client, LoginSession loginSession) throws ServiceException, GenericException, IOException
	{
		this.client = client;
		this.loginSession = loginSession;
		
		initUI();
		doReloadData();
	}
	
	/**
	 * Fits the window to the screen: a 770 pixel height is used unless the usable screen area is
	 * smaller. For example, a maximum window height of 720 gives a frame of 850 by 710.
	 */
	private void doShow()
	{
		int height = 770;
		Rectangle windowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		if (windowSize.getHeight() < height)
		{
			frame.setSize(850, (int) windowSize.getHeight() - 10);
		} else
		frame.setSize(850, height);
		frame.setLocationRelativeTo(null);
		
		frame.setVisible(true);
	}
	
	/**
	 * Wires all controls: list models, the listeners that keep dependent fields enabled or
	 * disabled, the add and remove buttons, the apply and close buttons, the interface menu, and
	 * the status icon lookup.
	 */
	private void initUI()
	{
		httpPorts.setModel(httpPortsModel);
		httpsPorts.setModel(httpsPortsModel);
		mailReceivers.setModel(mailReceiversModel);
		
		// One listener is shared by every selection control whose value decides which other fields
		// are editable.
		ActionListener selectionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				revalidateFields();
			}
		};
		
		keyVariant.addActionListener(selectionListener);
		httpTrace.addActionListener(selectionListener);
		proxyServer.addActionListener(selectionListener);
		mailserverType.addActionListener(selectionListener);
		mailserverAuthType.addActionListener(selectionListener);
		database.addActionListener(selectionListener);
		databaseMirrorEngine.addActionListener(selectionListener);
		
		// Sets the initial enabled state before any data is loaded; later changes rely on the
		// listeners above.
		revalidateFields();
		
		frame = new StandardFrame();
		ButtonPanel buttonPanel = new ButtonPanel();
		
		httpPortsAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The second model is passed so that a port can't be entered for plain HTTP when
				// it is already listed for HTTPS, and the reverse case is handled by the next
				// listener.
				addPortToList(httpPortsModel, httpsPortsModel);
			}
		});
		httpsPortsAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addPortToList(httpsPortsModel, httpPortsModel);
			}
		});
		mailReceiversAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addAddressToList(mailReceiversModel);
			}
		});
		// Shared by the three remove buttons: the event source picks the list, and only the
		// selected entry of that list is removed from its model.
		ActionListener deleteEntry = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JList<?> list = null;
				if (e.getSource() == httpPortsRemove)
				{
					list = httpPorts;
				} else if (e.getSource() == httpsPortsRemove)
				{
					list = httpsPorts;
				} else if (e.getSource() == mailReceiversRemove)
				{
					list = mailReceivers;
				}
				// With nothing selected the index is -1, and the click is ignored.
				if (list != null && list.getSelectedIndex() != -1)
				{
					((DefaultListModel<?>) list.getModel()).remove(list.getSelectedIndex());
				}
			}
		};
		httpPortsRemove.addActionListener(deleteEntry);
		httpsPortsRemove.addActionListener(deleteEntry);
		mailReceiversRemove.addActionListener(deleteEntry);
		
		// Tells the two dialog buttons apart by their action command, compared with the label
		// texts given to the buttons below. Changing a label therefore also means changing the
		// matching string here.
		ActionListener l = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if ("Übernehmen".equals(e.getActionCommand()))
				{
					try
					{
						// Builds the new configuration before anything is sent. An unparsable
						// number in a field throws NumberFormatException, a RuntimeException,
						// which lands in the catch below, so no request is made.
						Configuration newConfig = getConfigFromUI();
						
						GenericRequest request = new GenericRequest("core");
						request.setMethod("setConfiguration");
						
						StringWriter writer = new StringWriter();
						// Properties.store writes the key=value text format, which the server gets
						// as a single string next to a version number of 1.
						newConfig.getBaseConfig().getProperties().store(writer, null);
						
						JSONObject params = new JSONObject();
						params.put("version", 1);
						params.put("config", writer.toString());
						request.setParams(params);
						
						GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
						JSONObject response = genericResponse.getResponse();
						
						// The result array holds one entry per key and is evaluated in
						// handleServerReturn, which decides whether config is replaced.
						handleServerReturn(newConfig, response.getJSONArray("resultEntries"));
						
					} catch (RuntimeException | ServiceException | GenericException | IOException | CrypterException e1)
					{
						ExceptionHandler.showUnexpectedErrordialog(frame, e1);
					}
				} else
				if ("Schließen".equals(e.getActionCommand()))
				{
					frame.dispose();
				}
			}
		};
		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setText("Übernehmen");
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		buttonPanel.getButton1().addActionListener(l);
		buttonPanel.getButton2().setVisible(true);
		buttonPanel.getButton2().setText("Schließen");
		buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		buttonPanel.getButton2().addActionListener(l);
		
		frame.setTitle("Servereinstellungen");
		frame.setHeaderTitle("Servereinstellungen");

		// Escape closes the frame just as the close button does.
		UIUtils.installEscapeCloseOperation(frame);
		
		frame.setMainComponent(this);
		frame.setButtonPanel(buttonPanel);
		
		// Each menu item opens its own settings dialog with this frame as parent. Some use a
		// dedicated pane, others the generic DynamicServiceBaseControlPane with a code, a title, a
		// description and an optional settings object. Failures are shown in an error dialog
		// instead of being thrown.
		JMenu interfaces = new JMenu("Schnittstellen");
		JMenu manufacturer = new JMenu("Hersteller-Schnittstellen");
		JMenuItem m006 = new JMenuItem("PSA");
		JMenuItem m012 = new JMenuItem("Ford");
		JMenuItem m015 = new JMenuItem("Hyundai");
		JMenuItem m017 = new JMenuItem("Jaguar/Land Rover");
		JMenuItem m044 = new JMenuItem("Toyota");
		JMenuItem m101 = new JMenuItem("Birne");
		JMenuItem m103 = new JMenuItem("Snapon");
		JMenuItem m105 = new JMenuItem("Triumph Adler");
		JMenu individual = new JMenu("Individual-Schnittstellen");
		JMenuItem i100 = new JMenuItem("I100 (Test)");
		JMenuItem i101 = new JMenuItem("I101 (Zeitmechanik)");
		
		i100.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// No settings object is passed for this entry, unlike the generic entries
					// below.
					DynamicServiceBaseControlPane.editSettings(client, loginSession, frame,
							"I100", "Schnittstelle Hello World",
							"Der HelloWorld Service dient nur zu Testzecken und hat sonst keinen relevanten Inhalt", null);
				} catch (ServiceException | GenericException | IOException e1)
				{
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				}
			}
		});
		
		i101.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					I101SettingsPane.editSettings(client, loginSession, frame);
				} catch (ServiceException | GenericException | IOException e1)
				{
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				}
			}
		});
		
		m006.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					M006SettingsPane.editSettings(client, loginSession, frame);
				} catch (ServiceException | GenericException | IOException e1)
				{
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				}
			}
		});
		
		m012.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The settings object is built with the same client and session and handed to
					// the generic pane together with the interface code.
					M012Settings settings = new M012Settings(client, loginSession);
					DynamicServiceBaseControlPane.editSettings(client, loginSession, frame,
					                                           "M012", "Schnittstellenpaket Ford",
					                                           "Ford Schnittstellenpaket", settings);
				} catch (ServiceException | GenericException | IOException e1)
				{
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				}
			}
		});
		
		m015.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					M015Settings settings = new M015Settings(client, loginSession);
					DynamicServiceBaseControlPane.editSettings(client, loginSession, frame,
					                                           "M015", "Schnittstellenpaket Hyundai",
					                                           "Hyundai Schnittstellenpaket", settings);
				} catch (ServiceException | GenericException | IOException e1)
				{
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				}
			}
		});
		
		m017.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					M017SettingsPane.editSettings(client, loginSession, frame);
				} catch (ServiceException | GenericException | IOException e1)
				{
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				}
			}
		});
		
		m044.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					M044Settings settings = new M044Settings(client, loginSession);
					DynamicServiceBaseControlPane.editSettings(client, loginSession, frame,
					                                           "M044", "Schnittstellenpaket Toyota",
					                                           "Toyota Schnittstellenapaket", settings);
				} catch (ServiceException | GenericException | IOException e1)
				{
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				}
			}
		});
		
		m101.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					M101SettingsPane.editSettings(client, loginSession, frame);
				} catch (ServiceException | GenericException | IOException e1)
				{
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				}
			}
		});
		
		m103.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					M103SettingsPane.editSettings(client, loginSession, frame);
				} catch (ServiceException | GenericException | IOException e1)
				{
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				}
			}
		});
		
		m105.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					M105Settings settings = new M105Settings(client, loginSession);
					DynamicServiceBaseControlPane.editSettings(client, loginSession, frame,
					                                           "M105", "Triumph Adler",
					                                           "TriumphAdler Schnittstellenpaket", settings);
				} catch (ServiceException | GenericException | IOException e1)
				{
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				}
			}
		});
		
		interfaces.add(manufacturer);
		interfaces.add(individual);
		manufacturer.add(m006);
		manufacturer.add(m012);
		manufacturer.add(m015);
		manufacturer.add(m017);
		manufacturer.add(m044);
		manufacturer.add(m101);
		manufacturer.add(m103);
		manufacturer.add(m105);
		individual.add(i100);
		individual.add(i101);
		
		JMenuBar menu = new JMenuBar();
		menu.add(interfaces);
		frame.setJMenuBar(menu);

		// Status-Icons der Oberfläche über ihren Namen auffindbar machen
		Field[] fields;
		try
		{
			fields = SettingsPanel.class.getDeclaredFields();
			for (Field field : fields)
			{
				if (field.getType().equals(JLabel.class) && field.getName().startsWith("statusIcon"))
				{
					JLabel label = (JLabel) field.get(this);
					statusIconMap.put(label.getName(), label);
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Asks for a port and appends it to listModel if the number appears in neither list. For
	 * example, with 8080 already among the HTTP ports, entering 8080 for HTTPS shows the "other
	 * list" message and adds nothing. Only a dialog result of 4 with non-empty text goes on; text
	 * that isn't an integer is dropped without a message.
	 */
	private void addPortToList(DefaultListModel<Integer> listModel, DefaultListModel<Integer> otherModel)
	{
		JTextField text = new JTextField();
		int result = UIUtils.showInputDialog(this, text, "Port angeben", "Hinzufügen eines Ports", "Hinzufügen", null); 
		if (result == 4 && text.getText().length() > 0)
		{
			try
			{
				int port = Integer.parseInt(text.getText());

				// Prüfen, ob Port bereits zugewiesen ist
				boolean portUnused = true; 
				// Checks the target list first, so a duplicate there is reported with its own
				// message before the other list is looked at.
				for (int i = 0; i < listModel.getSize(); i++)
				{
					if (port == listModel.getElementAt(i).intValue())
					{
						portUnused = false;
						break;
					}
				}
				if (portUnused)
				{
					for (int i = 0; i < otherModel.getSize(); i++)
					{
						if (port == otherModel.getElementAt(i).intValue())
						{
							portUnused = false;
							break;
						}
					}
					if (portUnused)
					{
						listModel.addElement(port);
					} else
					{
						UIUtils.showMessageDialog(this, "Port bereits in der anderen Liste belegt", "Port verwendet",
						                          3);
					}
				} else
				{
					UIUtils.showMessageDialog(this, "Port bereits in der Liste enthalten", "Port verwendet",
					                          3);
				}
					
			} catch (NumberFormatException nfe)
			{
				// Ignorieren, Eingabe wurde nicht als Zahl erkannt
			}
		}
	}
	
	/**
	 * Works like addPortToList for mail addresses, but checks only its own list and compares the
	 * text exactly, so addresses that differ only in letter case both get added.
	 */
	private void addAddressToList(DefaultListModel<String> listModel)
	{
		JTextField text = new JTextField();
		int result = UIUtils.showInputDialog(this, text, "Mailadresse eingeben", "Hinzufügen einer Adresse",
		                                     "Hinzufügen", null);
		if (result == 4 && text.getText().length() > 0)
		{
			try
			{
				String address = text.getText();
				
				// Prüfen, ob die Adresse bereits in der Liste steht
				boolean addressUnused = true;
				for (int i = 0; i < listModel.getSize(); i++)
				{
					if (address.equals(listModel.getElementAt(i)))
					{
						addressUnused = false;
						break;
					}
				}
				if (addressUnused)
				{
					listModel.addElement(address);
				} else
				{
					UIUtils.showMessageDialog(this, "Adresse bereits in der Liste enthalten", "Adresse verwendet",
					                          3);
				}
					
			} catch (NumberFormatException nfe)
			{
			}
		}
	}
	
	/**
	 * Applies the server's per-key results to the status icons and then reports the overall
	 * outcome. If called off the event dispatch thread, it re-posts itself there, because it
	 * changes Swing components and opens dialogs.
	 */
	private void handleServerReturn(final Configuration newConfig, final JSONArray resultEntries)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			// Wir sind nicht im EDT, daher an den EDT weiterleiten
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					handleServerReturn(newConfig, resultEntries);
				}
			});
			return;
		}
		
		boolean rebootRequired = false;
		boolean errorOccured = false;;
		// Result 1 means the key was accepted but needs a restart, and -1 means it was rejected.
		// Any other value counts as success, and the key's icon is hidden.
		for (int i=0;i<resultEntries.length();i++)
		{
			JSONObject resultEntry = resultEntries.getJSONObject(i);
			String key = resultEntry.getString("key");
			String message = null;
			JLabel statusLabel = statusIconMap.get(key);
			// The message is optional, so an unmapped error can show "null" as its text.
			if (resultEntry.has("message")) message = resultEntry.getString("message");

			int result = resultEntry.getInt("result");
			
			if (result == 1)
			{
				rebootRequired = true;
			}
			
			if (result == -1)
			{
				errorOccured = true;
				// A rejected key with no matching icon is shown in a dialog, and the method
				// returns at once. Later entries are not evaluated, and config keeps its old
				// value.
				if (statusLabel == null)
				{
					// Nicht zuweisbare Fehler werden als MessageBox dargestellt
					UIUtils.showMessageDialog(this, "Fehler bei der Übernahme der Konfiguration.\nSchlüssel: " + key + "\nMeldung: " + message,
					                          "Fehler bei der Übernahme", 1);
					return;
				} else
				{
					// The icon stays visible and carries the server's message as its tooltip until
					// a later apply returns a non-error result for the same key.
					statusLabel.setVisible(true);
					statusLabel.setToolTipText(message);
				}
			} else
			{
				if (statusLabel != null)
					statusLabel.setVisible(false);
			}
		}
		
		// If even one key was rejected, nothing is taken over; config stays at its previous value,
		// so the next apply again starts from the last accepted state.
		if (errorOccured)
		{
			UIUtils.showMessageDialog(this, "Fehler bei der Übernahme der Konfiguration. Bitte überprüfen Sie die Einstellungen",
								      "Fehler bei der Übernahme", 1);
		} else
		{
			// Wenn wir hier sind, wurde die Konfiguration fehlerfrei übernommen
			config = newConfig;
			if (rebootRequired)
			{
				int answer = UIUtils.showConfirmDialog(this,
				 		"Die Konfiguration wurde erfolgreich übernommen.\n\n" +
				        "Um die Einstellungen zu aktivieren ist ein Neustart erforderlich.\n" +
        				"Ein Neustart des DMSServers während der normalen Arbeitszeit ist in der Regel unkritisch und dauert normalerweise nur wenige Sekunden. Manche Dienste stehen in der Zwischenzeit jedoch nicht zur Verfügung.\n" + 
        				"Soll der Neustart jetzt durchgeführt werden?",
						"Neustart erforderlich", "Neustart zur Aktivierung erforderlich",
				 		3, 4);
				// Only an answer of 1 sends the restart request. A failed restart request is
				// printed through ExceptionHandler, not shown to the user.
				if (answer == 1)
				{
					GenericRequest request = new GenericRequest("core");
					request.setMethod("rebootServer");
					request.put("reason", "Aktivierung neuer Einstellungen");
					
					try
					{
						client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
					} catch (Exception e)
					{
						ExceptionHandler.printException("Beim Neustart des DMSServers kam es zu einem Fehler", e);
					}
				}
			} else
			{
				UIUtils.showMessageDialog(this, "Die Konfiguration wurde erfolgreich übernommen und ist ab sofort aktiv", "Erfolg",
									      2);
			}
		}
	}
	
	/**
	 * Fetches the configuration text from the server, parses it as properties into a Configuration
	 * bound to ServerConfigurationParameter, and fills the form. config is assigned only after the
	 * form has been filled, so a failed parse leaves it unset.
	 */
	private void doReloadData() throws ServiceException, GenericException, IOException
	{
		GenericRequest request = new GenericRequest("core");
		request.setMethod("getConfiguration");
		
		GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
		JSONObject response = genericResponse.getResponse();
		
		Properties prop = new Properties();
		StringReader in = new StringReader(response.getString("config"));
		prop.load(in);
		Configuration config = new Configuration(prop, ServerConfigurationParameter.class);
		
		initCurrentSettings(config);
		this.config = config;
	}
	
	/**
	 * Copies each configuration value into its control. Choice controls use index 0 for off or
	 * disabled and 1 for on or enabled, and revalidateFields uses the same convention. Secrets are
	 * never shown; their fields get the "********" mask, which getConfigFromUI recognizes as
	 * unchanged.
	 */
	private void initCurrentSettings(Configuration config)
	{
		dmsBasePath.setText(config.getString("dms.path"));
		
		if (config.getBoolean("dms.kdnrkey.override"))
		{
			keyVariant.setSelectedIndex(1);
			keyCustomerNumber.setText(config.getString("dms.kdnr"));
			keyValue.setText("********");
		} else keyVariant.setSelectedIndex(0);
		
		// Only the seven whole hours from 00:00 to 06:00 are mapped, so "04:00" selects index 4.
		// Any other stored time leaves the selection as it was.
		String updateTimeString = config.getString("updater.checktime");
		if ("00:00".equals(updateTimeString))
		{
			updateTime.setSelectedIndex(0);			
		} else
		if ("01:00".equals(updateTimeString))
		{
			updateTime.setSelectedIndex(1);			
		} else
		if ("02:00".equals(updateTimeString))
		{
			updateTime.setSelectedIndex(2);			
		} else
		if ("03:00".equals(updateTimeString))
		{
			updateTime.setSelectedIndex(3);			
		} else
		if ("04:00".equals(updateTimeString))
		{
			updateTime.setSelectedIndex(4);			
		} else
		if ("05:00".equals(updateTimeString))
		{
			updateTime.setSelectedIndex(5);			
		} else
		if ("06:00".equals(updateTimeString))
		{
			updateTime.setSelectedIndex(6);			
		}
		
		if (config.getBoolean("updater.autoinstall"))
		{
			updateVariant.setSelectedIndex(0);
		} else
		{
			updateVariant.setSelectedIndex(1);
		}
		
		if (config.getBoolean("debugging.core"))
		{
			coreDebugging.setSelectedIndex(1);
		} else
		{
			coreDebugging.setSelectedIndex(0);
		}

		if (config.getBoolean("debugging.global"))
		{
			globalDebugging.setSelectedIndex(1);
		} else
		{
			globalDebugging.setSelectedIndex(0);
		}
		
		if (config.getBoolean("cobol.debugging"))
		{
			cobolDebugging.setSelectedIndex(1);
		} else
		{
			cobolDebugging.setSelectedIndex(0);
		}
		
		// A level other than INFO, DEBUG or TRACE leaves the log level selection untouched.
		if ("INFO".equals(config.getString("logger.server.level")))
		{
			logLevel.setSelectedIndex(0);
		} else
		if ("DEBUG".equals(config.getString("logger.server.level")))
		{
			logLevel.setSelectedIndex(1);
		} else
		if ("TRACE".equals(config.getString("logger.server.level")))
		{
			logLevel.setSelectedIndex(2);
		}
		
		// Appends to the list models; on the constructor's single load they start empty.
		int[] httpPorts = config.getIntArray("httpserver.ports");
		for (int port : httpPorts) httpPortsModel.addElement(port);
		
		int[] httpsPorts = config.getIntArray("httpserver.ports.ssl");
		for (int port : httpsPorts) httpsPortsModel.addElement(port);
		
		if (config.getBoolean("httpserver.trace"))
		{
			httpTrace.setSelectedIndex(1);			
		} else
		{
			httpTrace.setSelectedIndex(0);
		}
		
		// Port fields are filled only when the key was set explicitly, so an empty field means the
		// default is in use, and getConfigFromUI then deletes the key again.
		if (!config.isDefault("httpserver.trace.redirect.port"))
		{
			httpTracePort.setText("" + config.getInteger("httpserver.trace.redirect.port"));
		}
		
		if (!config.isDefault("communication.socket.port"))
		{
			controlPort.setText("" + config.getInteger("communication.socket.port"));
		}
		
		if (config.getBoolean("http.proxy"))
		{
			proxyServer.setSelectedIndex(1);
			proxyHost.setText(config.getString("http.proxy.host"));
			proxyPort.setText("" + config.getInteger("http.proxy.port"));
		} else
		{
			proxyServer.setSelectedIndex(0);
		}
		
		mailDefaultSender.setText(config.getString("mail.sender"));
		
		// Null and empty entries are skipped, so an empty address never shows up in the list.
		String[] mailAddresses = config.getStringArray("customer.mail");
		if (mailAddresses != null)
		for (String mailAddress : mailAddresses)
		{
			if (mailAddress != null && !"".equals(mailAddress))
			{
				mailReceiversModel.addElement(mailAddress);
			}
		}

		// Host, port, encryption and authentication are loaded only when the primary mail server
		// is enabled; otherwise those fields keep their initial content.
		if (config.getBoolean("mail.primary.enabled"))
		{
			mailserverType.setSelectedIndex(1);
			mailserverHost.setText(config.getString("mail.primary.host"));
			if (config.getInteger("mail.primary.port") != null)
			{
				mailserverPort.setText("" + config.getInteger("mail.primary.port"));
			} else
			{
				mailserverPort.setText("");
			}
			
			// Encryption is read from two flags: enable and required give index 2, enable alone
			// gives index 1, and neither gives index 0.
			if (config.getBoolean("mail.primary.starttls.enable"))
			{
				if (config.getBoolean("mail.primary.starttls.required"))
				{
					mailserverEncryption.setSelectedIndex(2);
				} else
				{
					mailserverEncryption.setSelectedIndex(1);
				}
			} else
			{
				mailserverEncryption.setSelectedIndex(0);
			}
			
			if (config.getBoolean("mail.primary.auth"))
			{
				mailserverAuthType.setSelectedIndex(1);
				mailserverAuthUsername.setText(config.getString("mail.primary.auth.user"));
				mailserverAuthPassword.setText("********");
			} else
			{
				mailserverAuthType.setSelectedIndex(0);
			}
			
		} else
		{
			mailserverType.setSelectedIndex(0);
		}
		
		// Read outside the database block, so this value is shown even when the database is off.
		databaseFileserverTracefileKeepdays.setText("" + config.getInteger("db.fileserver.tracefiles-keepdays"));
		if (config.getBoolean("db.enabled"))
		{
			database.setSelectedIndex(1);
			databaseHost.setText(config.getString("db.host"));
			databasePort.setText("" + config.getInteger("db.port"));
			databaseUser.setText(config.getString("db.user"));
			databasePass.setText("********");
			databaseName.setText(config.getString("db.database"));
			databaseBasePath.setText(config.getString("db.base-path"));
			
			if (config.getBoolean("db.mirrorengine.enabled"))
			{
				databaseMirrorEngine.setSelectedIndex(1);
				// Maps the stored interval to an index: 1, 2, 4 and 8 give 0 to 3, so 4 selects
				// index 2. Any other value falls back to index 0.
				switch (config.getInteger("db.mirrorengine.refreshintervall"))
				{
					case 1:
						databaseMirrorEngineInterval.setSelectedIndex(0);
						break;
					case 2:
						databaseMirrorEngineInterval.setSelectedIndex(1);
						break;
					case 4:
						databaseMirrorEngineInterval.setSelectedIndex(2);
						break;
					case 8:
						databaseMirrorEngineInterval.setSelectedIndex(3);
						break;
					default:
						databaseMirrorEngineInterval.setSelectedIndex(0);
				}
			} else
			{
				databaseMirrorEngine.setSelectedIndex(0);
			}
			
			// The update choice is inverted: the disabled flag selects index 0.
			if (config.getBoolean("dmsupdater.disabled"))
			{
				dmsUpdates.setSelectedIndex(0);
			} else
			{
				dmsUpdates.setSelectedIndex(1);
			}
		} else
		{
			database.setSelectedIndex(0);
		}

		if (config.getBoolean("sms.eventgenerated.enabled"))
		{
			automaticSMS.setSelectedIndex(1);
		} else
		{
			automaticSMS.setSelectedIndex(0);
		}
		
		dmsPDFSpoolPath.setText(config.getString("dms.pdf-spool-path"));
	}
	
	/**
	 * Enables each dependent field only when its controlling choice is at index 1. Mail
	 * authentication fields need both the mail server and authentication switched on, and the
	 * mirror interval needs both the database and the mirror engine.
	 */
	private void revalidateFields()
	{
		// The base path is always shown but can never be edited here.
		dmsBasePath.setEditable(false);

		if (keyVariant.getSelectedIndex() == 1)
		{
			keyCustomerNumber.setEnabled(true);
			keyValue.setEnabled(true);
		} else
		{
			keyCustomerNumber.setEnabled(false);
			keyValue.setEnabled(false);
		}
		
		if (httpTrace.getSelectedIndex() == 1)
		{
			httpTracePort.setEnabled(true);
		} else
		{
			httpTracePort.setEnabled(false);
		}
		
		if (proxyServer.getSelectedIndex() == 1)
		{
			proxyHost.setEnabled(true);
			proxyPort.setEnabled(true);
		} else
		{
			proxyHost.setEnabled(false);
			proxyPort.setEnabled(false);
		}
		
		if (mailserverType.getSelectedIndex() == 1)
		{
			mailserverHost.setEnabled(true);
			mailserverPort.setEnabled(true);
			mailserverEncryption.setEnabled(true);
			mailserverAuthType.setEnabled(true);
			if (mailserverAuthType.getSelectedIndex() == 1)
			{
				mailserverAuthUsername.setEnabled(true);
				mailserverAuthPassword.setEnabled(true);
			} else
			{
				mailserverAuthUsername.setEnabled(false);
				mailserverAuthPassword.setEnabled(false);
			}
		} else
		{
			mailserverHost.setEnabled(false);
			mailserverPort.setEnabled(false);
			mailserverEncryption.setEnabled(false);
			mailserverAuthType.setEnabled(false);
			mailserverAuthUsername.setEnabled(false);
			mailserverAuthPassword.setEnabled(false);
		}

		if (database.getSelectedIndex() == 1)
		{
			databaseHost.setEnabled(true);
			databasePort.setEnabled(true);
			databaseUser.setEnabled(true);
			databasePass.setEnabled(true);
			databaseName.setEnabled(true);
			databaseMirrorEngine.setEnabled(true);
			if (databaseMirrorEngine.getSelectedIndex() == 1)
			{
				databaseMirrorEngineInterval.setEnabled(true);
			} else
			{
				databaseMirrorEngineInterval.setEnabled(false);
			}
		} else
		{
			databaseHost.setEnabled(false);
			databasePort.setEnabled(false);
			databaseUser.setEnabled(false);
			databasePass.setEnabled(false);
			databaseName.setEnabled(false);
			databaseMirrorEngine.setEnabled(false);
			databaseMirrorEngineInterval.setEnabled(false);
		}
	}
	
	/**
	 * Builds the configuration to send from a copy of config, so keys with no control on this form
	 * keep their loaded values. Each control either sets its key or deletes it so the server falls
	 * back to its own value. Integer.parseInt is applied to the numeric text fields, and a
	 * non-numeric entry stops the whole apply with an exception.
	 */
	private Configuration getConfigFromUI() throws CrypterException
	{
		Configuration config = new Configuration(this.config);

		int[] intArr = null;
		String[] stringArr = null;
		
		intArr = new int[httpPortsModel.getSize()];
		for (int i=0;i<intArr.length;i++) intArr[i] = httpPortsModel.getElementAt(i);
		config.setIntArray("httpserver.ports", intArr);
		
		intArr = new int[httpsPortsModel.getSize()];
		for (int i=0;i<intArr.length;i++) intArr[i] = httpsPortsModel.getElementAt(i);
		config.setIntArray("httpserver.ports.ssl", intArr);
		
		// The stored key is replaced only when the field no longer holds the "********" mask. The
		// text is turned into bytes with the platform charset and stored as a PSK parameter.
		// Turning the override off deletes all three related keys.
		if (1 == keyVariant.getSelectedIndex())
		{
			config.setBoolean("dms.kdnrkey.override", true);
			config.setString("dms.kdnr", keyCustomerNumber.getText());
			String password = new String(keyValue.getPassword());
			if (!"********".equals(password))
				config.setByteArray("dms.key", password.getBytes(), ServerConfigurationParameter.PSK);
			
		} else
		{
			config.delete("dms.kdnrkey.override");
			config.delete("dms.kdnr");
			config.delete("dms.key");
		}
		
		// Inverse of the load mapping: index 3 writes "03:00", and a missing selection deletes the
		// key.
		switch (updateTime.getSelectedIndex())
		{
			case 0: config.setString("updater.checktime", "00:00");
					break;
			case 1: config.setString("updater.checktime", "01:00");
					break;
			case 2: config.setString("updater.checktime", "02:00");
					break;
			case 3: config.setString("updater.checktime", "03:00");
					break;
			case 4: config.setString("updater.checktime", "04:00");
					break;
			case 5: config.setString("updater.checktime", "05:00");
					break;
			case 6: config.setString("updater.checktime", "06:00");
					break;
			default: config.delete("updater.checktime");
		}
		
		// Written even when the database is off, although the update choice is loaded only inside
		// the database block.
		config.setBoolean("updater.autoinstall", updateVariant.getSelectedIndex() == 0);
		config.setBoolean("dmsupdater.disabled", dmsUpdates.getSelectedIndex() == 0);
		
		config.setBoolean("debugging.core", coreDebugging.getSelectedIndex() == 1);
		config.setBoolean("debugging.global", globalDebugging.getSelectedIndex() == 1);
		config.setBoolean("cobol.debugging", cobolDebugging.getSelectedIndex() == 1);
		
		switch (logLevel.getSelectedIndex())
		{
			case 0: config.setString("logger.server.level", "INFO");
					break;
			case 1: config.setString("logger.server.level", "DEBUG");
					break;
			case 2: config.setString("logger.server.level", "TRACE");
					break;
			default: config.delete("logger.server.level");
		}
		
		// With tracing off, both keys are deleted rather than set to false, and an empty port
		// field with tracing on also deletes the redirect port.
		if (httpTrace.getSelectedIndex() == 1)
		{
			config.setBoolean("httpserver.trace", true);
			if (httpTracePort.getText().length() > 0)
			{
				config.setInteger("httpserver.trace.redirect.port", Integer.parseInt(httpTracePort.getText()));
			} else
			{
				config.delete("httpserver.trace.redirect.port");
			}
		} else
		{
			config.delete("httpserver.trace");
			config.delete("httpserver.trace.redirect.port");
		}
		
		if (controlPort.getText().length() > 0)
			config.setInteger("communication.socket.port", Integer.parseInt(controlPort.getText()));
		else config.delete("communication.socket.port");
		
		// The proxy port is written as a string here, while initCurrentSettings reads it back with
		// getInteger.
		if (proxyServer.getSelectedIndex() == 1)
		{
			config.setBoolean("http.proxy", true);
			config.setString("http.proxy.host", proxyHost.getText());
			config.setString("http.proxy.port", proxyPort.getText());
		} else config.setBoolean("http.proxy", false);

		if (mailDefaultSender.getText().length() > 0) config.setString("mail.sender", mailDefaultSender.getText());
		else
		{
			// After deleting the key, the field is refilled with whatever the copy now reports for
			// it, so the user sees the value that will take effect.
			config.delete("mail.sender");
			mailDefaultSender.setText(config.getString("mail.sender"));			
		}
		
		// The list is written in display order and may be empty.
		stringArr = new String[mailReceiversModel.getSize()];
		for (int i=0;i<stringArr.length;i++) stringArr[i] = mailReceiversModel.getElementAt(i);
		config.setStringArray("customer.mail", stringArr);
		
		if (mailserverType.getSelectedIndex() == 1)
		{
			// Standardkonfiguration, also entsprechend setzen
			config.setBoolean("mail.primary.enabled", true);
			config.setString("mail.primary.host", mailserverHost.getText());
			if (!"".equals(mailserverPort.getText()))
				config.setInteger("mail.primary.port", Integer.parseInt(mailserverPort.getText()));
			else config.delete("mail.primary.port");
			
			// Encryption
			switch (mailserverEncryption.getSelectedIndex())
			{
				// Case 0 sets both STARTTLS flags to false and leaves mail.primary.host.trust as
				// it was in the copied configuration.
				case 0:
					// No encryption, disable stuff
					config.setBoolean("mail.primary.starttls.enable", false);
					config.setBoolean("mail.primary.starttls.required", false);
					break;
					
				case 1:
					// StartTLS if available, disable hard requirement
					config.setBoolean("mail.primary.starttls.enable", true);
					config.setBoolean("mail.primary.host.trust", true);
					config.setBoolean("mail.primary.starttls.required", false);
					break;

				case 2:
					// StartTLS required - means we MUST use STARTTLS
					config.setBoolean("mail.primary.starttls.enable", true);
					config.setBoolean("mail.primary.host.trust", true);
					config.setBoolean("mail.primary.starttls.required", true);
					break;
			}
			
			if (mailserverAuthType.getSelectedIndex() == 1)
			{
				config.setBoolean("mail.primary.auth", true);
				
				config.setString("mail.primary.auth.user", mailserverAuthUsername.getText());
				String password = new String(mailserverAuthPassword.getPassword());
				// Same mask rule as for the key: the password is only replaced when the user typed
				// something other than "********".
				if (!"********".equals(password))
					config.setByteArray("mail.primary.auth.pass", password.getBytes(), ServerConfigurationParameter.PSK);
				
			} else
			{
				config.setBoolean("mail.primary.auth", false);
			}
			
		} else
		{
			// Kein Standardmailserver
			config.setBoolean("mail.primary.enabled", false);
		}
		
		// Saved independently of the database switch, matching the way it is loaded.
		if (databaseFileserverTracefileKeepdays.getText().length() > 0)
			config.setInteger("db.fileserver.tracefiles-keepdays", Integer.parseInt(databaseFileserverTracefileKeepdays.getText()));
		else config.delete("db.fileserver.tracefiles-keepdays");

		if (database.getSelectedIndex() == 1)
		{
			config.setBoolean("db.enabled", true);
			
			// The host is stored with a leading "//", so "dbhost" becomes "//dbhost", while
			// "//dbhost" is kept as it is.
			if (databaseHost.getText().startsWith("//")) config.setString("db.host", databaseHost.getText());
			else config.setString("db.host", "//" + databaseHost.getText());

			if (!"".equals(databasePort.getText()))
				config.setInteger("db.port", Integer.parseInt(databasePort.getText()));
			else config.delete("db.port");
			
			config.setString("db.user", databaseUser.getText());
			String password = new String(databasePass.getPassword());
			if (!"********".equals(password))
				config.setByteArray("db.pass", password.getBytes(), ServerConfigurationParameter.PSK);
			
			config.setString("db.database", databaseName.getText());
			config.setString("db.base-path", databaseBasePath.getText());
			
			// The dialect, driver class and URL prefix are always set to the PostgreSQL values
			// whenever the database is enabled; the form offers no choice for them.
			config.setString("db.dialect", "POSTGRESQL");
			config.setString("db.driver_class", "org.postgresql.Driver");
			config.setString("db.driver_url", "jdbc:postgresql");
				
			if (databaseMirrorEngine.getSelectedIndex() == 1)
			{
				config.setBoolean("db.mirrorengine.enabled", true);
				// Index 0 to 3 maps to 1, 2, 4 and 8, the inverse of the load mapping. Without a
				// selection the interval key is deleted.
				switch (databaseMirrorEngineInterval.getSelectedIndex())
				{
					case 0:		config.setInteger("db.mirrorengine.refreshintervall", 1);
								break;
					case 1:		config.setInteger("db.mirrorengine.refreshintervall", 2);
								break;
					case 2:		config.setInteger("db.mirrorengine.refreshintervall", 4);
								break;
					case 3:		config.setInteger("db.mirrorengine.refreshintervall", 8);
								break;
					default:	config.delete("db.mirrorengine.refreshintervall");
				}
			} else
			{
				config.setBoolean("db.mirrorengine.enabled", false);
			}
		} else
		{
			config.setBoolean("db.enabled", false);
		}

		config.setBoolean("sms.eventgenerated.enabled", automaticSMS.getSelectedIndex() == 1);

		// An empty spool path deletes the key instead of storing an empty string.
		if (dmsPDFSpoolPath.getText().length() > 0)
		{
			config.setString("dms.pdf-spool-path", dmsPDFSpoolPath.getText());
		} else
		{
			config.delete("dms.pdf-spool-path");
		}
		
		return config;
	}
}
