/*
 * Wraps the MongoDB-backed storage web service in the launcher framework. startRunner builds a new
 * StorageWebService and starts it with a map holding "serviceName" plus the configuration
 * properties, and stopRunner stops it. getInfo reports the service's exposed addresses and that
 * same map. getInfo and stopRunner dereference the storage field, so startRunner must run before
 * them. main takes its launch argument from args[0].
 */
package fr.belmerix.gind.storage.launcher;

import fr.belmerix.gind.launcher.AbstractLauncher;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.storage.mongodb.StorageWebService;

import java.util.HashMap;
import java.util.Map;

public class StorageLauncher extends AbstractLauncher  {

  private StorageWebService storage = null;
  /**
   * Settings last passed to the service, printed by getInfo under "Configuration".
   */
  private Map<String, Object> map = new HashMap<>();

  public static void main(String[] args) throws Exception {
    new StorageLauncher().launch(args[0]);
  }

  @Override  
  public String getInfo(){

    StringBuffer res = new StringBuffer();

    res.append("Storage Service based on MongoDB.\n");
    res.append("Number of services exposed: " + storage.getAllAddresses().size() + "\n");
    res.append("\nList of services:\n");
    for(String address : storage.getAllAddresses()){
      res.append("\t- "+address+"\n");
    }
    

    if(!map.isEmpty()){
      res.append("\nConfiguration:\n");
      for(Map.Entry<String, Object> entry : map.entrySet()){
        res.append("\t"+entry.getKey()+" = "+entry.getValue()+"\n");
      }
    }
    

    return res.toString();
  }
  
  
  @Override  
  public String getName(){
    return "Storage Service based on MongoDB";
  }
  
    
  @Override  
  public String getPromptName(){
    return "store";
  }



  @Override  
  public void startRunner(Configuration conf) throws Exception {
    storage = new StorageWebService();
    

    // Cleared so a restart does not keep keys from an earlier configuration; properties added
    // after "serviceName" replace it if the configuration supplies that key.
    map.clear();
    map.put("serviceName", "StorageService");

    map.putAll(conf.getProperties());       
    storage.start(map);
  }   
  
  
  @Override
  public void stopRunner() throws Exception {
    storage.stop();
  }
  
  
}
