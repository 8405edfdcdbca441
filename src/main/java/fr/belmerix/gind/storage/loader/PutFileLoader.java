/*
 * Turns XML files dropped into ./target/listener into put requests on the storage service.
 * setConfiguration reads the "storage" property as the service address and builds a StorageClient
 * from it. Each load then parses one file, unmarshals it into a GJaxbPut and sends it through that
 * client. setConfiguration must run before load, since load uses the client it creates.
 */
package fr.belmerix.gind.storage.loader;

import fr.belmerix.gind.commons.utils.io.AbstractFileLoader;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.client.StorageClient;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class PutFileLoader extends AbstractFileLoader {

  private Configuration conf = null;
  private String storageAddress = null;
  private StorageClient client = null;
  /**
   * Qualified name returned by getQName: the storage namespace with local part "put".
   */
  public static QName NAME = new QName("http://www.emac.gind.fr/storage/", "put");
  
  
  @Override
  public void setConfiguration(Object conf) throws Exception{
    this.conf = (Configuration)conf;
    
    this.storageAddress = this.conf.getProperties().get("storage");
    
    this.client = new StorageClient(this.storageAddress);
  }

  

  @Override
  public QName getQName() {
    return NAME;
  }

  @Override
  public void load(File file) throws Exception {
    Document doc = DOMUtil.getInstance().parse(file);

    GJaxbPut put = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbPut.class);

    this.client.put(put);
  }


  @Override
  public List<File> listenedDirectories(){
    return Arrays.asList(new File("./target/listener"));
  }

}
