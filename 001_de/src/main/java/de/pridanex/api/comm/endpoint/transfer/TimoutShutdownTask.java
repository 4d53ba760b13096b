package de.pridanex.api.comm.endpoint.transfer;

import java.util.TimerTask;

/**
 * Unterbricht einen Kanal, dessen Stationen sich nicht rechtzeitig verbunden haben.
 */
class TimoutShutdownTask extends TimerTask {

	private TransferChannel channel;

	TimoutShutdownTask(TransferChannel channel) {
		this.channel = channel;
	}

	@Override
	public void run() {
		channel.interruptChannel(RemoteException.TIMEOUT);
	}
}
