package com.cisco.umg.common;

import com.cisco.aesop.sysdb.Iterator;
import com.cisco.aesop.sysdb.attrType;
import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.sysdbAttr;
import com.cisco.aesop.sysdb.sysdbDir;
import com.cisco.aesop.sysdb.sysdbException;
import com.cisco.aesop.sysdb.sysdbNode;
import com.cisco.aesop.sysdb.sysdbProducer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * The intent of this class if to simply the client access of the SysDb attributes.
 */
public class ClientSysdbAccess {

   /**
    * Shared handles for the whole process. The static block connects when the class loads, and any
    * of them may be null after release() or a failed reset().
    */
   private static ClassLoader classLoader = null;
   private static sysdbDir umgDir = null;
   private static sysdbDir monitorDir = null;
   private static sysdbDir mbxSubsDir = null;
   private static sysdbProducer umgProducer = null;
   
   static {
      // Failures are only logged, so the fields can stay null. getUmg, defUmg, setUmg and
      // searchUmg then throw.
      reset();
   }
   
   /**
    * @return Generic sysdbProducer of Umg
    */   
   public static sysdbProducer getUmgProducer(){
      return umgProducer;
   }
   
   /**
    * @param name       Node's name to be attached to 
    * @param schemaPath Path of schema of the node.
    * @return   SysdbProducer attaching the schema
    * @throws Throwable 
    */
   public static sysdbProducer getProducer(String name, String schemaPath) throws Throwable{
      sysdbProducer producer = new sysdbProducer(name);
      if (schemaPath != null){
         producer.node_attach(ClientSysdbAccess.getSchema(schemaPath));
      }
      return producer;
   }
   
   
   /**
    * @param name
    * @return   SysdbProducer with no schema
    * @throws Throwable 
    */
   public static sysdbProducer getProducer(String name) throws Throwable{      
      return ClientSysdbAccess._getProducer(name, null);
      
   }

   /**
    * @param name       Node's name to be attached to 
    * @param schemaPath Path of schema of the node.
    * @return   SysdbProducer attaching the schema
    * @throws Throwable 
    */
   private static sysdbProducer _getProducer(String name, String schemaPath) throws Throwable{
      sysdbProducer producer = new sysdbProducer(name);
      if (schemaPath != null){
         producer.node_attach(ClientSysdbAccess.getSchemaFromDisk(schemaPath));
      }
      return producer;
   }

   /**
    * Release generic producer
    * @throws Throwable 
    */
   public static void releaseProducer(sysdbProducer prod) throws Throwable{
      if (prod != umgProducer){
         ClientSysdbAccess._releaseProducer(prod);
      }
   }
   
   /**
    * Release generic producer
    * @throws Throwable 
    */
   private static void _releaseProducer(sysdbProducer prod) throws Throwable{
         prod.node_detach();
         prod.relse();
   }
   
   /**
    * Frees all sysdb handles and objects. Does not reconnect.
    */
   public static synchronized void release() {
      if (umgProducer != null) {
         try {
            ClientSysdbAccess._releaseProducer(umgProducer);
         }
         catch (Throwable t) {
            Debug.reportError(
                  Thread.currentThread(), 
                  "ClientSysdbAccess.release()", 
                  t);
         }
         umgProducer = null;
      }
      
      if (umgDir != null) {
         try {
            umgDir.relse();
         }
         catch (Throwable t) {
            Debug.reportError(
                  Thread.currentThread(), 
                  "ClientSysdbAccess.release()", 
                  t);
         }
         umgDir = null;
      }

      if (monitorDir != null) {
         try {
            monitorDir.relse();
         }
         catch (Throwable t) {
            Debug.reportError(
                  Thread.currentThread(), 
                  "ClientSysdbAccess.release()", 
                  t);
         }
         monitorDir = null;
      }
      
      if (mbxSubsDir != null) {
         try {
            mbxSubsDir.relse();
         }
         catch (Throwable t) {
            Debug.reportError(
                  Thread.currentThread(),
                  "ClientSysdbAccess.release()",
                  t);
         }
         mbxSubsDir = null;
      }      
   }
   
