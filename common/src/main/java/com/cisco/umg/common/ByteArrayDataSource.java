/*
 * Exposes an in-memory byte array as a javax.activation DataSource, handing out a fresh
 * ByteArrayInputStream on each read and no output stream.
 */
package com.cisco.umg.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource {
   private String id;
   private byte[] data;
   private String type = "text/plain; charset=us-ascii";

   public ByteArrayDataSource(String id, byte[] data) {
      this.id = id;
      this.data = data;
   }

   /**
    * A null type is ignored, so the plain-text us-ascii default survives.
    */
   public void setContentType(String type) {
      if (type != null)
         this.type = type;
   }

   public String getContentType() {
      return type;
   }

   /**
    * Each call starts again at offset zero; null data yields null.
    */
   public InputStream getInputStream() {
      if (data != null)
         return new ByteArrayInputStream(data);
      return null;
   }

   public String getName() {
      return id;
   }

   public OutputStream getOutputStream() {
      return null;
   }
}
