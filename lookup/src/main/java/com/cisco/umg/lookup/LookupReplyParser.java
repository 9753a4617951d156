package com.cisco.umg.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * LookupReplyParser handles the lookup reply from the UMG,
 * and delegates the location and user download to corresponding parser
 */

public class LookupReplyParser
extends DefaultHandler 
{
            

    /**
     * Each instance holds per-parse state and nothing here is synchronized, so one instance serves
     * one parse at a time. Instances are not shared between concurrent parses.
     */
    private SAXParser saxParser;
    /**
     * At most one of inUsers and inLocations is true. While one is set, every element and all text
     * go to that section's parser, so a users element inside locations is passed to the
     * LocationParser.
     */
    private boolean inUsers;
    private boolean inLocations;
    
    private     LocationParser lp;
    private     UserParser up;      //user parser
    
    private     LinkedList locations = null; //collection of parsed locations; or null if no locations found in
    // this parsing session
    private     LinkedList users = null;    

    /**
     * True only when a top-level directory element carries more="true" in any case. Any other
     * value gives false.
     */
    private         boolean hasMore;
    
    public LookupReplyParser()
    {
        // create XML parser
        saxParser = new SAXParser();

        // external entities are not resolved in lookup replies
        try {
            // If the parser rejects one of these features, the ones after it in this block are not
            // set and the parser keeps its defaults for them.
            saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // parser without these features keeps its defaults
        }
        
        // set current object as ContentHandler
        saxParser.setContentHandler(this);
        
    }

    public  void parse(InputSource is )
        throws SAXException, IOException    
    {
        // reset() before each parse lets one instance parse several replies in turn.
        saxParser.reset();

        // parse
        saxParser.parse( is );        
    }
    
    
    /**
     * preparing for receiving lookup response
     */
    public void startDocument() {

        // reset initial values
        inLocations = false;
        inUsers     = false;
    }
    
    /**
     * will be called when document is finished
     */
    public void endDocument() {

        
    }
    
    /**
     * XML parser will call this method for every single character inside element
     */
    public void characters(char ch[], int start, int length) {
        // Text outside both sections is dropped.
        if(inLocations)
            lp.characters(ch, start, length);
        else if(inUsers)
            up.characters(ch, start, length);
    }
    
    /**
     * will be called after found opening tag
     */
    
    public void startElement( String namespaceURI,
                              String localName,
                              String qName, 
                              Attributes atts ) 
        throws SAXException 
    { 

        // Only the trimmed local name is matched. An element whose local name is blank is skipped,
        // and it is not delegated either.
        String name = localName2Tag(localName);
        
        if( null == name ) // blank names are silently ignored
            return;      

        if(inLocations){
            //delegate the call to LocationParser
            lp.startElement(namespaceURI, name, qName, atts);
        }
        else if(inUsers){
            //delegate the call to UserParser
            up.startElement(namespaceURI, name, qName, atts);
        }
        else {
            // Section names match case-insensitively. A new sub-parser per section means a second
            // locations section replaces the earlier result instead of adding to it.
            if (name.equalsIgnoreCase("locations")) {   
                //create a new LocationParser for later use
                lp = new LocationParser();
                inLocations = true;
            }
            else if (name.equalsIgnoreCase("users")) {   
                //create new UserParser for later use
                up = new UserParser();
                inUsers = true;
            }
            else if ("directory".equalsIgnoreCase(name)) {   
                // A missing more attribute gives null, which counts as false.
                hasMore = "true".equalsIgnoreCase(atts.getValue("more"));
            } else {
            	// we ignore unsupported sections
            }
        }
    }

    /**
     * will be called after found closing tag
     */
    public void endElement(String namespaceURI, String localName, String qName) {
        
        String name = localName2Tag(localName);
        
        if( name == null ) // blank names are silently ignored
            return;      

        // The section's own closing tag is not forwarded. Its list is taken and the sub-parser is
        // dropped.
        if (inLocations) {
            //delegate the call to appropriate parser
            if (name.equalsIgnoreCase("locations")) {
                inLocations = false;
                
                // Stays null when no locations section appeared. An empty section gives an empty
                // list.
                locations = lp.getLocations();
                lp = null;
            }
            else
                lp.endElement(namespaceURI, name, qName);
        }
        else if (inUsers) {
            //delegate the call to appropriate parser
            if (name.equalsIgnoreCase("users")) {
                inUsers = false;

                users = up.getUsers();
                up = null;
            }
            else
                up.endElement(namespaceURI, name, qName);
        }
    }
    
    /**
     * Trims surrounding whitespace and returns null for an empty or all-blank name. name must not
     * be null.
     */
    public String localName2Tag( String name )
    {
        String tag = name.trim();

        if( tag.length() > 0 )
            return(tag);

        return( null );
    }

    
    public LinkedList getLocations()
    {
        return locations;
    }
    
    public LinkedList getUsers()
    {
        return users;
    }
    
    
    /**
     * used for testing
     */
    public static void main(String[] args) { 

        // Exits with -1 when no file is given or it cannot be opened. Parse errors are printed and
        // still exit 0.
        if( 0 == args.length ) 
        {
            System.out.println("One registration XML file is required");  
            System.exit(-1);
        }	  

        File file = new File(args[0]);  

        FileInputStream fis =  null;

        try {
            fis =  new FileInputStream(file);
        } catch (Exception e) {
            System.out.println("Error opening file "+ args[0]);
            System.exit(-1);
        }
        LookupReplyParser rp = new LookupReplyParser();    	

        InputSource is = new InputSource(fis); 

        try {
            rp.parse(is);  
        } catch (SAXException e) {
            System.out.println("Errors during XML parsing");  
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.exit(0);
    }
    
    public boolean hasMore() {
    	return hasMore;
    }    
}