   /**
    * Frees all sysdb handles and objects and reconnects to sysdb.
    */
   public static synchronized void reset() {
      // Old handles are freed first. If a constructor throws, the fields after it stay null, for
      // example a producer with no directories.
      ClientSysdbAccess.release();
      
      try{
         umgProducer = ClientSysdbAccess._getProducer(Constants.sysdbUmgPath, Constants.sysdbUmgInfoConfigFile);       
         umgDir = new sysdbDir(Constants.sysdbUmgPath);
         monitorDir = new sysdbDir(Constants.sysdbMonitorPath);
         mbxSubsDir = new sysdbDir(Constants.sysdbSubscribersPath);
      }catch (Throwable t){
         Debug.reportError(Thread.currentThread(), 
               "ClientSysdbAccess.reset()", t);
      }//try
   }
   


   /**
    * Returns the value of the attribute 'attrName' of the node 'node' of the directory 'dir' as type 'attrType'.
    * 
    * 
    * @param dir       sysdbDir of path 
    * @param node      Name of the node with attribute 
    * @param attrName  Name of attribute of node 
    * @param type      Type of attribute of node              
    * @return  Value of attribute     
    */
   public static attrValue get(
         sysdbDir dir, String node, String attrName, attrType type) throws sysdbException{

      attrValue av = null;
      // The attribute is released even when get throws, and the exception still reaches the
      // caller.
      sysdbAttr attr = new sysdbAttr(dir, node, attrName);
      try {
         av = attr.get(type);
      } finally {
         attr.relse();
      }
      return av;
   }
   
   /**
    * Returns the value of the attribute 'attrName' of the node 'node' of the directory 'dir' as type 'attrType'.
    * 
    * 
    * @param dir       sysdbDir of path 
    * @param node      Name of the node with attribute 
    * @param attrName  Name of attribute of node 
    * @param type      Type of attribute of node              
    * @return  Value of attribute     
    * @throws   sysdbException  
    */
   public static attrValue def(
         sysdbDir dir, String node, String attrName, attrType type) throws sysdbException{

      attrValue av = null;
      sysdbAttr attr = new sysdbAttr(dir, node, attrName);
      try {
         av = attr.def(type);
      } finally {
         attr.relse();
      }
      return av;
   }   
      
   /**
    * Sets the value of the attribute of type sysdbAttr node->attr_set().
    * 
    * @param dir       sysdbDir of path
    * @param node      Name of the node with the attribute 
    * @param attrName  Name of attribute of node to be set
    * @param attrVal   Value of attribute of node to be set              
    * @throws   sysdbException
    */
   public static void set(sysdbDir dir, String node, String attrName, 
         attrValue attrVal) throws sysdbException{
      sysdbAttr attr = new sysdbAttr(dir, node, attrName);
      try {
         attr.set(attrVal);
      } finally {
         attr.relse();
      }
      return;
   }
   
   /**
    * Searches a sysdbDir for a supplied attribute value 
    * Returns the name of the first node in the directory 
    * whose value for the supplied attribute attr matches 
    * the supplied value val. 
    * 
    * If no node is found with the given value for the given 
    * attr, NULL is returned
    *   
    * @param dir       sysdbDir to search
    * @param attr      Key for the search    
    * @param type      Type of attr
    * @param val       Value to be searched for
    * @throws   sysdbException
    * @return Name of node 
    */
   public static String search(sysdbDir dir, String attr, attrType type, 
         attrValue val) throws sysdbException{
      
      attrValue av;
      sysdbNode node;
      String found = null;
      // The first matching node wins. A node whose attribute cannot be read is logged and skipped,
      // and every node is released on both paths.
      Iterator iter = dir.node_iterator();
      
      while (iter.hasNext()){
         node = (sysdbNode)iter.next();
         av = null;
         sysdbAttr a = null;
         
         try{
            a = new sysdbAttr(dir, node.name(), attr);
            av = a.get(type);
         }catch (Throwable t){
            Debug.reportError(Thread.currentThread(), 
                  "ClientSysdbAccess.search()", t);
         }
         
         if (a != null){
            a.relse();
         }
         
         if (av != null && av.equals(val)){
            found = node.name();
            node.relse();
            break;
         }
         
         node.relse();
      }//while
      
      return found;
   }
   
