package de.bravania.client.dms.session;

import com.sun.jna.platform.win32.WinDef;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.bravania.client.Client;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.FibuApplication;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.UIUtils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Implementation for legacy programs
 *
 * @see DMSSession
 * @see AbstractDMSSession
 * @see LoginSession
 */
public class LegacyDMSSession extends AbstractDMSSession
{
    /**
     * Logs under the DMSSession category, not LegacyDMSSession.
     */
    private static final Logger logger = Logger.getLogger(DMSSession.class);


    private AbstractApplication startProgram;



    /**
     * Constructor
     *
     * @param client the client
     * @param dmsEnvironment the dmsEnvironment
     * @param loginSession the login session
     * @param startProgram the start program
     */
    public LegacyDMSSession(DMSEnvironment dmsEnvironment, Client client, LoginSession loginSession, AbstractApplication startProgram)
    {
        // call super constructor
        super(client, dmsEnvironment, loginSession);
        this.startProgram = startProgram;
    }

    /**
     * @return the start program
     */
    @Override
    public AbstractApplication getProgram()
    {
        return startProgram;
    }

    /**
     * Start the DMSSession.
     *
     * @throws DMSSessionException
     */
    public void start() throws DMSSessionException
    {
        // Both a false result and any exception end as a DMSSessionException with the same
        // message.
        logger.trace( "Start");

        try
        {
            if (!startDMSProcess(startProgram))
            {
                throw new DMSSessionException("Der Start der ersten Sitzung war nicht erfolgreich");
            }

        }
        catch (Exception e)
        {
            throw new DMSSessionException("Der Start der ersten Sitzung war nicht erfolgreich", e);
        }
    }



    /**
     * Nothing extra to release for legacy sessions.
     */
    @Override
    public void inheritShutdown()
    {
    }

    /**
     * Start a single process
     *  @param program the program generating the process
     * @return boolean
     */
    public synchronized boolean startDMSProcess(AbstractApplication program) throws IOException, DMSSessionException
    {
        logger.debug("Starte " + program.getUid());

        // Prüfen, ob der Nachtlauf läuft oder der Verzeichinzweig per Update gesperrt ist
        DMSEnvironment.LockStatus lockStatus = dmsEnvironment.getLockStatus();
        // The lock status is checked before every start, not only the first.
        switch (lockStatus)
        {
            case NO_LOCK:
                break;

            case NACHTROUTINE:
                // Nachtroutine läuft noch, oder wurde nicht ordentlich beendet!
                if (runningProcesses.size() == 0)
                {
                    logger.error( "Eine .lock Datei existiert im DMS-Pfad und deutet auf eine laufende Nachtroutine hin");
                    int result = UIUtils.showConfirmDialog(null,
                        "<html><b>Die Nachtroutine läuft noch!</b><br>Bitte kontrollieren Sie den Status der Nachtroutine!" + "<br><br>Möchten Sie mit dem Start fortfahren?</html>", "Nachtroutine läuft noch",
                        "Nachtroutine wurde noch nicht beendet", 3, 3);
                    if (result == 1)
                    {
                        logger.warn( "Der Start des Clients wird fortgesetzt");
                    }
                    else
                    {
                        logger.info( "Der Start des Clients wird abgebrochen");
                        return false;
                    }
                }
                break;

            case UPDATE:
                // Update läuft
                logger.error( "Eine .lock Datei existiert im DMS-Pfad und deutet auf ein laufendes Update hin");
                UIUtils.showMessageDialog(null, "<html><b>Es wird gerade ein Update eingespielt!</b><br>" + "Bitte versuchen Sie es später erneut, oder setzten Sie sich mit unserem Kundendienst in Verbindung.</html>", "Update läuft noch",
                    1);
                // An update lock always refuses the start, regardless of running processes.
                return false;

            default:
                // Unbekannte Fehlerquelle
                logger.error( "Eine .lock Datei existiert im DMS-Pfad, aber sie konnte keinem bekannten Prozess zugeordnet werden");
                // An unknown lock state throws instead of returning false, so the caller sees it
                // as an error.
                throw new DMSSessionException("Der DMS-Pfad ist derzeit gesperrt. Bitte versuchen Sie es später erneut, oder setzten Sie sich mit dem Kundendienst in Verbindung.");
        }

        // Prüfe ob das Programm bereits gestartet wurde!
        if (this.singleDMSProgramMap.containsKey(program))
        {
            logger.warn( "Der Start eines neuen DMSProzesses wurde unterbunden. Das angegebene Programm läuft bereits: " + program);
            // At most one process per program. A duplicate start returns false without an error.
            return false;
        }

        ApplicationSession thread = null;
        if (program instanceof DMSApplication)
        {
            thread = (startDMSProcess((DMSApplication) program));
        }
        else if (program instanceof FibuApplication)
        {
            thread = (startDMSProcess((FibuApplication) program));
        }
        else
        {
            // Only DMSApplication and FibuApplication can be started.
            throw new DMSSessionException("Unbekannter Programmtyp " + program.getClass());
        }

        // Teile dem Server mit, dass wir eine neue Anwendung eingelockt haben
        try
        {
            // If the call fails, the start still counts as successful, but no application session
            // id is set on the thread.
            if (singleDMSProgramMap.size() > 1)
            {
                // Erst ab der zweiten Anwendung beim Server einlocken
                int applicationSessionId = client.getServerEngine().callApplicationStart(loginSession, program.getUid());
                thread.setApplicationSessionId(applicationSessionId);
            }
        }
        catch (RemoteException e)
        {
            logger.warn( "Der Server meldete einen Fehler als wir den Start der neuen Anwendung mitteilen wollten", e);

        }

        return true;
    }

    /**
     * Setzt das Window-Handle für eine bestimmte Application, nachdem das Fenster erzeugt wurde.
     *
     * @param windowHandle the window handle
     * @param application the application
     */
    @Override
    public void setWindowHandleForApplication(DMSApplication application, WinDef.HWND windowHandle)
    {
        // Prozess ermitteln
        ApplicationSession pet = this.getProcessForApplication(application);
        // A missing process only logs a warning and the handle is discarded.
        if (pet == null)
        {
            logger.warn( "Kann Handle nicht setzen. Programm " + application + " läuft nicht");
        }
        else
        {
            pet.setWindowHandle(windowHandle);
        }
    }


    @Override
    public void windowClosingForApplication(DMSApplication application)
    {
        // Only logs. No process state is changed here.
        logger.debug("closing application " + application);
    }


}
