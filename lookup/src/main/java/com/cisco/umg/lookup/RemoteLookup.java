/*
 * Queries a gateway's /lookup HTTP endpoint for users and locations. remoteLookupbyGET sends a
 * query string and remoteLookupbyPOST sends an XML body built by formLookupXML; the convenience
 * getters only build that query or id list. Both paths go through handleLookupResp, which requires
 * status 200, parses the body with LookupReplyParser and stores the users, the locations and the
 * more flag on the instance before returning them as one list. The stored fields reflect the last
 * successful parse, so getLocations, getUsers and hasMore must be read after a lookup call.
 */
package com.cisco.umg.lookup;

import com.cisco.aesop.entity.location.AesopRemoteLocation;
import com.cisco.aesop.entity.user.RemoteUser;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.HttpResponse;
import com.cisco.umg.common.Utils;

import java.io.IOException;
import java.util.LinkedList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * RemoteLookup sends HTTP GET or POST to lookup address
 */
public class RemoteLookup {

    protected String ip = null;
    /**
     * The constructor always overwrites this default.
     */
    protected int    port = Constants.defaultHttpPort;
    private   String regId = null;
    private   String regPwd = null;
    
    private LinkedList locations;
    private LinkedList users;  
    private boolean    hasMore = false;
    /**
     * Zero means no maxcount parameter is sent.
     */
    private int maxCount = 0;
    
    /** Lookup by GET method
     *  it returns a linkedlist of either location or user objects, or null if the reply cannot be parsed
     **/    
    public  LinkedList remoteLookupbyGET(String str) 
    throws IOException 
    {
        // Checked before any request, so a missing address surfaces as the same IOException that
        // LookupProvider treats as a gateway failure.
        if (ip == null || ip.length() == 0) {
               throw new IOException("gateway ip not configured");
        }
        
        String httpRequest = "http://" + ip +":"+port + "/lookup?" + str;
        if (maxCount != 0) {
        	httpRequest = httpRequest + "&maxcount=" + maxCount;
        }
        
        Debug.log(this, 3, "Lookup request: " + httpRequest);
        HttpResponse resp = Utils.sendHttpGet(httpRequest, regId, regPwd);        
        
        //Now process the response
        Debug.log(this, 3, "HttpResponse code: " + resp.responseCode);
        Debug.log(this, 3, "HttpResponse message: " + resp.responseMessage);

        
        return handleLookupResp(resp);
    }
    /** Lookup by POST method
     **/  
    public LinkedList remoteLookupbyPOST(String str) 
    throws IOException    
    {
        if (ip == null || ip.length() == 0) {
            throw new IOException("gateway ip not configured");
        }        
        // The POST has no query string, so maxCount is not applied on this path.
        String httpRequest = "http://" + ip +":"+port + "/lookup" ;        

        HttpResponse resp = Utils.sendHttpPost(
                httpRequest, 
                str,
                regId,
                regPwd);          
        return handleLookupResp(resp);           
    }
    
    public LinkedList getUserbyName(String name, boolean reverseFormat) 
    throws IOException 
    {
        // reverseFormat true sends format=fl and false sends format=lf, e.g. getUserbyName("abc",
        // false) queries name=abc&format=lf.
        return remoteLookupbyGET("name="+name+"&format="+ (reverseFormat?"fl":"lf"));
    }
    
    public LinkedList getUserbyDPName(String dpName, boolean reverseFormat) 
    throws IOException 
    {
        return remoteLookupbyGET("name_dp="+dpName+"&format="+ (reverseFormat?"fl":"lf"));
    }
    
    public LinkedList getUserbyNumber(String num) 
    throws IOException 
    {
        return remoteLookupbyGET("number="+num);
    }
    
    public LinkedList getLocationbyID(String id)
    throws IOException 
    {
        return remoteLookupbyGET("location="+id);
    }
    
