package com.talrivo.talrivo.talrivo;

public class GMailSender {
    public GMailSender(String user, String password) {
    }

    public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
    }
}
