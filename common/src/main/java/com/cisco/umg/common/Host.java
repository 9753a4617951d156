/*
 * Holds one host as a name or an IPv4 address, with Utils.isIPv4 choosing the field; readers
 * prefer the name and fall back to the address.
 */
package com.cisco.umg.common;

public class Host {

   private String name = null;
   private String ipv4 = null;

   /**
    * Constructor
    */
   public Host() {
   }

   /**
    * A rejected value clears any earlier address and returns false.
    */
   public boolean setIP(String ipv4) {   
      if (Utils.isIPv4(ipv4)) {
         this.ipv4 = ipv4;
         return true;
      }
      else {
         this.ipv4 = null;
         System.out.println(ipv4 + " is not a valid IP");
         return false;
      }
   }

   /**
    * Always returns true: an IPv4 literal becomes the address and clears the name, and anything
    * else becomes the name and keeps the address.
    */
   public boolean setHostname(String hostname) {
      if (Utils.isIPv4(hostname)) {
         this.ipv4 = hostname;
         this.name = null;
         System.out.println("Hostname " + hostname + " is assigned to IP instead");
      }
      else {
         this.name = hostname;
      }
      return true;
   }

   public String getIP() {
      return ipv4;
   }

   public String getHostname() {
      return name;
   }

   public String getHostnameOrIP() {
      if (name != null)
         return name;
      else
         return ipv4;
   }

   @Override
   public String toString() {
      if (name != null)
         return name;
      else if (ipv4 != null)
         return ipv4;
      else
         return Constants.unknownStr;
   }
  
}
