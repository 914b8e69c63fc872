/*
 * Builds a MailInfo from fixed server settings, login and addresses plus the caller's title and
 * content. It then hands that MailInfo to MailSender.sendTextMail on a newly started thread, so
 * the caller returns without waiting.
 */
package com.mivitra.metronome.mail;

public class SendMailUtil {
    public static void send(String title, String content) {

        final MailInfo mailInfo = createMail(title, content);
        final MailSender sender = new MailSender();
        // Each call starts its own thread and returns at once, so nothing thrown inside
        // sendTextMail reaches the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sender.sendTextMail(mailInfo);

            }
        }).start();


    }

    private static MailInfo createMail(String title, String content) {
        MailInfo mailInfo = new MailInfo();
        mailInfo.setMailServerHost("applesmtp.163.com");
        mailInfo.setMailServerPort("465");
        mailInfo.setValidate(true);
        mailInfo.setUserName("sender@mail.example");
        mailInfo.setPassword("YOUR_MAIL_PASSWORD");
        mailInfo.setFromAddress("sender@mail.example");
        mailInfo.setToAddress("receiver@mail.example");
        mailInfo.setSubject(title);
        mailInfo.setContent(content);

        return mailInfo;
    }

}