   /**
    * Returns the value of the attribute 'attrName' of the node 'node' of the directory dir 
    * as type 'attrType'. 
    * 
    * @param node      Name of the node with attribute 
    * @param attrName  Name of attribute of node 
    * @param type      Type of attribute of node              
    * @return  Value of attribute     
    * @throws   sysdbException  
    */
   public static synchronized attrValue getUmg(
         String node, String attrName, attrType type) throws sysdbException{
               
      // Synchronized with release() and reset(), so umgDir cannot be freed during the read.
      if (umgDir == null){
         throw new sysdbException("Umg directory is not available.");
      }
      return get(umgDir, node, attrName, type);
   }   

   /**
    * Returns the value of the attribute 'attrName' of the node 'node' of the directory dir  
    * as type 'attrType'. 
    *
    * @param node      Name of the node with attribute 
    * @param attrName  Name of attribute of node 
    * @param type      Type of attribute of node              
    * @return  Value of attribute     
    * @throws   sysdbException
    */
   public static synchronized attrValue defUmg(
         String node, String attrName, attrType type) throws sysdbException{
      
      if (umgDir == null){
         throw new sysdbException("Umg directory is not available.");
      }      
      return def(umgDir, node, attrName, type);
   }   
      
   /**
    * Sets the value of the attribute of type sysdbAttr node->attr_set().
    * 
    * @param node      Name of the node with the attribute 
    * @param attr      Name of attribute of node to be set
    * @param attrVal   Value of attribute of node to be set              
    * @throws   sysdbException
    */
   public static synchronized void setUmg(String node, 
         String attr, attrValue attrVal) throws sysdbException{
      if (umgDir == null){
         throw new sysdbException("Umg directory is not available.");
      }
      set(umgDir, node, attr, attrVal);
   }
   
   /**
    * Searches a sysdbDir for a supplied attribute value 
    * Returns the name of the first node in the directory 
    * whose value for the supplied attribute attr matches 
    * the supplied value val. 
    * 
    * If no node is found with the given value for the given 
    * attr, NULL is returned
    * 
    * @param attr      Key for the search    
    * @param type      Type of attr
    * @param val       Value to be searched for
    * @throws   sysdbException
    * @return Name of node 
    */
   public static synchronized String searchUmg(String attr, 
         attrType type, attrValue val) throws sysdbException{
      if (umgDir == null){
         throw new sysdbException("Umg directory is not available.");
      }
      return search(umgDir, attr, type, val);      
   }
   
   /**
    * Checks if UMG has been shutdown
    * 
    * @return true if UMG is online, false otherwise
    */
   public static synchronized boolean isSystemOnline() {
      // The system counts as offline if either the shutdown flag or the halt flag is 1. Any
      // failure reading them also counts as offline.
      if (monitorDir == null){
         Debug.reportWarn(
               Thread.currentThread(), 
               "ClientSysdbAccess.isSystemOnline()", 
               "Monitor directory is not available");         
         return false;
      }
      
      try {
         return get(umgDir, Constants.registerStr, Constants.attrShutdown, attrType.INT32).int32() != 1 && 
                get(monitorDir, "ctrl", "halt",attrType.INT32).int32() != 1;
      }
      catch (Throwable t) {
         Debug.reportError(
               Thread.currentThread(), 
               "ClientSysdbAccess.isSystemOnline()", 
               t);
         return false;
      }
   }
   
      
   /**
    * Get all mailbox owners from sysdb
    */
   public static Iterator getMailboxOwners() {      
      // Returns null when the directory is unavailable or iteration fails, so callers must check
      // for null.
      if (mbxSubsDir != null){
         try{
            return mbxSubsDir.node_iterator();   
         }catch (Exception e){
            Debug.reportError(Thread.currentThread(), 
                  "ClientSysdbAccess.getMailboxOwners()", e);
            return null;
         }//try
      }else{
         Debug.reportWarn(Thread.currentThread(),
               "ClientSysdbAccess.getMailboxOwners()", 
               "mbxSubs directory is not available");      
         return null;
      }      
   }
   
   
   /**
    * Check if a given ID belongs to a mailbox owner 
    *  
    * @return true if the ID is a mailbox owner, false otherwise 
    */
   public static boolean isMailboxOwner(String id) {
      // Someone is an owner only if personalMbx can be read as a string. Any failure, including a
      // null directory, gives false.
      sysdbAttr attr = null;
      try {
         attr = new sysdbAttr(mbxSubsDir, id, "personalMbx");
         attr.get(attrType.STR);
         return true;
      }
      catch (Throwable t) {
      }
      finally {
         try {
            if (attr != null) attr.relse();
         } catch (Throwable t) {}
      }
      return false;
   }
   
