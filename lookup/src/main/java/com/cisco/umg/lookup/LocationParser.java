/*
 * Turns the location entries of a lookup reply into remote location objects, receiving the SAX
 * callbacks that LookupReplyParser forwards while it is inside a locations section. A location
 * start tag records its id and copies selected attributes into a per-location map under new keys.
 * Text inside a nested spoken-name element is gathered across characters calls and Base64-decoded
 * into the same map when spoken-name closes. When the location closes, the id and map go to
 * AesopLocationHelper.create and the result is appended to the list read back through
 * getLocations. The two flags and the per-location fields carry state between callbacks, so calls
 * must arrive in document order.
 */
package com.cisco.umg.lookup;

import com.cisco.aesop.entity.location.AesopLocationHelper;
import com.cisco.aesop.entity.location.AesopRemoteLocation;
import com.cisco.umg.common.Debug;

import java.util.HashMap;
import java.util.LinkedList;

import org.bouncycastle.util.encoders.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * LocationParser parses each location element in lookup response
 */

public class LocationParser
extends DefaultHandler 
{
 
    /**
     * Set by a location start tag and cleared by its end tag; while set, start tags other than
     * spoken-name are ignored, including a nested location.
     */
    private boolean inLocation;             //whether we are inside a location element
    private boolean inSpokenName;           //whether we are inside a spoken-name element

    
    /**
     * Created once in the constructor and never replaced, so getLocations returns an empty list,
     * not null, when no location was built.
     */
    private LinkedList locationList = null; //collection of parsed locations
    /**
     * Rebuilt at each location start, so attributes never carry over from one location to the
     * next.
     */
    private HashMap hmap = null;            //hashmap for a single location
    private String id = null;               //id of a single location
    private StringBuffer spokenName = null; //spoken-name of a single location

    
    LocationParser()
    {
        // reset initial values
        locationList = new LinkedList();              
    }
    
    public LinkedList getLocations()
    {
        return locationList;
    }
    
    /**
     * reads characters between elements
     */
    public void characters(char ch[], int start, int length)
    {
        if(inLocation && inSpokenName) {
            // Created lazily because a parser may deliver one text run in several chunks;
            // appending keeps them together until spoken-name closes.
            if(spokenName == null)
               spokenName = new StringBuffer();
            spokenName.append(ch, start, length);
        }
    }
   
    /**
     * handles start element
     */
    public void startElement(
        String uri,
        String localName,
        String qName,
        Attributes attrs)
        throws SAXException {
            
            
        if (inLocation) {
			
        	  if (localName.equalsIgnoreCase("spoken-name")) {   
                 inSpokenName = true;
             }
             return;            
        } else {
        	if (localName.equalsIgnoreCase("location")) {
                  inLocation = true;
                  
                  // get id
                  id = attrs.getValue("id");
                  // A missing id aborts the parse of the whole reply, not just this location.
                  if( id == null ) 
                      throw new SAXException("location id missing");
                  
                  // collect the location attributes
                  hmap = new HashMap();
                  // Attribute names map to different keys: prefix becomes phonePrefix,
                  // broadcast-id becomes vpimBroadcastId and hostname becomes description; an
                  // absent attribute leaves no key at all.
                  hmap.put("locationId",id);    
                  
                  String n = attrs.getValue("domain");
                  if( n != null )
                      hmap.put("domain", n);
                  
                  n = attrs.getValue("prefix");
                  if( n != null )
                      hmap.put("phonePrefix",n);
                  
                  n = attrs.getValue("broadcast-id");
                  if( n != null )
                      hmap.put("vpimBroadcastId",n);
                  
                  n = attrs.getValue("hostname");
                  if( n != null )
                      hmap.put("description",n);    
              }
              else {
                  // stray element we are not interested in
                  return;
              }
        }
    }

    /**
     * handles end element
     */
    public void endElement(String uri, String localName, String qName) {

        if (inLocation) {
           if (localName.equalsIgnoreCase("location")) {
        	 Debug.log(this, 3, "Lookup: " + hmap.toString());
               // A creation failure is only logged, so that location is dropped while the rest of
               // the reply still parses.
               try {
            	   AesopRemoteLocation location = AesopLocationHelper.create(id, 16384, hmap);

                    locationList.add(location);                    
               }catch (Exception e) {
                   Debug.reportErr(this, "location create failed: ", Debug.LEVEL_3_DEBUG, e);
               }
               
               // Clearing both flags lets the next location start tag be recognised again.
               inSpokenName = false;
               inLocation = false;
           } 
            else if (localName.equalsIgnoreCase("spoken-name")) {
               // An empty spoken-name adds no key; the decoded bytes, not a string, are stored in
               // the map.
               if( spokenName != null && 0 != spokenName.length()) {
                   // set spokenName name attribute 
                   hmap.put("spokenName", Base64.decode(spokenName.toString().getBytes()));
               }
               // Resetting the buffer keeps one location's spoken name from being appended to the
               // next one's.
               spokenName = null;
               inSpokenName = false;               
           }
       }
    }

}
