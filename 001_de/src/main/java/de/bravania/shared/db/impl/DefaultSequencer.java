/*
 * Issues increasing int numbers for a name, persisting the last one in the database config under
 * "db.sequencer." plus the lower-cased name. The methods synchronize on the instance, so one
 * object's read, increment and write do not interleave.
 */
package de.bravania.shared.db.impl;

import de.bravania.shared.db.Database;
import de.bravania.shared.db.DatabaseConfig;
import de.bravania.shared.db.Sequencer;

public class DefaultSequencer implements Sequencer {

    final public static String PARAM_SEQUENCER = "db.sequencer";

    private String lastSequenceNumberParamName;

    private int startValue = 0;

    private DatabaseConfig config;

    public DefaultSequencer(Database database, final String name) {
        this(database, name, 1);
    }

    public DefaultSequencer(Database database, final String name, int startValue) {
        this.startValue = startValue;
        this.lastSequenceNumberParamName = PARAM_SEQUENCER + "." + name.toLowerCase();
        this.config = database.getDatabaseConfig();
    }

    @Override
    public synchronized int nextSequence() {
        // An absent key reads as startValue - 1, so with the default startValue 1 the first call
        // reads 0 and returns 1.
        int nextSequence = config.getInteger(lastSequenceNumberParamName, startValue - 1);

        // At Integer.MAX_VALUE the key is deleted and counting restarts at startValue instead of
        // overflowing.
        if (nextSequence == Integer.MAX_VALUE) {
            resetSequence();
            nextSequence = startValue - 1;
        }

        nextSequence++;

        config.setInteger(lastSequenceNumberParamName, nextSequence);

        return nextSequence;
    }

    @Override
    public synchronized void resetSequence() {
        // das Löschen des Params setzt den Sequencer zurück (currentSequence() liefert dann -1)
        config.delete(lastSequenceNumberParamName);
    }

    @Override
    public synchronized int currentSequence() {
        // -1 whenever the key is absent, whatever startValue is.
        return config.getInteger(lastSequenceNumberParamName, -1);
    }
}
