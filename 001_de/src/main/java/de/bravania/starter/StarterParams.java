/*
 * Declares the starter's command-line options with Apache Commons CLI and gives typed access to a
 * parsed CommandLine. A caller builds the Options with createCLIOptions, parses the arguments with
 * them and hands the resulting CommandLine to the constructor. The constructor rejects forbidden
 * combinations and wrong argument counts with a ParseException before any getter is used. The
 * getters look options up by their long names: the is-methods report whether an option was given,
 * and the get-methods return its value or values, or null when it is absent. At trace level the
 * constructor also logs every given option, masking passwords.
 */
package de.bravania.starter;

import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

/**
 * Klasse zum Verwalten der Starterparameter
 * 
 *
 */
public class StarterParams {
	private static final Logger logger = Logger.getLogger(StarterParams.class);
	/** Wert: user pass firma 
	 * 
	 * Param: 3 	*/		
	public static final String PARAM_AutologinDMS = "loginDMS";
	
	/** Wert: name
	 * 
	 * Param: 1 	*/
	public static final String PARAM_StartDMSProgram = "startDMSProgram";	
	
	/** Wert: user pass 
	 * 
	 * Param: 2 	*/
    public static final String PARAM_AutologinFibu = "loginFibu";
    
    /**
     * Each PARAM_ constant is both the long option name typed as --name and the key the getters
     * use, so changing a value changes the command-line syntax and its lookup together.
     */
    public static final String PARAM_DMSBasePath = "dmsBasePath";
    
    /**
     * Takes one file argument; short alias -dc.
     */
    public static final String PARAM_DMSConfig = "dmsConfig";
    
    public static final String PARAM_ACUDebugger = "acuDebugger";
    
    /**
     * Plain flags like this one take no argument and are only tested for presence.
     */
    public static final String PARAM_Debug = "debug";
    
    public static final String PARAM_ClientBasePath = "clientBasePath";
    
    public static final String PARAM_LocalClientBasePath = "localClientBasePath";
    
    public static final String PARAM_DebugForeignProcess = "debugForeignProcess";
    
    public static final String PARAM_DebugInstaller = "debugInstaller";
    
    /**
     * teamOnly and dmsOnly given together are rejected by checkParams.
     */
    public static final String PARAM_TeamOnly = "teamOnly";
    
    public static final String PARAM_DMSOnly = "dmsOnly";
    
    public static final String PARAM_OldMenu = "oldMenu";
    
    public static final String PARAM_ForceClientStart = "forceClientStart";

    public static final String PARAM_DisableUpdateCheck = "disableUpdateCheck";

    public static final String PARAM_IgnoreStarterVersion = "ignoreStarterVersion";

    public static final String PARAM_OpenTests = "openTests";

    /**
     * Takes one level argument; the value is passed on as typed, without checking it against the
     * levels named in the description.
     */
    public static final String PARAM_Loglevel = "loglevel";

    public static final String PARAM_DLLTrace = "dlltrace";

    public static final String PARAM_ProtoTrace = "prototrace";

    public static final String PARAM_FileTrace = "filetrace";

    /**
     * Unlike the other trace switches, acutrace takes one argument, the trace level as a string.
     */
    public static final String PARAM_ACUTrace = "acutrace";

    public static final String PARAM_ACUTracePath = "acutracepath";

    /**
     * Takes one host argument; isPridaNexHost tests presence and getPridaNexHost returns the
     * value.
     */
    public static final String PARAM_PridaNexHost = "pridaNexHost";
    
