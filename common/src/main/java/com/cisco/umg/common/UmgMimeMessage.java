package com.cisco.umg.common;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * UmgMimeMessage is same as MimeMessage in javax.mail.internet
 * except "parse" is a public method.
 */
public class UmgMimeMessage extends MimeMessage {
  public UmgMimeMessage(Session session) {
    super(session);
  }

  /**
   * Java permits widening protected to public, so outside callers can fill this message from a
   * stream.
   */
  @Override
  public void parse(InputStream is) throws MessagingException {
    super.parse(is);
  }
}
