package de.pridanex.api.comm.endpoint.service.protocolCore;

import com.google.protobuf.InvalidProtocolBufferException;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.RequestRejectedException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.TransferEndpoint;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;
import de.pridanex.api.comm.endpoint.client.ClientTransferEndpoint;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.server.ServerCommEngine;
import de.pridanex.api.comm.endpoint.server.ServerConnectionSession;
import de.pridanex.api.comm.endpoint.server.ServerTransferEndpoint;
import de.pridanex.api.comm.endpoint.service.LocalService;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;
import de.pridanex.api.comm.endpoint.service.protocolCore.message.ProtocolCoreMessages;
import de.pridanex.api.comm.endpoint.transfer.TransferChannel;
import de.pridanex.api.comm.endpoint.transfer.TransferServer;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataReceiverStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataSenderStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DefaultLocalConnectedReceiverStation;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DefaultLocalConnectedSenderStation;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DefaultReceiverStation;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DefaultSenderStation;
import de.pridanex.api.comm.endpoint.transfer.remotestation.RemoteSocketConnection;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Diese WellKnown-Service stellt Funktionen für die Verwaltung und Abwicklung der allgemeinen (nicht applikationsspezifischen) 
 * Kommunikationsaufgaben bereit. Das sind:
 * <ul>
 *   <li>Ermittlung des Typnamens der CommEngine</li> 
 *   <li>Ermittlung der aktiven LocalServices am Endpunkt</li> 
 *   <li>Abfrage der aktuellen Uhrzeit</li>
 *   <li>Mitteilung der Bereitschaft der Gegenstelle für normale Nachrichten</li>
 *   <li>Thema-Bereich Transfer: Setzen der Transfer-Parameter beim Client sowie Anfordern von Uploads und Downloads</li>   
 * </ul>
 * Ein Teil der Methoden lässt sich im Grundsatz sowohl zum Server als auch zum Client ausführen. Einige Methoden sind jedoch
 * nur auf dem Client bzw. nur auf dem Server zulässig.
 * 
 */
public class ProtocolCoreService implements Service { 
  
  /**
   * Methode: Ermittlung des Type-Namens der Comm-Engine (getEngineName).
   */
  public static final short Method_GetEngineTypeName = 1;
  /**
   * Methode: Ermittlung der Service-Infos (getServices).
   */
  public static final short Method_GetServices = 2;
  /**
   * Methode: Setzen der Server-Optionen (setServerOptions).
   */
  public static final short Method_SetServerOptions = 3;
  /**
   * Methode: Abfrage der Uhrzeit (getTime).
   */
  public static final short Method_GetTime = 4;
  /**
   * Methode: Anforderung einen UploadTransfers von einem Client zum Server (requestTransfer).
   */
  public static final short Method_RequestServerUploadTransfer = 5;
  /**
   * Methode: Anforderung einen DownloadTransfers von einem Server zum Client (requestTransfer).
   */
  public static final short Method_RequestServerDownloadTransfer = 6;
  /**
   * Methode: Anforderung einen UploadTransfers von einem Server zum Client (requestTransfer).
   */
  public static final short Method_RequestClientUploadTransfer = 7;
  /**
   * Methode: Anforderung einen DownloadTransfers von einem Client zum Server (requestTransfer).
   */
  public static final short Method_RequestClientDownloadTransfer = 8;
  
  
  /**
   * Methode: Mitteilung von der Gegenstelle, das sie ab sofort normale Nachrichten entgegen nehmen kann (readyToReceiveNormalMessages).
   */
  public static final short Method_ReadyToReceiveNormalMessages = 9;
  
  /**
   * Richtung eines Transfers.
   */
  public static enum Direction {
    /**
     * Datendownloadrichtung.
     */
    Download,
    /**
     * Datenuploadrichtung.
     */
    Upload;
  }

