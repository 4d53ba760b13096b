package de.bravania.client.dms.changelogs;

import de.bravania.client.dms.changelogs.ui.ChangelogPanel;
import de.bravania.client.dms.changelogs.xml.ChangelogDef;
import de.bravania.client.dms.changelogs.xml.ChangelogentryDef;
import de.bravania.client.dms.changelogs.xml.ChangelogsDef;
import de.bravania.client.dms.changelogs.xml.ObjectFactory;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.Utils;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Fenster für die Anzeige der Änderungsinformationen
 *
 *
 */
public class ChangelogFrame extends StandardFrame {

    /**
     * Eigentliche Anzeige im Fenster
     */
    private ChangelogPanel changelogPanel = null;

    /**
     * Parser für XML
     */
    private Unmarshaller unmarshaller;

    private ChangelogsDef changelogs;

    /**
     * Zeigt an, ob verwertbare Informationen enthatlen sind
     */
    private boolean hasChangelogInformations = false;

    /**
     * Fenster öffnen
     *
     * @param changelogFile Zu lesende Datei mit Änderungsinformationen
     * @param lastApprovedBuild Höchster Build, welcher bereits als gelesen
     * betrachtet wird
     * @throws JAXBException
     */
    public ChangelogFrame(File changelogFile, long lastApprovedBuild) throws JAXBException {

        // Long.MAX_VALUE is at least every build number, so every entry is marked seen and
        // hasChangelogInformations stays false.
        if (lastApprovedBuild == -1) {
            // Ist lastApprovedBuild == -1 soll nichts neu sein
            lastApprovedBuild = Long.MAX_VALUE;
        }

        setTitle("Informationen über Programmänderungen");
        setHeaderTitle("Anzeige der Programmänderungen durch die letzten Updates");
        changelogPanel = new ChangelogPanel();
        setMainComponent(changelogPanel);
        setButtonPanel(changelogPanel.getButtonPanel());

        changelogPanel.getCloseButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        UIUtils.installEscapeCloseOperation(this);

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // If the file is missing or unreadable, nothing below runs. The panel stays empty,
        // changelogs stays null, no item listener is added and hasChangelogInformations stays
        // false.
        if (changelogFile.exists() && changelogFile.canRead()) {
            JAXBContext jaxb = JAXBContext.newInstance(ObjectFactory.class);
            unmarshaller = jaxb.createUnmarshaller();

            // Dokumente einlesen
            @SuppressWarnings("unchecked")
            JAXBElement<ChangelogsDef> jaxbChangelogs = (JAXBElement<ChangelogsDef>) unmarshaller.unmarshal(changelogFile);
            // The cast assumes the root element unmarshals to a JAXBElement. Any other root type
            // throws ClassCastException here.
            changelogs = jaxbChangelogs.getValue();

            // Änderungen in Combobox anzeigen
            DefaultComboBoxModel<BuildChangelogs> model = new DefaultComboBoxModel<>();
            for (int i = 0; i < changelogs.getChangelog().size(); i++) {
                ChangelogDef changelogBuild = changelogs.getChangelog().get(i);
                // Änderungsinformationen Details für die Anzeige in der ComboBox
                BuildChangelogs buildChangelog = new BuildChangelogs();
                buildChangelog.setBuild(changelogBuild.getBuild().intValue());
                // Wenn lastApprovedBuild größer oder gleich dem Build in der
                // Änderungsliste ist, dann wird dieser als gelesen
                // markiert
                buildChangelog.setSeen(
                        lastApprovedBuild >= changelogBuild.getBuild().intValue()
                );
                buildChangelog.setChangelogsBuild(changelogBuild);
                model.addElement(buildChangelog);
            }
            changelogPanel.getBuildSelector().setModel(model);
            changelogPanel.getBuildSelector().setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    // The model holds only BuildChangelogs, so this cast cannot fail.
                    if (!((BuildChangelogs) value).isSeen()) {
                        c.setFont(c.getFont().deriveFont(Font.BOLD));
                    }

                    return c;
                }
            });

            // The first entry is displayed directly because the item listener is only added
            // further down. Selecting index 0 here therefore triggers no listener.
            if (model.getSize() > 0) {
                // Auf die erste Version in der ComboBox stellen
                changelogPanel.getBuildSelector().setSelectedIndex(0);

                // Auf die erste Version anzeigen
                showChanglogs((BuildChangelogs) changelogPanel.getBuildSelector().getSelectedItem());
            }

            // Wenn es 0 Changelogs gibt, dann soll der Changelog-Frame nicht geöffnet werden
            if (changelogs.getChangelog().size() > 0 ) {
                // Wenn der Build im Changelog größer ist als der lastApprovedBuild,
                // dann gibt es Informationen, welche übrprüft werden sollen.
                hasChangelogInformations = changelogs.getChangelog().get(0)
                        .getBuild().intValue() > lastApprovedBuild ? true : false;
            }

            // Listener für Auswahl hinzufügen
            changelogPanel.getBuildSelector().addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    ChangelogFrame.this.itemStateChanged(e);
                }
            });

        }

    }

    /**
     * Check-Box, die angibt, ob die Informationen angesehen wurden
     *
     * @return die Check-Box
     */
    public JCheckBox getMarkAsSeenCheckBox() {
        return changelogPanel.getMarkAsSeenCheckBox();
    }

    /**
     *
     * @return {@code true} wenn Informationen vorhanden sind
     */
    public boolean hasChangelogInformations() {
        return hasChangelogInformations;
    }

    /**
     * Zeigt die Änderungen der gewählten Version an
     *
     * @param e
     */
    private void itemStateChanged(ItemEvent e) {
        // Both the DESELECTED and the SELECTED event end up here. Reading the selected item,
        // rather than e.getItem(), makes both calls render the new selection.
        showChanglogs((BuildChangelogs) changelogPanel.getBuildSelector().getSelectedItem());
    }

    /**
     * Änderungen anzeigen<br/>Die Änderungen werden in unterstützte HTML umgewandelt
     *
     * @param selectedBuild Auszugebender Build
     */
    private void showChanglogs(BuildChangelogs selectedBuild) {
        // Puffer für Erweiterungen, Änderungen und Korrekturen
        StringBuilder bugfixes = new StringBuilder();
        StringBuilder changes = new StringBuilder();
        StringBuilder features = new StringBuilder();

        // Überschrift pro Typ bilden
        bugfixes.append("<p style=\"font-size:14pt; font-weight:bold;\">Korrekturen</p>");
        changes.append("<p style=\"font-size:14pt; font-weight:bold;\">Anpassungen</p>");
        features.append("<p style=\"font-size:14pt; font-weight:bold;\">Erweiterungen</p>");

        // Anzahl pro Typ, um begin und end-Tag für Liste anzugeben
        int bugfixes_count = 0;
        int changes_count = 0;
        int features_count = 0;

        StringBuilder currentLine = null;

        // Änderungen durchgehen
        for (ChangelogentryDef changelog : selectedBuild.getChangelogsBuild().getEntry()) {
            // getType() must not be null, because switching on a null enum throws
            // NullPointerException. All three constants are handled, so currentLine is always set
            // before it is used.
            switch (changelog.getType()) {
                case BUGFIX:
                    currentLine = bugfixes;
                    bugfixes_count++;
                    // The list is opened on the first entry of a type only. The heading and the
                    // single <ul> therefore come before all items of that type.
                    if (bugfixes_count == 1) {
                        currentLine.append("<ul>");
                    }
                    break;
                case CHANGE:
                    currentLine = changes;
                    changes_count++;
                    if (changes_count == 1) {
                        currentLine.append("<ul>");
                    }
                    break;
                case FEATURE:
                    currentLine = features;
                    features_count++;
                    if (features_count == 1) {
                        currentLine.append("<ul>");
                    }
                    break;
            }

            // Zeile bauen mit Überschrift und Inhalt
            currentLine
                    .append("<li><span style=\"font-weight:bold\">")
                    .append(Utils.escapeHTML(changelog.getLog()))
                    .append("</span>");
            // Inhalt erzeugen, wenn möglich 
            if (changelog.getContent() != null && changelog.getContent().length() > 0) {
                // The content is escaped first and the newlines are turned into <br/> afterwards,
                // so the inserted tags are not escaped themselves.
                currentLine.append("<br>")
                        .append("<span>")
                        .append(
                                Utils.escapeHTML(changelog.getContent()).replaceAll("\n", "<br/>")
                        )
                        .append("</span>");
            }
            currentLine.append("</li>");
        }

        // A type without entries is replaced by an empty buffer, which drops its heading too. An
        // empty build renders an empty body.
        if (bugfixes_count == 0) {
            bugfixes = new StringBuilder();
        } else {
            bugfixes.append("</ul>");
        }
        if (changes_count == 0) {
            changes = new StringBuilder();
        } else {
            changes.append("</ul>");
        }
        if (features_count == 0) {
            features = new StringBuilder();
        } else {
            features.append("</ul>");
        }

        // The content type must be set before setText so the text is parsed as HTML.
        changelogPanel.getChangelogEditorPane().setContentType("text/html");
        // Sections always appear in the order features, changes, bugfixes, whatever the order of
        // the entries in the file.
        String text = "<html><head>"
                + "<style type=\"text/css\">BODY {font-family: Verdana; font-size: 12pt;}</style>"
                + "</head>"
                + "<body>"
                + features.toString()
                + changes.toString()
                + bugfixes.toString()
                + "</body></html>";
        changelogPanel.getChangelogEditorPane().setText(text);

        // Nachdem die Informationen gesetzt wurden, soll damit am Beginn
        // des Dokuments gestartet werden
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                changelogPanel.getChangelogScrollPane().getVerticalScrollBar().getModel().setValue(0);
            }
        });
    }

    /**
     * {@link ChangelogPanel}
     *
     * @return das Panel mit der Anzeige
     */
    public ChangelogPanel getChangelogPanel() {
        return changelogPanel;
    }

}
