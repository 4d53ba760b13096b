/*
 * Callback receiving a TransferChannel's previous and new state.
 */
package de.pridanex.api.comm.endpoint.transfer;

public interface TransferChannelListener {

	void transferChannelStateChanged(TransferChannel channel, TransferChannel.State previousState, TransferChannel.State newState);
}
