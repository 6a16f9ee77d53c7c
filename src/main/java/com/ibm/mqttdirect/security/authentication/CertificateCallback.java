package com.ibm.mqttdirect.security.authentication;

import java.security.cert.Certificate;

import javax.security.auth.callback.Callback;

/**
 * Implementation of a callback mechanism to handle a callback requesting
 * a certificate.
 *<p>
 *
 * @see javax.security.auth.callback.CallbackHandler
 */
public class CertificateCallback implements Callback {
   /* The peer certificate chain */
   private Certificate[] certificate = null;
   
   /* Used by CallbackHandler to fill a certificate callback as requested from a Login Module */
   public void setCertificateChain(Certificate[] certificate) {
   	 this.certificate = certificate;
   }

   /* Used by Login Module to retrieve the certificate chain */
   public Certificate[] getCertificateChain() {
   	 return certificate;
   }
}
