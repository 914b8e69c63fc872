/*
 * Holds the settings for sending one mail and turns the server part into the Properties that
 * MailSender passes to Session.getInstance. Every value arrives through a setter. The host and
 * port have no getters, so they reach the send only through getProperties. The validate flag, user
 * name and password also decide whether MailSender attaches an authenticator.
 */
package com.mivitra.metronome.mail;

import java.util.Properties;

/**
 * One plain-text mail and the SMTP server that sends it.
 */
public class MailInfo {
    private String mailServerHost;
    /**
     * Stays at the plain SMTP port unless changed; only the exact string "465" turns SSL on in
     * getProperties, so any other port sends without SSL.
     */
    private String mailServerPort = "25";
    private String fromAddress;
    private String toAddress;
    private String userName;
    private String password;
    private boolean validate = false;
    private String subject;
    private String content;

    /**
     * The session's properties: host, port, auth when validate is set, and SSL on port 465.
     */
    public Properties getProperties() {
        Properties p = new Properties();
        // Properties is a Hashtable, which rejects null values, so the host and port must both be
        // set before this is called or put throws NullPointerException.
        p.put("mail.smtp.host", mailServerHost);
        p.put("mail.smtp.port", mailServerPort);
        p.put("mail.smtp.auth", validate ? "true" : "false");
        if ("465".equals(mailServerPort)) {
            p.put("mail.smtp.ssl.enable", "true");
        }
        return p;
    }

    public void setMailServerHost(String mailServerHost) {
        this.mailServerHost = mailServerHost;
    }

    public void setMailServerPort(String mailServerPort) {
        this.mailServerPort = mailServerPort;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