   /**
    * Get the user extension
    * 
    * @param userName subscriber ID
    * @return String the extension
    */
   public static String getUserExtension(String userName) {
      sysdbDir usersDir = null;
      sysdbAttr attr = null;
      try {
         // The per-user directory is opened on each call and freed in finally. Any failure returns
         // null.
         usersDir = new sysdbDir(Constants.sysdbLocalUsersPath + "/" + userName);
         attr = new sysdbAttr(usersDir, "TelephoneNumbers", "primaryExtension");
         return attr.get(attrType.STR).str();
      }
      catch (Throwable t) {
         Debug.reportError(Thread.currentThread(), 
               "getUserExtension("+userName+")", t);
         return null;
      }      
      finally {
         try {
            if (attr != null) attr.relse();
            if (usersDir != null) usersDir.relse();
         } catch (Throwable t) {}
      }
   }

   /**
    * Reads the schema resource at the given path through the class loader
    * of com.cisco.umg.common.ClientSysdbAccess
    * 
    * @return Schema as a string
    */
      public static String getSchema(String schemaPath) {
      // The loader is looked up once and cached. If it cannot be found, an empty schema is
      // returned.
      if (classLoader == null) {
         try {
            classLoader = ClientSysdbAccess.class.getClassLoader();
            if (classLoader == null) {
               Debug.reportError(
                     Thread.currentThread(), 
                     "ClientSysdbAccess.getSchema()", 
                     "Unable to find ClassLoader");
               return "";
            }
         }
         catch (Exception e) {
            Debug.reportError(
                  Thread.currentThread(),
                  "ClientSysdbAccess.getSchema()", 
                  e);
            return "";
         }
      }

      InputStreamReader isr = null;
      StringBuffer schemaBuffer = new StringBuffer();

      try {
         // getResourceAsStream returns null for a missing resource. The reader then throws
         // NullPointerException, which is caught, so the result is empty.
         isr = new InputStreamReader(
                     classLoader.getResourceAsStream(schemaPath));

         char[] readBuffer = new char[4096];
         int bytesRead;
         while ((bytesRead = isr.read(readBuffer, 0, readBuffer.length)) != -1)
            schemaBuffer.append(readBuffer, 0, bytesRead);         
      }
      catch (Exception e) {
         Debug.reportError(
               Thread.currentThread(),
               "ClientSysdbAccess.getSchema()", 
               e);
      }
      finally {
         if (isr != null) {
            try {
               isr.close();
            } catch (Exception e) {}
         }
      }

      // If a read fails partway through, only the part read so far is returned.
      return schemaBuffer.toString();
   }
   
   
   /**
    * Open the actual file in file system having schema path 
    * (schemaPath might be the actual path to file or some identifier) 
    * to read the schema. Return the schema as a string to the caller 
    * 
    * @return Schema as a string
    */
   public static String getSchemaFromDisk(String schemaPath){

      StringBuffer schema = new StringBuffer("");
      char [] c = new char[1024];
      FileInputStream fis = null;
      InputStreamReader isr = null;
      BufferedReader br = null;
      
      try{
         // Reads with the platform default charset.
         fis = new FileInputStream(schemaPath);
         isr = new InputStreamReader(fis);
         br = new BufferedReader(isr);

         int l = 1;
         while ((l = br.read(c, 0, c.length)) > 0){
            schema.append(c, 0, l);
         }
         
      }catch(Exception e){
         Debug.reportError(Thread.currentThread(), 
               "ClientSysdbAccess.getSchemaFromDisk()", e);
      }finally{
         // Closing br already closes isr and fis. The extra closes do nothing, and each is guarded
         // separately.
         try{
            if (br != null){
               br.close();
            }
            
         }catch (Exception e){}
         
         try{
            if (isr != null){
               isr.close();
            }
            
         }catch (Exception e){}
         
         try{
            if (fis != null){
               fis.close();
            }
            
         }catch (Exception e){}         
      }
      return schema.toString();
   }
   
}
