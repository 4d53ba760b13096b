/*
 * Sends mail by handing it to a generic server-side "mailserver" service through the
 * GenericServiceProxy. Every sendMail overload ends in sendMultipartMail, which builds a
 * MailMessage, puts its JSON form into a GenericRequest for the "sendMail" method and sends it.
 * The text-based overloads wrap the message into one plain-text body part. They also turn any file
 * attachments into body parts, using the temp path of the client's DMS environment. Proxy, address
 * and I/O failures reach the caller as MailException.
 */
package de.bravania.client.comm.generic.mail;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.server.service.GenericServiceProxy;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.server.mail.GenericMailServer;
import de.bravania.shared.communication.generic.server.mail.MailBodyPart;
import de.bravania.shared.communication.generic.server.mail.MailException;
import de.bravania.shared.communication.generic.server.mail.MailMessage;

import java.io.IOException;

import javax.mail.internet.AddressException;

import org.apache.log4j.Logger;

/**
 * Mailserver, der Mails über den GenericServiceProxy versendet.
 */
public class MailServerImpl implements MailServer, GenericMailServer {

    /* Logger */
    private static Logger logger = Logger.getLogger(MailServer.class);
    
    private Client client;
    private GenericServiceProxy genericServiceProxy;
    
    /**
     * Standard-Konstruktor
     */
    public MailServerImpl(Client client, GenericServiceProxy genericServiceProxy){
        this.client= client;
        this.genericServiceProxy=genericServiceProxy;
    }

    public void sendMailToVendor(String subject, String message) throws MailException {
        sendMailToVendor(subject, message, null);
        
    }

    /**
     * Uses a fixed built-in sender and recipient; the two-argument variant passes null attachments
     * and so sends text only.
     */
    public void sendMailToVendor(String subject, String message, Attachment[] attachments) throws MailException {
        sendMail("noreply@vendor.example", "vendormail@vendor.example", subject, message, attachments);
    }
    
    /**
     * Only this method talks to the proxy, so a change to the wire format belongs here.
     */
    public void sendMultipartMail(String from, String [] to, String [] cc, String [] bcc, String subject, MailBodyPart [] messageParts, MailBodyPart [] attachmentParts)
            throws MailException {

        // Declared outside the try so the finally block can release a message that was built even
        // when sending fails; it stays null if the MailMessage constructor throws.
        MailMessage mail = null;
        try {
            mail = new MailMessage(from,to,cc,bcc,subject,messageParts, attachmentParts);
            GenericRequest request = new GenericRequest("mailserver");
            request.setMethod("sendMail");
            request.setParams(mail.toJSON());
            // The returned value is discarded; only a thrown exception marks the send as failed.
            this.genericServiceProxy.sendMessageWithReturn(null, request);
        } catch(GenericException e){
            throw new MailException("Mail konnte nicht versendet werden: "+e.getLocalizedMessage(), e);
        } catch(ServiceException e){
            throw new MailException("Mail konnte nicht versendet werden: "+e.getLocalizedMessage(), e);
        } catch (AddressException e) {
            throw new MailException("Mail konnte nicht versendet werden: "+e.getLocalizedMessage(), e);
        } finally {
            // Runs on success and on every failure, so each built message is cleaned up exactly
            // once.
            if (mail!=null)
                mail.cleanup();    
        }
    }

    public void sendMail(String from, String to, String subject, String message)
            throws MailException {
        // The single recipient becomes a one-element array, with no cc or bcc.
        sendMail(from,new String [] {to}, null, null, subject, message, null);
    }

    public void sendMail(String from, String to, String subject, String message,
            Attachment[] attachments) throws MailException {
        sendMail(from,new String [] {to}, null, null, subject, message, attachments);
    }

    public void sendMail(String from, String [] to, String [] cc, String [] bcc, String subject, String message)
            throws MailException {
        sendMail(from, to, cc, bcc, subject, message, null);
    }
    
    public void sendMail(String from, String [] to, String [] cc, String [] bcc, String subject, String message, Attachment[] attachments)
            throws MailException {
        try {
            
            MailBodyPart [] attachmentParts = null;
            
            // A null array and an empty array both leave attachmentParts null, so neither adds
            // attachment parts.
            if (attachments!=null && attachments.length>0){
            
                // Checked before any part is built, so a missing environment rejects the whole
                // mail rather than sending it without attachments.
                if (client.getDMSEnvironment()==null) {
                    throw new MailException("Es ist (noch) kein DMSEnvironment bekannt. Eine Mail mit Anhängen kann daher nicht versendet werden");
                }
                
                attachmentParts = new MailBodyPart[attachments.length];
                
                // Parts keep the order of the attachments; three attachments give three parts at
                // indexes 0 to 2.
                for (int i=0;i<attachmentParts.length;i++){
                    attachmentParts[i] = MailBodyPart.buildFileAttachmentPart(
                            attachments[i].getFileName(), 
                            attachments[i].getFile(), 
                            client.getDMSEnvironment().getTmpPath());
                }
            }
                        
            // The whole message text becomes the single body part; attachments travel separately
            // as attachmentParts.
            MailBodyPart plainText = MailBodyPart.buildPlainTextPart(message);
            sendMail(from, to, cc, bcc, subject, new MailBodyPart[]{plainText}, attachmentParts);
        } catch (IOException e) {
            throw new MailException(e);
        }
    }

    public void sendMail(String from, String [] to, String [] cc, String [] bcc, String subject, MailBodyPart [] messageParts, MailBodyPart [] attachmentParts)
            throws MailException {
        sendMultipartMail(from, to, cc, bcc, subject, messageParts, attachmentParts);
    }
}
