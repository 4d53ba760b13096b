/*
 * Part of the BRAVANIA server stand-in (see StandinServer): the server's file transfer endpoint.
 */
package de.bravania.stubs.server;

import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.RequestRejectedException;
import de.pridanex.api.comm.endpoint.server.ServerTransferEndpoint;
import de.pridanex.api.comm.endpoint.transfer.TransferChannel;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataReceiverStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataSenderStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.InputDataSenderStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.OutputDataReceiverStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Transfer endpoint {@value #ID}: the transfer data is a file path (UTF-8, relative, '/' or '\' separated) inside
 * the transfer folder. Uploads are written there (folders created), downloads read from there.
 */
public class StandinFileTransfer implements ServerTransferEndpoint {

	public static final int ID = 1;

	private static final Logger logger = Logger.getLogger("de.bravania.stubs.server");

	private final File folder;

	public StandinFileTransfer(File folder) {
		this.folder = folder;
	}

	@Override
	public int getTransferEndpointId() {
		return ID;
	}

	/** The file for a transfer's data, or RequestRejectedException when it leaves the folder. */
	public File resolve(byte[] data) throws RequestRejectedException {
		String name = data == null ? "" : new String(data, StandardCharsets.UTF_8).replace('\\', '/');
		File file = new File(folder, name);
		try {
			String base = folder.getCanonicalPath() + File.separator;
			if (name.trim().isEmpty() || !file.getCanonicalPath().startsWith(base)) {
				throw new RequestRejectedException("Ungültiger Dateiname: " + name);
			}
			return file.getCanonicalFile();
		} catch (IOException e) {
			throw new RequestRejectedException("Ungültiger Dateiname: " + name);
		}
	}

	@Override
	public DataSenderStream requestUpload(ConnectionSession session, ProtocolServer protocolServer, TransferChannel channel, byte[] data)
			throws RequestRejectedException, IOException {
		File file = resolve(data);
		if (!file.isFile()) {
			throw new RequestRejectedException("Datei nicht vorhanden: " + file.getName());
		}
		logger.info(session + " -> download " + file + " (" + file.length() + " bytes, channel " + channel.getChannelId() + ")");
		return new InputDataSenderStream(new FileInputStream(file));
	}

	@Override
	public DataReceiverStream requestDownload(ConnectionSession session, ProtocolServer protocolServer, TransferChannel channel, byte[] data)
			throws RequestRejectedException, IOException {
		final File file = resolve(data);
		file.getParentFile().mkdirs();
		logger.info(session + " -> upload " + file + " (channel " + channel.getChannelId() + ")");
		return new OutputDataReceiverStream(new FileOutputStream(file)) {
			@Override
			public void transferFinished() {
				super.transferFinished();
				logger.info("upload complete: " + file + " (" + file.length() + " bytes)");
			}

			@Override
			public void transferInterrupted(byte errorCode) {
				super.transferInterrupted(errorCode);
				logger.warn(String.format("upload interrupted (code %02X): %s", errorCode & 0xFF, file));
				file.delete();
			}
		};
	}
}