    /**
     * Sends all ids in one POST instead of one GET per id.
     */
    public LinkedList getLocationbyID(String[] arg)
    throws IOException 
    {                
        return remoteLookupbyPOST(this.formLookupXML(arg));
        
    }
    
    private LinkedList handleLookupResp(HttpResponse resp) 
    throws IOException 
    {
        // Any status other than 200 is thrown as an IOException carrying the response message,
        // before the body is read.
        if( resp.responseCode != 200 ) {
            Debug.reportErr(this, "lookup", Debug.LEVEL_2_WARN, "Lookup failed (" + 
                    resp.responseCode + " : " + resp.responseMessage + ")");
            throw new IOException(resp.responseMessage);
        }
        
        LookupReplyParser parser = new LookupReplyParser();
        try {
        	parser.parse(new InputSource(resp.replyStream));           
        	// These fields are assigned only after a successful parse; on a SAXException they keep
        	// the values of any earlier lookup.
        	this.users     = parser.getUsers();
        	this.locations = parser.getLocations();
        	this.hasMore   = parser.hasMore();
        	
        } catch (SAXException e) { 
            
            Debug.reportErr(this, "lookup", Debug.LEVEL_2_WARN, "Failed to Parse lookup response");
            Debug.log(this, 2, resp.toString());
            
            // A malformed reply yields null instead of an exception, so callers must check for
            // null as well as for an empty list.
            return null;
        }
        // Locations come first in the merged list, then users; if the reply had neither section
        // the result is null.
        if (locations == null) {
        	return users;
        }
        
        if (users != null) {
        	locations.addAll(users);
        }
        return locations;
    }
    
    /**
     * builds a lookup request xml
     *  
     *  <?xml version="1.0" encoding = "UTF-8" ?>
     *  <lookup>
     *   <locations>
     *		<location id = "altn"/>
     *   </locations>
     *  </lookup>	
     */
    private String formLookupXML(String[] locIDs)
    {
        //prepare the XML document body
        StringBuffer subsXML = new StringBuffer(1024);
        int i;
        
        subsXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        subsXML.append("<lookup><locations>\n");
        for(i=0; i<locIDs.length; i++){
            // Each id is escaped into its own self-closing element, e.g. ids a and b give a tab
            // and <location id="a"/> followed by a tab and <location id="b"/>, with no newline
            // between them.
            subsXML.append("\t<location id=\""+escapeXml(locIDs[i])+"\"/>");
        }
        subsXML.append("</locations></lookup>");
        return subsXML.toString();
    }

    /**
     * escapes characters that would break an XML attribute value
     */
    private static String escapeXml(String value)
    {
        if (value == null) {
            // A null id returns null, which the string concatenation in formLookupXML writes as
            // the text null.
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; for example a"b becomes a&quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    public RemoteLookup(String ip, int port, String regId, String regPwd) {
        this.ip     = ip;
        this.port   = port;
        this.regId  = regId;
        this.regPwd = regPwd;
    }
	public LinkedList getLocations() {
		return locations;
	}
	public LinkedList getUsers() {
		return users;
	}
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	public boolean hasMore() {
		return hasMore;
	}
	public static void main(String[] args){
		// Host and port come from the system properties umg.lookup.ip and umg.lookup.port,
		// defaulting to the local host and port 80.
		RemoteLookup rl = new RemoteLookup(System.getProperty("umg.lookup.ip", "127.0.0.1"), Integer.getInteger("umg.lookup.port", 80).intValue(), null, null);
		
		try {
			rl.setMaxCount(4);
			LinkedList users = rl.getUserbyNumber("1234");
			// The null check is needed because a reply that fails to parse returns null.
			while(users != null && !users.isEmpty()) {
			      Object obj = users.removeFirst();
	                 if(obj instanceof RemoteUser) {
	                	 System.out.println(obj.toString());
	                 }
			    else if (obj instanceof AesopRemoteLocation) {
				     System.out.println(obj.toString());
			    }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