	/**
	 * OptionBuilder collects settings in static state that create() consumes and resets. Each
	 * chain of with- and has- calls must therefore end in its own create before the next chain
	 * begins, or its settings would carry over into the following option.
	 */
	public static Options createCLIOptions() { 
		Options options = new Options();		
		
		OptionBuilder.withArgName("user pass firma");
		OptionBuilder.withLongOpt(PARAM_AutologinDMS);
		// hasArgs(3) allows up to three values; the exact count of three is enforced later in
		// checkParams.
		OptionBuilder.hasArgs(3);
		OptionBuilder.withDescription("Autologin mit dem Angegeben KFZ-User, Passwort und der Firmennummer");
		// create("ld") also registers the short form, so -ld user pw 12 equals --loginDMS user pw
		// 12.
		options.addOption(OptionBuilder.create("ld"));
		
		OptionBuilder.withArgName("user pass");
		OptionBuilder.withLongOpt(PARAM_AutologinFibu);
		OptionBuilder.hasArgs(2);
		OptionBuilder.withDescription("Autologin mit dem Angegeben Fibu-User und seinem Passwort");
		options.addOption(OptionBuilder.create("lf"));
		
		OptionBuilder.withLongOpt(PARAM_ACUDebugger);
		OptionBuilder.withDescription("Schaltet den Debugmodus für die verwendeten ACU-Programme ein");
		// create() without a name registers the option under its long name only.
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt(PARAM_Debug);
		OptionBuilder.withDescription("Schaltet den Debugmodus für die internen Abläufe ein");
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withArgName("pfad");
		OptionBuilder.withLongOpt(PARAM_ClientBasePath);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Basispfad für den Client. Wird üblicherweise nicht benötigt");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withArgName("pfad");
		OptionBuilder.withLongOpt(PARAM_LocalClientBasePath);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Basispfad für den Client (lokales Profil ohne Roaming). Wird üblicherweise nicht benötigt");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt(PARAM_DebugForeignProcess);
		OptionBuilder.withDescription("Schaltet den Debugmodus für den Foreignprozess ein. Nur zu Entwicklungszwecken gedacht!");
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt(PARAM_OpenTests);
		OptionBuilder.withDescription("Öffnet direkt die Auswahl der Testprogramme");
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt(PARAM_DebugInstaller);
        OptionBuilder.withDescription("Schaltet den Debugmodus für den Installer ein, wenn dieser aufgerufen wird. Nur zu Entwicklungszwecken gedacht!");
        options.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt(PARAM_DisableUpdateCheck);
        OptionBuilder.withDescription("Deaktiviert den Prüfvorgang auf Updates. Nur zu Entwicklungszwecken gedacht!");
        options.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt(PARAM_IgnoreStarterVersion);
        OptionBuilder.withDescription("Deaktiviert den Prüfvorgang auf den verwendeten Starter. Nur für interne Zwecke!");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(PARAM_OldMenu);
        OptionBuilder.withDescription("Verwendet das alte Menü. Nur zu Entwicklungszwecken gedacht!");
        options.addOption(OptionBuilder.create());
		
		OptionBuilder.withArgName("pfad");
		OptionBuilder.withLongOpt(PARAM_DMSBasePath);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Basispfad für BRAVANIA. Z.B. k:\\kfz3000");
		// Options with a short name, like -dp here, can be given in either form; hasOption and
		// getOptionValue with the long name find both.
		options.addOption(OptionBuilder.create("dp"));
		
		OptionBuilder.withArgName("file");
		OptionBuilder.withLongOpt(PARAM_DMSConfig);
		OptionBuilder.hasArg();
		// getDMSConfig returns null when the option is missing; the 'cblconfi' default named here
		// is not applied in this class.
		OptionBuilder.withDescription("Angabe der zu verwendenden DMS-Konfiguration. Wenn nicht angegeben, wird 'cblconfi' verwendet");
		options.addOption(OptionBuilder.create("dc"));
		
		OptionBuilder.withLongOpt(PARAM_DMSOnly);
		OptionBuilder.withDescription("Startet nur das DMS. Das Kommunikationsmodul bleibt deaktiviert (schließt --teamOnly aus)");
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withArgName("name");
		OptionBuilder.withLongOpt(PARAM_StartDMSProgram);
		OptionBuilder.hasArg();
		// Combining it with loginFibu is rejected by checkParams.
		OptionBuilder.withDescription("Angabe des zu startenden DMS-Programms (nur in gleichzeitiger Verwendung mit --loginDMS). Default ist 'menu'. Mögliche Werte: menu, admin, stempeluhr, stempeluhr_alt");
		options.addOption(OptionBuilder.create("dr"));
		
		OptionBuilder.withLongOpt(PARAM_ForceClientStart);
        OptionBuilder.withDescription("Erzwingt den Start des Clients ohne einen Foreign-Prozess. Nur zu Entwicklungszwecken gedacht!");
        options.addOption(OptionBuilder.create());

		OptionBuilder.withArgName("level");
        OptionBuilder.withLongOpt(PARAM_Loglevel);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Abgabe eines LogLevels. Standard ist 'info'. Mögliche Werte: info, debug, trace");
        options.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt(PARAM_DLLTrace);
        OptionBuilder.withDescription("Aktiviert das Tracelog der libInterClientComm.dll und libServerComm.dll im Basisverzeichnis des Clients");
        options.addOption(OptionBuilder.create());
		
        OptionBuilder.withLongOpt(PARAM_ProtoTrace);
        OptionBuilder.withDescription("Aktiviert das Tracelog der Socket-Kommunikation (nur im Verbund mit loglevel trace)");
        options.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt(PARAM_FileTrace);
        OptionBuilder.withDescription("Aktiviert das Tracelog der Dateioperationen wie open, close, lock, etc... (nur im Verbund mit loglevel trace)");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(PARAM_ACUTrace);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Aktiviert das Tracelog von ACU-Cobol in der angegebenen Stufe");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(PARAM_ACUTracePath);
        OptionBuilder.hasArg();
        // The value is returned raw by getACUTracePath; any handling of the CLIENTBASEPATH keyword
        // is left to the caller.
        OptionBuilder.withDescription("Speicherort der ACU-Tracefiles. Entweder ein absoluter Pfad, oder das Keyword CLIENTBASEPATH");
        options.addOption(OptionBuilder.create());
        
        OptionBuilder.withArgName("host");
        OptionBuilder.withLongOpt(PARAM_PridaNexHost);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Manuelle Angabe eines Hostnames (oder einer IP-Adresse) des DMSServers");
        options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt(PARAM_TeamOnly);
		OptionBuilder.withDescription("Startet nur das Kommunikationsmodul. Das DMS bleibt deaktiviert (schließt --dmsOnly aus)");
		options.addOption(OptionBuilder.create());		
		
		// --help/-h has no getter here; callers can test it through getParams().
		OptionBuilder.withLongOpt("help");		
		OptionBuilder.withDescription("Zeigt diese Ausgabe");
		options.addOption(OptionBuilder.create("h"));
		
		return options;
	}
	
