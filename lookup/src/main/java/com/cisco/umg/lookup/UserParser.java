/*
 * Builds user entities from the user entries of a lookup reply, receiving the SAX callbacks that
 * LookupReplyParser forwards while it is inside a users section. A user start tag must carry
 * location-id and extension, and these together with the name attributes go into a per-user map.
 * Spoken-name text is collected across characters calls and Base64-decoded into the map when
 * spoken-name closes. The user end tag passes the map to UserHelper.create and appends the entity
 * to the list returned by getUsers.
 */
package com.cisco.umg.lookup;

import com.cisco.aesop.entity.AesopEntity;
import com.cisco.aesop.entity.AesopEntityException;
import com.cisco.aesop.entity.user.UserHelper;
import com.cisco.umg.common.Debug;

import java.util.HashMap;
import java.util.LinkedList;

import org.bouncycastle.util.encoders.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * parses user element in lookup response
 */

public class UserParser
extends DefaultHandler {
        
        /**
         * While set, any start tag except spoken-name is ignored, including a nested user.
         */
        private boolean inUser = false;
        private boolean inSpokenName = false;
        
        /**
         * Created in the constructor and never replaced, so getUsers returns an empty list rather
         * than null when no user was built.
         */
        private LinkedList userList = null;//collection of parsed users
        private HashMap hmap = null;       //hashmap for a single user
        private String ext;              //default extention of a single user
        private String locationId;         //location id of a single users
        private StringBuffer spokenName = null; //spoken-name of a singer user
        
        UserParser(){
            //reset initial values
            userList = new LinkedList();              
        }
        
        
        public LinkedList getUsers(){
            return userList;
        }
        
        /**
         * reads characters between elements
         */
        public void characters(char ch[], int start, int length) {           
            
            if (inUser && inSpokenName) {
                if (spokenName == null)
                    spokenName = new StringBuffer();
                // A parser may split one text run into several calls; appending keeps the chunks
                // together until spoken-name closes.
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
            
            if (inUser) {
                if (localName.compareToIgnoreCase("spoken-name") == 0) {            
                    inSpokenName = true;
                } 
                return;
            }
            else        if (localName.equalsIgnoreCase("user")) {   
                inUser = true;
                locationId = attrs.getValue("location-id");
                ext = attrs.getValue("extension");
                // A user missing either attribute aborts the parse of the whole reply, not only
                // this user.
                if( locationId == null || ext == null) 
                    throw new SAXException("location or extension missing");
                
                hmap = new HashMap();
                hmap.put("locationId",locationId);    
                hmap.put("primaryExtension",ext);
                
                // A missing lastname or firstname is stored as a null value under surName or
                // givenName instead of being left out.
                hmap.put("surName",attrs.getValue("lastname"));    
                hmap.put("givenName",attrs.getValue("firstname"));    
                
            }
            else {
                //skip to the next element
            }
            
        }
        
        /**
         * handles end element
         */
        public void endElement(String uri, String localName, String qName) {
            if (inUser) {            
                if (localName.equalsIgnoreCase("user")) {
                    if(locationId!=null && ext!= null){
                        try {
                        	Debug.log(this, 3, "Lookup: " + hmap.toString());
                            // The entity key joins location id and extension with no separator,
                            // e.g. location altn and extension 100 give altn100.
                            AesopEntity u = UserHelper.create(locationId+ext, 2048, hmap);
                            
                            // add to cache list
                            userList.add(u);
                        }catch (AesopEntityException e) {                    
                            // A failed create is printed and skipped, and the remaining users
                            // still parse.
                            e.printStackTrace();
                        }
                    }
                    inUser = false;
                }
                else if (localName.equalsIgnoreCase("spoken-name")) {
                    if( spokenName != null && 0 != spokenName.length()) {
                        // set spokenName name attribute                	
                    	hmap.put("spokenName", Base64.decode(spokenName.toString().getBytes()));
                    }
                    // Resetting the buffer keeps one user's spoken name from leaking into the next
                    // user.
                    spokenName = null;
                    inSpokenName = false;
                }
            }            
        }
        
}