  /**
   * Geladene Service-Methoden.
   */
  private static final ServiceMethod[] methods = new ServiceMethod[] {
    new ServiceMethod ( Method_GetEngineTypeName, "getEngineTypeName", "Liefert den Typ-Namen der Engine. Dieser wird vom User definiert.")
  , new ServiceMethod ( Method_GetServices, "getServices", "Liefert die Liste der angemeldeten Services im ProtocolServer")
  , new ServiceMethod ( Method_SetServerOptions, "setServerOptions", "Setzt beim Client die Optionen vom Server die für die weitere Kommunikation wichtig sind")
  , new ServiceMethod ( Method_GetTime, "getTime", "Liefert die aktuelle Uhrzeit")
  , new ServiceMethod ( Method_RequestServerUploadTransfer, "requestServerUploadTransfer", "Anfrage eines Clients für einen Upload zum Server")
  , new ServiceMethod ( Method_RequestServerDownloadTransfer, "requestServerDownloadTransfer", "Anfrage des Servers für einen Upload zum Client")
  , new ServiceMethod ( Method_RequestClientUploadTransfer, "requestClientUploadTransfer", "Anfrage des Servers für einen Upload zum Client")
  , new ServiceMethod ( Method_RequestClientDownloadTransfer, "requestClientDownloadTransfer", "Anfrage des Servers für einen Download vom Client")
  , new ServiceMethod ( Method_ReadyToReceiveNormalMessages, "readyToReceiveNormalMessages", "Mitteilung von der Gegenstelle, das sie ab sofort normale Nachrichten entgegen nehmen kann")
 };
  
  /**
   * Referenz auf den ProtocolServer.
   */
  private ProtocolServer protocolServer = null;
  
  /**
   * Referenz auf die zugeordnete CommEngine.
   */
  private CommEngine commEngine = null;  
  
  
  /**
   * Konstruktor.
   * @param engine Zu verwendende CommEngine für die Entgegennahme der Nachrichten.
   * @param protocolServer Protokoll-Schicht, zugeordnet zu der dieser Service gehört.
   */
  public ProtocolCoreService(CommEngine engine, ProtocolServer protocolServer) {
    this.commEngine = engine;
    this.protocolServer = protocolServer;
  }

  
  @Override
  public String getServiceName() {
    // This string is reported verbatim as this service's name in getServices responses.
    return "ProtocollCore";
  }

  @Override
  public ServiceMethod[] getServiceMethods() {
    // This returns the shared static array itself. Changing its elements affects every instance
    // and every later getServices response.
    return methods;
  }