	private CommandLine params;
	/**
	 * Validation runs in the constructor, so an instance only exists for a command line that
	 * passed checkParams.
	 */
	public StarterParams(CommandLine params) throws ParseException {
		this.params = params;
		checkParams();
	}
	
	private void checkParams() throws ParseException {
		logger.trace("Prüfen der Parameter");
		
		// Each conflict is logged at error level and thrown as a ParseException with the same
		// message.
		if (params.hasOption(PARAM_TeamOnly) && params.hasOption(PARAM_DMSOnly)) {
			logger.error(PARAM_TeamOnly + " und " + PARAM_DMSOnly + " schließen sich gegenseitig aus");
			throw new ParseException(PARAM_TeamOnly + " und " + PARAM_DMSOnly + " schließen sich gegenseitig aus");
		}
		
		if (params.hasOption(PARAM_AutologinDMS) && params.hasOption(PARAM_AutologinFibu)) {
		    logger.error(PARAM_AutologinDMS + " und " + PARAM_AutologinFibu + " schließen sich gegenseitig aus");
            throw new ParseException(PARAM_AutologinDMS + " und " + PARAM_AutologinFibu + " schließen sich gegenseitig aus");
		}
		
		// A Fibu login cannot be combined with an explicit DMS program; loginDMS with
		// startDMSProgram is allowed.
		if (params.hasOption(PARAM_AutologinFibu) && params.hasOption(PARAM_StartDMSProgram)) {
            logger.error(PARAM_AutologinFibu + " und " + PARAM_StartDMSProgram + " schließen sich gegenseitig aus");
            throw new ParseException(PARAM_AutologinFibu + " und " + PARAM_StartDMSProgram + " schließen sich gegenseitig aus");
        }
		
		// Because hasArgs only sets a maximum, "--loginDMS user pass" parses and is rejected here;
		// the else-if is enough since both logins together were already refused above.
		if (params.hasOption(PARAM_AutologinDMS)) {
			if (params.getOptionValues(PARAM_AutologinDMS).length != 3) {
				logger.error(PARAM_AutologinDMS + " erwartet drei Parameter");
				throw new ParseException(PARAM_AutologinDMS + " erwartet drei Parameter");
			}
		} else if (params.hasOption(PARAM_AutologinFibu)) {
            if (params.getOptionValues(PARAM_AutologinFibu).length != 2) {
                logger.error(PARAM_AutologinFibu + " erwartet zwei Parameter");
                throw new ParseException(PARAM_AutologinFibu + " erwartet zwei Parameter");
            }
        }			
		
		// The guard skips building the strings unless trace output is on.
		if (logger.isTraceEnabled()) {			
			logger.trace("Ausgabe der Übergabeparameter:");
			// The iterator yields the Option objects that were actually given on the command line.
			Iterator<?> iter = params.iterator();
			String argString = null;
			while (iter.hasNext()) {
				Option o = (Option) iter.next();
				argString = o.getLongOpt() + ": ";
				if (o.hasArg()) {
					// hasArgs() is true only for options allowing several values, here the two
					// login options, whose index 1 is the password; e.g. --loginDMS user pw 12 is
					// logged as "loginDMS: user *** 12 ".
					if (o.hasArgs()) {
						String[] values = o.getValues();
						for (int i = 0; i < values.length; i++)
							argString += ((i == 1 && (PARAM_AutologinDMS.equals(o.getLongOpt()) || PARAM_AutologinFibu.equals(o.getLongOpt()))) ? "***" : values[i]) + " ";
					} else
						argString += o.getValue();
				} else {
					// Flags are logged with the value true.
					argString += "true";
				}
				logger.trace("\t" + argString);
			}
		}
	}
	
