/*
 * A TimerTask that on each run writes the current date as text into a file in the DMS
 * environment's temp directory, named after the client's UUID. It remembers the file from the
 * previous run: it logs that file's old content at trace level and deletes it before writing a
 * fresh one. The file's content therefore shows when the task last ran.
 */
package de.bravania.client.tools;

import de.renvofen.commons.Utils;
import de.bravania.client.Client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Schreibt bei jedem Lauf den aktuellen Zeitstempel in eine Keepalive-Datei
 */
public class KeepaliveTask extends TimerTask
{
  private static Logger logger = Logger.getLogger(KeepaliveTask.class);

  private Client client;
  private File tempFile = null;

  public KeepaliveTask(Client client)
  {
    this.client = client;
  }

  @Override
  public void run()
  {
    logger.debug("Führe Keepalive aus");

    // Null only before the first run; after that it holds the file written by the previous run.
    if(tempFile != null)
    {
      try
      {
        final String preContent = Utils.readFileContentAsString(this.tempFile);
        logger.trace("Vorheriger Inhalt der Keepalive-Datei: " + preContent);
      }
      catch(IOException e)
      {
        logger.error("Fehler beim Einladen der Keepalive-Datei " + this.tempFile.getAbsolutePath(), e);
      }

      if(!this.tempFile.delete())
        logger.warn("Das Löschen der temporären Datei schlug fehl");
    }

    // The path is rebuilt on every run, so a changed tmp path or UUID moves the file; deleteOnExit
    // removes it when the JVM exits normally.
    this.tempFile = new File(this.client.getDMSEnvironment().getTmpPath(), this.client.getUuid().toString() + "-keepalive.txt");
    this.tempFile.deleteOnExit();

    FileWriter out = null;
    try
    {
      out = new FileWriter(this.tempFile);
      out.write(new Date().toString());
      out.flush();
    }
    catch(IOException ex)
    {
      logger.error("Keepalive-Datei (" + this.tempFile.getAbsolutePath() + ") konnte nicht geschrieben werden", ex);
    }
    finally
    {
      // An error on close is ignored here; any write failure has already been logged above.
      if(out != null)
        try { out.close(); } catch(IOException e) {  }
    }
  }
}