  @Override
  public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, 
                               InflowMessage request) throws ServiceException { 
    try {
      switch (targetMethod) {
      // Inside this method, commEngine is the parameter, which hides the field of the same name.
      // getEngineTypeName uses the field set in the constructor, while the transfer and options
      // methods use the parameter.
      case Method_GetEngineTypeName:
        return getEngineTypeName();
      case Method_GetServices:
        return getServices();
      case Method_SetServerOptions:
        // Only the methods that parse a request get the message data. getEngineTypeName,
        // getServices, getTime and readyToReceiveNormalMessages ignore the request body.
        return setServerOptions(commEngine, request.getData());
      case Method_GetTime:
        return getTime();
      case Method_RequestServerUploadTransfer:
        return requestServerTransfer(Direction.Upload, commEngine, session, request.getData());
      case Method_RequestServerDownloadTransfer:
        return requestServerTransfer(Direction.Download, commEngine, session, request.getData());
      case Method_RequestClientUploadTransfer:
        // The client transfer methods are passed the protocolServer field, not the engine, because
        // the transfer endpoint is looked up there.
        return requestClientTransfer(Direction.Upload, protocolServer, session, request.getData());
      case Method_RequestClientDownloadTransfer:
        return requestClientTransfer(Direction.Download, protocolServer, session, request.getData());
      case Method_ReadyToReceiveNormalMessages:
        return readyToReceiveNormalMessages(session);
      default:
        throw new ServiceException("Unbekannte Zielmethode");
      }
    } catch (InvalidProtocolBufferException e) {
      throw new ServiceException("Nachrichteninhalt passte nicht zum angegebenen Zielservice",e);
    }
  }

  /**
   * Liefert die aktiven LocalService des angebundenen Endpunkots.
   * @return Ein ByteArray, welches die serialisierte Nachricht enthält.
   */
  private byte[] getServices() {
    ProtocolCoreMessages.GetServicesResponse.Builder resp = ProtocolCoreMessages.GetServicesResponse.newBuilder();
    List<LocalService> services = protocolServer.getLocalServices();
    // Services are reported in the order of the list. An empty list yields a response without
    // entries.
    for (int i = 0; i < services.size(); i++) {
      LocalService localService = services.get(i);
      Service service = localService.getService();
      ProtocolCoreMessages.GetServicesResponse.ServiceDef.Builder serviceDef = ProtocolCoreMessages.GetServicesResponse.ServiceDef.newBuilder();
      serviceDef.setId ( localService.getServiceId() );
      serviceDef.setName ( service.getServiceName() );
      ServiceMethod[] methods = service.getServiceMethods();
      // A service without a method array is still listed, only without method definitions.
      if (methods != null) {
        for (ServiceMethod serviceMethod : methods) {
          serviceDef.addMethods (  ProtocolCoreMessages.GetServicesResponse.MethodDef.newBuilder()
                                     .setId (serviceMethod.getId())
                                     .setName ( serviceMethod.getName())
                                     .setDescritpion ( serviceMethod.getDescription())
                                     .build()
                               );
        }
      }
      resp.addServices ( serviceDef.build() );
    }
    ProtocolCoreMessages.GetServicesResponse getServicesResponse = resp.build();
    return getServicesResponse.toByteArray();    
  }
  
  /**
   * Setzt beim ClientEndpoint die Optionen, welche für die Kommunikation erforderlich sind und vom Server vorgegeben werden.
   * Die Methode kann nur beim ClientEndpoint ausgeführt werden!
   * @param commEngine CommEngine auf der die Operation ausgeführt werden soll.
   * @param data Serialisierte Daten mit den Optionen
   * @return Liefert immer null.
   * @throws InvalidProtocolBufferException Fehler bei der Deserialisierung der Argumente.
   * @throws ServiceException Diese Funktion wurde nicht auf dem richtigen Engine-Typ ausgeführt.
   */
  private byte[] setServerOptions(CommEngine commEngine, byte[] data) throws InvalidProtocolBufferException, ServiceException {
    // The engine type is checked before parsing, so a wrong engine fails even if the data is
    // valid.
    if (!(commEngine instanceof ClientCommEngine)) {
      throw new ServiceException("Der Aufruf der setServerOptions ist nur auf dem Client zulässig. "
                                + "Die commEngine ist aber keine ClientCommEngine!");
    }
    ProtocolCoreMessages.SetServerOptions serverOptions = ProtocolCoreMessages.SetServerOptions.parseFrom(data);
    
    // The port is only taken over when the server reports an active transfer server. Otherwise the
    // client's port setting is left unchanged.
    if (serverOptions.getTransferServerActive() == true) {
      ((ClientCommEngine)commEngine).setTransferServerPort(serverOptions.getTransferServerPort());
    }    
    
    // There is no response data for this method.
    return null;
  }
  
  
  /**
   * Liefert die aktuelle Systemzeit des angebundenen Endpunkots.
   * @return Ein ByteArray, welches die serialisierte Nachricht enthält.
   */
  private byte[] getTime() {
    ProtocolCoreMessages.GetTimeResponse.Builder coreGetTimeResponseBldr = ProtocolCoreMessages.GetTimeResponse.newBuilder();
    // This is the local wall-clock time in milliseconds since the epoch, so it follows changes to
    // the system clock.
    coreGetTimeResponseBldr.setTime(System.currentTimeMillis());
    return coreGetTimeResponseBldr.build().toByteArray();
  }
  

  /**
   * Signalisiert die vollständige Bereitschaft der Gegenstelle für das Akzeptieren normaler Nachrichten.
   * @param session Session auf der die Operation ausgeführt werden soll.
   * @return Liefert immer null.
   */
  private byte[] readyToReceiveNormalMessages(ConnectionSession session) {
    session.setRemoteEndpointIsReady();    
    // There is no response data for this method.
    return null;
  }  
 
  /**
   * Liefert die Typbezeichnung der Engine des angebundenen Endpunkots.
   * @return Ein ByteArray, welches die serialisierte Nachricht enthält.
   */
  private byte[] getEngineTypeName() {
    ProtocolCoreMessages.GetEngineTypeNameResponse.Builder resp = ProtocolCoreMessages.GetEngineTypeNameResponse.newBuilder();
    // This uses the engine given to the constructor, not the engine of the incoming message.
    resp.setEngineTypeName ( this.commEngine.getEngineTypeName());
    return resp.build().toByteArray();
  }
  
  /**
   * Fordert einen Upload oder Download beim Server an. Dazu wird ein Transferchannel erzeugt, über den die eigentliche
   * Übertragung abgewickelt wird. Die Methode kann nur auf dem Server ausgeführt werden.
   * @param direction Richtung des Transfers. Siehe hierzu gerne {@link Direction}
   * @param commEngine CommEngine
   * @param session Connectionsession
   * @param data Telegrammdaten für Request
   * @return Response
   * @throws InvalidProtocolBufferException Umwandlungsproblem
   * @throws ServiceException Interner Fehelr aufgetreten
   */
  private byte[] requestServerTransfer(Direction direction, CommEngine commEngine, ConnectionSession session, byte[] data) 
                           throws InvalidProtocolBufferException, ServiceException {
    if (!(session instanceof ServerConnectionSession)) {
      throw new ServiceException("Der Aufruf der requestServerTransfer ist nur auf dem Server zulässig. "
                                + "Die commEngine ist aber keine ServerCommEngine!");
    }

    // CommEngine bestimmen
    ServerCommEngine serverCommEngine = (ServerCommEngine)commEngine;
    
    // Holt den Transferserver um darüber die Kanäle zu generieren
    TransferServer transferServer = serverCommEngine.getTransferServer();
    // The check happens before the request is parsed and before any channel is created, so nothing
    // needs to be cleaned up here.
    if (transferServer == null) {
      throw new ServiceException("Der TransferServer ist nicht aktiv");
    }
  
    // Inhalt auswerten    
    ProtocolCoreMessages.RequestServerTransferRequest request = ProtocolCoreMessages.RequestServerTransferRequest.parseFrom(data);
    ProtocolCoreMessages.RequestServerTransferResponse.Builder responseBuilder = ProtocolCoreMessages.RequestServerTransferResponse.newBuilder();
    
    // Transfer-Endpoint Bestimmen
    TransferEndpoint endpoint = protocolServer.getTransferEndpoint(request.getTransferEndpointId());
    // The endpoint is validated before the channel is created, so an unknown or wrong endpoint
    // leaves no open channel behind.
    if (endpoint == null) {
      throw new ServiceException("Unbekannter TransferEndpoint");
    }
    if (!(endpoint instanceof ServerTransferEndpoint)) {
      throw new ServiceException("Der TransferEndpoint ist kein ServerTransferEndpoint");
    }
    ServerTransferEndpoint serverEndpoint = (ServerTransferEndpoint)endpoint;
    
    // Einen Transferchannel starten, welcher u.a. für die eigentliche Übertragung zuständig ist
    TransferChannel channel = transferServer.createTransferChannel();

    // Wird der Kanal nicht weiter benötigt, wird er im finally geschlossen
    boolean keepChannel = false;
    try {
      switch (direction) {
      case Download:
        // Anfordern eines Downloads
        DataSenderStream senderChannel = serverEndpoint.requestUpload(session, protocolServer, channel, request.getTransferData() != null ? request.getTransferData().toByteArray() : null);
        // Nur wenn ein Stream geliefert wurde, wird eine Station an den Kanal angebunden
        if (senderChannel != null) {
          // A Download seen from the client means the server sends data. That is why this branch
          // calls requestUpload on the endpoint and attaches a sender station, and the Upload
          // branch does the opposite.
          DefaultLocalConnectedSenderStation sender = new DefaultLocalConnectedSenderStation(channel.getChannelId(), (byte) 1);
          sender.setDataSenderStream(senderChannel);
          sender.start();
          channel.setSender(sender);
        }        
        // The flag is set even when the endpoint returned no stream. In that case the channel
        // stays open without a sender station, and its id is still sent to the client as accepted.
        keepChannel = true;
        
        responseBuilder.setTransferAccepted(true);
        // The channel UUID travels as two 64-bit halves. The client rebuilds it with new
        // UUID(most, least), so both fields must come from the same channel id.
        responseBuilder.setMostSigBits(channel.getChannelId().getMostSignificantBits());
        responseBuilder.setLeastSigBits(channel.getChannelId().getLeastSignificantBits());
        return responseBuilder.build().toByteArray();
      case Upload:
        // Anfordern eines Uploads
        DataReceiverStream receiverChannel = serverEndpoint.requestDownload(session, protocolServer, channel, request.getTransferData() != null ? request.getTransferData().toByteArray() : null);

        // Nur wenn ein Stream geliefert wurde, wird eine Station an den Kanal angebunden
        if (receiverChannel != null) {
          DefaultLocalConnectedReceiverStation receiver = new DefaultLocalConnectedReceiverStation(channel.getChannelId(), (byte) 1);
          receiver.setDataReceiverStream(receiverChannel);
          receiver.start();
          channel.setReceiver(receiver);
        }        
        keepChannel = true;
        
        responseBuilder.setTransferAccepted(true);
        responseBuilder.setMostSigBits(channel.getChannelId().getMostSignificantBits());
        responseBuilder.setLeastSigBits(channel.getChannelId().getLeastSignificantBits());
        return responseBuilder.build().toByteArray();
        
      default:
        // This is unreachable with the two current enum values. A new value would end here, and
        // the channel would be shut down.
        throw new ServiceException("Unbekannte Transferrichtung: "+ direction);
      }

    } catch (RequestRejectedException e) {
      // A rejection by the endpoint is not an error. It is answered normally with accepted set to
      // false and the exception's localized message as the reason. The channel is then shut down
      // in finally.
      responseBuilder.setTransferAccepted(false);
      responseBuilder.setRejectedReason(e.getLocalizedMessage());
      return responseBuilder.build().toByteArray();
    } catch (IOException e) {
      // A failure while starting or attaching the station becomes a ServiceException. The channel
      // is shut down in finally because the flag is still false.
      throw new ServiceException("Fehler während der Kopplung des TransferChannels mit dem DataChannel: "+ e.getLocalizedMessage(), e);
    } finally {
      if (!keepChannel) {
        channel.shutdown();
      }
    }
  }    

  /**
   * Bearbeitet die Anfrage des Servers für einen Upload oder Download beim Client. Die Übertragung erfolgt über eine
   * Socket-Verbindung zum TransferServer.
   * @param direction Richtung des Transfers. Siehe hierzu gerne {@link Direction}
   * @param protocolServer {@link ProtocolServer}
   * @param session Connectionsession
   * @param data Telegrammdaten für Request
   * @return Response
   * @throws InvalidProtocolBufferException Umwandlungsproblem
   * @throws ServiceException Interner Fehelr aufgetreten
   */
  private byte[] requestClientTransfer(Direction direction, ProtocolServer protocolServer, ConnectionSession session, byte[] data) 
                           throws InvalidProtocolBufferException, ServiceException {
    ClientCommEngine clientSession = (ClientCommEngine)session;
 
    ProtocolCoreMessages.RequestClientTransferRequest request = ProtocolCoreMessages.RequestClientTransferRequest.parseFrom(data);
    ProtocolCoreMessages.RequestClientTransferResponse.Builder responseBuilder = ProtocolCoreMessages.RequestClientTransferResponse.newBuilder();
    
    // Transfer-Endpoint Bestimmen
    TransferEndpoint endpoint = protocolServer.getTransferEndpoint(request.getTransferEndpointId());
    // Lookup uses the endpoint id from the request. Unknown ids and server-side endpoint types are
    // rejected as errors, not as a negative response.
    if (endpoint == null) {
      throw new ServiceException("Unbekannter TransferEndpoint");
    }
    if (!(endpoint instanceof ClientTransferEndpoint)) {
      throw new ServiceException("Der TransferEndpoint ist kein ClientTransferEndpoint");
    }
    ClientTransferEndpoint serverEndpoint = (ClientTransferEndpoint)endpoint;
    
    // Kanal-ID aus der Anfrage bestimmen
    UUID channelID = new UUID(request.getMostSigBits(), request.getLeastSigBits());
    
    try {
      switch (direction) {
      case Download:
        // Anfordern eines Downloads
        DataSenderStream senderChannel = serverEndpoint.requestUpload(session, protocolServer, channelID, request.getTransferData() != null ? request.getTransferData().toByteArray() : null);

        // Nur wenn ein Stream geliefert wurde, wird eine Station mit dem TransferServer verbunden
        if (senderChannel != null) {

          // The client opens its own socket connection to the TransferServer address it holds.
          // Starting the station establishes that connection.
          DefaultSenderStation sender = new DefaultSenderStation(channelID, (byte) 3);
          sender.setDataSenderStream(senderChannel);
          RemoteSocketConnection remoteSocketConnection = new RemoteSocketConnection(clientSession.getTransferServerAddress());
          // The socket factory is only replaced when the engine supplies one. Otherwise
          // RemoteSocketConnection keeps its own default.
          if (clientSession.getSocketFactory() != null) {
            remoteSocketConnection.setSocketFactory(clientSession.getSocketFactory());
          }
          sender.setRemoteConnection(remoteSocketConnection);          
          sender.start();
        }
        // Accepted is reported even when the endpoint returned no stream and no station was
        // started.
        responseBuilder.setTransferAccepted(true);
        return responseBuilder.build().toByteArray();
      case Upload:
        // Anfordern eines Uploads
        DataReceiverStream receiverChannel = serverEndpoint.requestDownload(session, protocolServer, channelID, request.getTransferData() != null ? request.getTransferData().toByteArray() : null);

        // Nur wenn ein Stream geliefert wurde, wird eine Station mit dem TransferServer verbunden
        if (receiverChannel != null) {

          DefaultReceiverStation receiver = new DefaultReceiverStation(channelID, (byte) 3);
          receiver.setDataReceiverStream(receiverChannel);
          RemoteSocketConnection remoteSocketConnection = new RemoteSocketConnection(clientSession.getTransferServerAddress());
          if (clientSession.getSocketFactory() != null) {
            remoteSocketConnection.setSocketFactory(clientSession.getSocketFactory());
          }
          receiver.setRemoteConnection(remoteSocketConnection);          
          receiver.start();
        }      
        responseBuilder.setTransferAccepted(true);
        return responseBuilder.build().toByteArray();
        
      default:
        throw new ServiceException("Unbekannte Transferrichtung: "+ direction);
      }

    } catch (RequestRejectedException e) {
      responseBuilder.setTransferAccepted(false);
      responseBuilder.setRejectedReason(e.getLocalizedMessage());
      return responseBuilder.build().toByteArray();
    } 
  }    

}