	/**
	 * The user, password and company values in the order given, or null when the option is absent.
	 */
	public String[] getAutologinDMS() {
		return params.getOptionValues(PARAM_AutologinDMS);
	}
	
	/**
	 * Null when not given; the 'menu' default from the description is not applied here.
	 */
	public String getStartDMSProgram() {
	    return params.getOptionValue(PARAM_StartDMSProgram);
	}
	
	/**
	 * User and password, or null when absent.
	 */
	public String[] getAutologinFibu() {
        return params.getOptionValues(PARAM_AutologinFibu);
    }
	
	/**
	 * Path strings like this are returned unchanged, or null when the option is missing.
	 */
	public String getDMSBasePath() {
		return params.getOptionValue(PARAM_DMSBasePath);
	}
	
	public String getDMSConfig() {
		return params.getOptionValue(PARAM_DMSConfig);
	}
	
	public boolean isACUDebugger() {
		return params.hasOption(PARAM_ACUDebugger);
	}
	
	public boolean isDebug() {
		return params.hasOption(PARAM_Debug);
	}

	public String getClientBasePath() {
		return params.getOptionValue(PARAM_ClientBasePath);
	}

	public String getLocalClientBasePath() {
        return params.getOptionValue(PARAM_LocalClientBasePath);
    }
	
	/**
	 * Flag getters like this return true exactly when the option appears on the command line.
	 */
	public boolean isDebugForeignProcess() {
		return params.hasOption(PARAM_DebugForeignProcess);
	}
	
	public boolean isDebugInstaller() {
	    return params.hasOption(PARAM_DebugInstaller);
	}
	
	public boolean isTeamOnly() {
		return params.hasOption(PARAM_TeamOnly);
	}
	
	public boolean isOpenTests() {
		return params.hasOption(PARAM_OpenTests);
	}
	
	/**
	 * Reports only whether a host was given; getPridaNexHost returns the host itself.
	 */
	public boolean isPridaNexHost() {
        return params.hasOption(PARAM_PridaNexHost);
    }
	
	public boolean isDmsOnly() {
		return params.hasOption(PARAM_DMSOnly);
	}

	public boolean isForceClientStart() {
		return params.hasOption(PARAM_ForceClientStart);
	}

	public boolean isDisableUpdateCheck() {
        return params.hasOption(PARAM_DisableUpdateCheck);
    }

	public boolean isIgnoreStarterVersion() {
        return params.hasOption(PARAM_IgnoreStarterVersion);
    }
    
    public boolean isDLLTrace() {
        return params.hasOption(PARAM_DLLTrace);
    }
    
    public boolean isProtoTrace() {
        return params.hasOption(PARAM_ProtoTrace);
    }
    
    public boolean isFileTrace() {
        return params.hasOption(PARAM_FileTrace);
    }

	public boolean isOldMenu() {
		return params.hasOption(PARAM_OldMenu);
	}
    
    /**
     * The raw level string or null; nothing here checks it against info, debug or trace.
     */
    public String getLoglevel() {
        return params.getOptionValue(PARAM_Loglevel);
    }
    
    /**
     * The trace level as typed, or null when this tracing was not requested.
     */
    public String getACUTrace() {
        return params.getOptionValue(PARAM_ACUTrace);
    }
    
    public String getACUTracePath() {
        return params.getOptionValue(PARAM_ACUTracePath);
    }
    
    public String getPridaNexHost() {
        return params.getOptionValue(PARAM_PridaNexHost);
    }
	
	/**
	 * Gives access to options without their own getter, such as help.
	 */
	public CommandLine getParams() {
		return params;
	}
}
