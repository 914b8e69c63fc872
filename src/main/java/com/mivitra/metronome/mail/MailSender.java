/*
 * Builds a JavaMail session from MailInfo's properties, adding an authenticator only when MailInfo
 * asks for validation. It then composes a single-recipient text message stamped with the current
 * time and hands it to Transport.send, which opens and closes its own connection. Any
 * MessagingException is printed and reported as false.
 */
package com.mivitra.metronome.mail;

import java.util.Date;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a MailInfo as a plain-text mail over SMTP.
 */
public class MailSender {
    /**
     * Returns whether the server took the mail.
     */
    public boolean sendTextMail(final MailInfo mailInfo) {
        Authenticator authenticator = null;
        if (mailInfo.isValidate()) {
            // The credentials are read from mailInfo when the session asks for them, not when the
            // authenticator is built.
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(mailInfo.getUserName(), mailInfo.getPassword());
                }
            };
        }
        Session session = Session.getInstance(mailInfo.getProperties(), authenticator);
        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(mailInfo.getFromAddress()));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(mailInfo.getToAddress()));
            message.setSubject(mailInfo.getSubject());
            message.setSentDate(new Date());
            message.setText(mailInfo.getContent());
            Transport.send(message);
            return true;
        } catch (MessagingException e) {
            e.printStackTrace();
            // An unparsable address throws AddressException, which is a MessagingException, so it
            // also ends here with false.
            return false;
        }
    }
}
