package com.bridenix.scertificate;

/**
 * What a certificate is made from: the user's names and mail, the PIN that will protect it (null
 * to ask for it), and the serial, licence code and secret of the enrolment.
 */
public class CreateCertificateToken {

    final String firstName;
    final String lastName;
    final String mail;
    final String pin;
    final String serial;
    final String license;
    final String secret;
    final Boolean emailActivation;

    public CreateCertificateToken(String firstName, String lastName, String mail, String pin, String serial, String license, String secret, Boolean emailActivation) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.mail = mail;
        this.pin = pin;
        this.serial = serial;
        this.license = license;
        this.secret = secret;
        this.emailActivation = emailActivation;
    }
}
