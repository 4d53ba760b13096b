package de.pridanex.api.comm.endpoint;

import de.pridanex.api.comm.CommUtils;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.message.MessageHeader;
import de.pridanex.api.comm.endpoint.message.OutflowMessage;
import de.pridanex.api.comm.endpoint.service.LocalService;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.protocolCore.message.ProtocolCoreMessages;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

/**
 * Task zur Bearbeitung einer Eingangs-Nachricht durch einen Service
 *
 */
class ProcessMessageTask implements Runnable {

    /**
     * Logger fuer Debug-Ausgaben
     */
    private final static Logger logger = Logger.getLogger(ProcessMessageTask.class);

    /**
     * Ein Objekt zur Anbindung der implementierten Protokoll-Module an diese
     * zentrale Komponente
     */
    private ProtocolServer protocolServer;

    /**
     * Verweis auf die (zentrale) {@link CommEngine}
     */
    private CommEngine commEngine;

    /**
     * Die zu bearbeitende Eingangs-Nachricht
     */
    private InflowMessage message;

    /**
     * Konstruktor zur internen Nutzung.
     *
     * @param protocolServer
     * 		Ein Objekt zur Anbindung der implementierten Protokoll-Module an diese zentrale Komponente
     * @param message
     * 		die zu bearbeitende Eingangs-Nachricht
     */
    public ProcessMessageTask(ProtocolServer protocolServer,
            InflowMessage message) {
        // The engine is read once from the protocol server and later handed to the target service;
        // a null protocolServer fails here at construction.
        this.commEngine = protocolServer.getCommEngine();
        this.protocolServer = protocolServer;
        this.message = message;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {

        // The injector is optional; when present its pre hook runs before the user identity is
        // associated and before any service code.
        InflowMessageInjector inflowIncetor = protocolServer
                .getInflowMessageInjector();

        if (inflowIncetor != null) {
            inflowIncetor.preMessageExecution(message);
        }

        // The connection session is bound to the user identity service for the whole processing
        // run; the finally block releases it even when processing fails.
        if (protocolServer.getUserIdentityService() != null) {
            protocolServer.getUserIdentityService().associate(
                    message.getConnectionSession());
        }

        // One header serves every reply branch: it marks the reply and links it to the incoming
        // message id, and the error branches later flag this same header as an error.
        MessageHeader header = new MessageHeader();
        header.setResponseMessage(true);
        header.setResponseToId(message.getHeader().getMessageId());
        OutflowMessage response = new OutflowMessage(header);

        // These defaults only feed the log texts, so a failure before the lookup still yields a
        // readable message.
        short targetService = (short) 0;
        String targetServiceName = "Unknown";
        try {
            targetService = message.getHeader().getTargetService();
            LocalService localService = protocolServer
                    .getLocalService(targetService);

            // An unknown service id is answered with an error reply whose field 1 is 10 and whose
            // field 2 names the id, marked core generated. It is sent whether or not a response
            // was requested, and the injector's post hook is not called.
            if (localService == null) {
                logger.error("Unbekannte Zielservice-ID: "
                        + message.getHeader().getTargetService());
                header.setErrorMessage(true);
                ProtocolCoreMessages.ErrorMessage.Builder errMsg = ProtocolCoreMessages.ErrorMessage.newBuilder();
                CommUtils.setProtoField(errMsg, 1, 10);
                CommUtils.setProtoField(errMsg, 2, "Unknown TargetServiceID: "
                        + message.getHeader().getTargetService());
                errMsg.setCoreGenerated(true);

                response.setData(errMsg.build().toByteArray());
                message.getConnectionSession().sendResponseMessage(response);
            } else {
                Service service = localService.getService();
                targetServiceName = service.getServiceName();

                try {
                    byte[] result = service.processMessage(commEngine,
                            message.getConnectionSession(), message.getHeader()
                                    .getTargetMethod(), message);

                    // A null result leaves the response without data.
                    if (result != null) {
                        response.setData(result);
                    }

                    // A reply goes out when the service returned data or the sender asked for one.
                    // For example, a null result with no request sends nothing and calls the post
                    // hook with null, while a null result with a request sends an empty reply.
                    if (result != null || message.getHeader().isResponseRequested()) {
                        if (inflowIncetor != null) {
                            // The post hook runs before sending, with the response that is about
                            // to go out.
                            inflowIncetor.postMessageExecution(message, response);
                        }
                        message.getConnectionSession().sendResponseMessage(response);
                    } else {
                        // Keine Antwort erforderlich.
                        if (inflowIncetor != null) {
                            inflowIncetor.postMessageExecution(message, null);
                        }
                    }
                } catch (ServiceException e) {
                    // A ServiceException is logged only at debug level and is answered with an
                    // error reply, not rethrown.
                    logger.debug("ServiceException im Service \"" + targetServiceName + "\" (id: " + targetService + ")", e);

                    header.setErrorMessage(true);
                    // The stack trace is printed into a string so it can travel as the error
                    // details.
                    StringWriter out = new StringWriter();
                    PrintWriter pw = new PrintWriter(out);
                    e.printStackTrace(pw);
                    pw.close();
                    ProtocolCoreMessages.ErrorMessage.Builder errMsg = ProtocolCoreMessages.ErrorMessage.newBuilder();
                    // The code comes from the exception itself, and coreGenerated is false because
                    // the service raised the error.
                    CommUtils.setProtoField(errMsg, 1, e.getCode());
                    CommUtils.setProtoField(errMsg, 2, e.getMessage());
                    CommUtils.setProtoField(errMsg, 3, out.toString());
                    errMsg.setDetailsType(ProtocolCoreMessages.ErrorMessage.DetailsType.STACKTRACE);
                    errMsg.setCoreGenerated(false);

                    response.setData(errMsg.build().toByteArray());
                    message.getConnectionSession().sendResponseMessage(response);
                } catch (RuntimeException e) {
                    // Any other RuntimeException from the service gets the fixed code 100 and is
                    // marked core generated. Neither exception path calls the injector's post
                    // hook.
                    logger.error("RuntimeException im Service " +
                                    "\"" + targetServiceName + "\" (id: " + targetService + ")", e);

                    header.setErrorMessage(true);
                    StringWriter out = new StringWriter();
                    PrintWriter pw = new PrintWriter(out);
                    e.printStackTrace(pw);
                    pw.close();
                    ProtocolCoreMessages.ErrorMessage.Builder errMsg = ProtocolCoreMessages.ErrorMessage.newBuilder();
                    CommUtils.setProtoField(errMsg, 1, 100);
                    CommUtils.setProtoField(errMsg, 2, e.getMessage());
                    CommUtils.setProtoField(errMsg, 3, out.toString());
                    errMsg.setDetailsType(ProtocolCoreMessages.ErrorMessage.DetailsType.STACKTRACE);
                    errMsg.setCoreGenerated(true);

                    response.setData(errMsg.build().toByteArray());
                    message.getConnectionSession().sendResponseMessage(response);
                }
            }
        } catch (RemoteException e) {
            // A RemoteException is only logged and no further reply is tried; exceptions of other
            // types leave run after the finally block.
            logger.error("RemoteException beim Senden der Antwort von " +
                            "Service \"" + targetServiceName + "\" (id: " + targetService + ") an die Gegenstelle",
                    e);
        } finally {
            // The identity service is fetched again here, and the session is disassociated on
            // every exit path, including thrown exceptions.
            if (protocolServer.getUserIdentityService() != null) {
                protocolServer.getUserIdentityService().disassociate(
                        message.getConnectionSession());
            }
        }

    }

}
