package de.bravania.shared.db.impl;

import de.bravania.shared.db.Database;
import de.bravania.shared.db.DatabaseConfig;
import de.bravania.shared.db.Sequencer;

/**
 * {@link Sequencer} implementation by using the database's configuration table.
 * 
 *
 */
public class DefaultSequencer implements Sequencer {

	/**
	 * Configuration parameter prefix for sequencer configuration parameter(s).
	 */
	public static final String PARAM_SEQUENCER = "db.sequencer";
	
	private String lastSequenceNumberParamName;
	
	private int startValue = 0;
	
	private DatabaseConfig config;
	
	/**
	 * Create a sequencer which starts with <code>1</code>.
	 * 
	 * @param database Database.
	 * @param sequenceId Sequence id.
	 */
	public DefaultSequencer(Database database, String sequenceId) {
		this(database, sequenceId, 1);
	}
	
	
	/**
	 * Create a sequencer which starts at the given number.
	 * 
	 * @param database Database.
	 * @param sequenceId Sequence id.
	 * @param startValue Sequence starting number.
	 */
	public DefaultSequencer(Database database, String sequenceId, int startValue) {
		
		this.startValue = startValue;
		// Every sequence id gets its own configuration key, e.g. id "Orders" becomes
		// "db.sequencer.orders". Ids that differ only in case therefore share one counter.
		this.lastSequenceNumberParamName = PARAM_SEQUENCER + "." + sequenceId.toLowerCase();
		this.config = database.getDatabaseConfig();
	}
	
	
	@Override
	public synchronized int nextSequence() {
		
		// While nothing is stored yet, startValue - 1 is read, so the first call returns
		// startValue: with startValue 1 it reads 0 and returns 1.
		int nextSequence = config.getInteger(this.lastSequenceNumberParamName, this.startValue - 1);
		
		// Handle overflow
		if (nextSequence == Integer.MAX_VALUE) {
			
			// On reaching Integer.MAX_VALUE the stored value is deleted and the sequence starts
			// again at startValue, instead of the increment wrapping to Integer.MIN_VALUE.
			this.resetSequence();
			nextSequence = this.startValue - 1;
		}
		
		nextSequence++;
		config.setInteger(lastSequenceNumberParamName, nextSequence);

		return nextSequence;
	}

	
	@Override
	public synchronized void resetSequence() {

		config.delete(this.lastSequenceNumberParamName);
	}
	
	
	@Override
	public synchronized int currentSequence() {

		// Returns -1 while nothing has been issued or after a reset, whatever startValue is.
		return config.getInteger(this.lastSequenceNumberParamName, -1);
	}
}
