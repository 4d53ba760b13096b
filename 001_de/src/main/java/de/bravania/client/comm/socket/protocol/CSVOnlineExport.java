package de.bravania.client.comm.socket.protocol;

import de.bravania.client.comm.socket.ConnectionHandler;
import de.bravania.client.comm.socket.ProtocolException;
import de.bravania.client.comm.socket.ProtocolHandler;
import de.bravania.client.dms.tools.onlineexporter.ExportException;
import de.bravania.client.dms.tools.onlineexporter.OnlineExporter;

import org.apache.log4j.Logger;

/**
 * Realisiert ein Protokoll, das speziell zum Export von Daten nach
 * dem CSV Format dient.<br />
 * <br />
 * Die folgende Tabelle zeigt die Kommandos und ihre Antworten.
 * Falls ein Kommando nicht erkannt wird, so wird die Verbindung
 * sofort beendet.
 *
 * Folgende Kommandos können von der Gegenseite akzeptiert werden:<br />
 * <br />
 * <table>
 * <tr><td>Kommando</td><td>body</td><td>MeckMeld</td>
 * </tr>
 * <tr><td colspan="3">&nbsp;</td></tr>
 * <tr><td>EXPORTLINE &lt;CSV-Zeile&gt</td><td> +OK</td><td> -ERR &lt;Meldung&gt;</td>
 * </tr>
 * <tr><td>ABOARD &lt;Grund&gt</td><td> +OK</td><td> -</td>
 * </tr>
 * <tr><td>CLOSE</td><td> +OK</td><td> -ERR &lt;Meldung&gt;</td>
 * </tr>
 * </table>
 * <br />
 * <br />
 * <table><tr><td>Legende:&nbsp;&nbsp;</td><td>body=Rückgabe-Body&nbsp;&nbsp;</td><td>MeckMeld="negativer" Rückgabe-Body</td></table>
 */
public class CSVOnlineExport implements ProtocolHandler {

    /* Logger */
    private static final Logger logger = Logger.getLogger(CSVOnlineExport.class);

    private ConnectionHandler connectionHandler;
    private OnlineExporter exporter = null;

    /**
     * Standardkonstruktor.
     * @param connectionHandler
     * @param exporter
     */
    public CSVOnlineExport(ConnectionHandler connectionHandler, OnlineExporter exporter)  {
        this.connectionHandler = connectionHandler;
        this.exporter = exporter;
    }

    public String processConnection() throws ProtocolException {
        // Clears the active flag before any line is read. The socket loop then skips processInput:
        // the peer gets this reply, followed by +GOODBYE.
        connectionHandler.closeConnection();
        return "-ERR Unsupported use";
    }

    /**
     * input must not be null. Prefixes are matched case-sensitively.
     */
    public String processInput(String input) throws ProtocolException {

        logger.trace("Protocol input: "+input);

        if (input.startsWith("EXPORTLINE "))  {

            // 11 is the length of "EXPORTLINE " with its space, so the rest of the line is the CSV
            // text.
            String csvLine = input.substring(11);
            try {
                this.exporter.exportCSVLine(csvLine);
                return "+OK";
            } catch (ExportException e) {
                logger.error("Es gabe eine Fehlermeldung während des Exports: " + e.getLocalizedMessage(), e);
                return "-ERR " + e.getLocalizedMessage();
            }
        }  else if (input.startsWith("ABOARD ")) {
            // 7 is the length of "ABOARD " with its space.
            String reason = input.substring(7);
            this.exporter.aboard(reason);
            return "+OK";
        }   else if (input.equals("CLOSE")) {

            // The connection is flagged first, so it ends after this reply whether close succeeds
            // or fails.
            this.connectionHandler.closeConnection();

            try {
                this.exporter.close();
                return "+OK";
            } catch (ExportException e) {
                logger.error("Es gabe eine Fehlermeldung beim Close: " + e.getLocalizedMessage(), e);
                return "-ERR "+e.getLocalizedMessage();
            }
        }
        else {
            // Any unknown command ends the connection after the error reply.
            this.connectionHandler.closeConnection();
            return "-ERR Command not unterstood";
        }
    }

    public String processDisconnection() throws ProtocolException {
        return "+GOODBYE";
    }
}
