/*
 * Stores flags in the record store "Flag_Rms", which any method opens on first use and keeps in
 * one static field until close. Each record is a run of writeUTF strings. addRecord returns the
 * new record ID, or -1 on failure. updateRecord overwrites a record by ID, deleteRecord removes
 * one, and loadAll reads every record back through FlagHandler.addFlag. Every error is caught and
 * dropped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class FlagStore{
 private static RecordStore store=null;

 public static int addRecord(String[] values){
  // Stays -1 if opening or adding throws, since all exceptions are caught below.
  int recordIndex=-1;
  try{
   if(store==null){
    store=RecordStore.openRecordStore("Flag_Rms",true);
   }
   ByteArrayOutputStream bout=new ByteArrayOutputStream();
   DataOutputStream wout=new DataOutputStream(bout);
   // Values are written in array order. loadAll expects label, lat, lon and type, for example
   // {"Home","1.5","2.5","0"}. A value whose write fails is skipped and the rest are still
   // written.
   for(int i=0;i<values.length;i++){
    try{
     wout.writeUTF(values[i]);wout.flush();
    }
    catch(IOException e){}
   }
   byte[] rec=bout.toByteArray();
   try{
    wout.close();bout.close();
   }
   catch(IOException e){}
   recordIndex=store.addRecord(rec,0,rec.length);
  }
  catch(RecordStoreException e){}
  catch(Exception e){}
  return recordIndex;
 }

 /**
  * Rebuilds FlagHandler.flags from the store. Every record is read as label, lat, lon and type,
  * four UTF strings in that order, and the record ID travels with the flag.
  */
 public static void loadAll(){
  RecordEnumeration records=null;int recordIndex=0;
  double[] data=new double[2];String label="";
  try{
   if(store==null){
    store=RecordStore.openRecordStore("Flag_Rms",true);
   }
   // With no filter and no comparator, records come back in an order the platform chooses.
   records=store.enumerateRecords(null,null,false);
   ByteArrayInputStream bin=null;
   DataInputStream rin=null;
   FlagHandler.flags=new Vector();
   while(records.hasNextElement()){
    recordIndex=records.nextRecordId();
    bin=new ByteArrayInputStream(store.getRecord(recordIndex));
    rin=new DataInputStream(bin);
    try{
     label=rin.readUTF();
     data[0]=Double.parseDouble(rin.readUTF());
     data[1]=Double.parseDouble(rin.readUTF());
     // The record ID goes along as the marker index so the flag can later be deleted or updated. A
     // record with fewer than four strings hits end-of-stream and is skipped. A bad number escapes
     // to the outer catch and ends the whole load.
     FlagHandler.addFlag(label,data[0],data[1],Integer.parseInt(rin.readUTF()),recordIndex);
    }
    catch(IOException e){}
    try{
     rin.close();bin.close();
    }
    catch(IOException e){}
   }
   // destroy frees the enumeration's resources once every record has been read.
   records.destroy();records=null;
  }
  catch(RecordStoreException e){}
  catch(Exception e){}
 }

 public static void deleteRecord(int recordIndex){
  // Record IDs start at 1, so 0 or below means the flag has no stored record.
  if(recordIndex<=0)
   return;
  try{
   if(store==null){
    store=RecordStore.openRecordStore("Flag_Rms",true);
   }
   store.deleteRecord(recordIndex);
  }
  catch(RecordStoreException e){}
  catch(Exception e){}
 }

 public static void updateRecord(int recordIndex,String[] values){
  try{
   if(store==null){
    store=RecordStore.openRecordStore("Flag_Rms",true);
   }
   ByteArrayOutputStream bout=new ByteArrayOutputStream();
   DataOutputStream wout=new DataOutputStream(bout);
   for(int i=0;i<values.length;i++){
    try{
     wout.writeUTF(values[i]);wout.flush();
    }
    catch(IOException e){}
   }
   byte[] rec=bout.toByteArray();
   try{
    bout.close();wout.close();
   }
   catch(IOException e){}
   try{store.setRecord(recordIndex,rec,0,rec.length);}
   catch(InvalidRecordIDException e){}
   catch(RecordStoreNotOpenException e){}
   catch(RecordStoreException e){}
  }
  catch(RecordStoreException e){}
  catch(Exception e){}
 }

 /**
  * store is nulled even if closing fails, so the next call opens the store again.
  */
 public static void close(){
  if(store!=null){
   try{
    store.closeRecordStore();
   }
   catch(RecordStoreNotOpenException e){}
   catch(RecordStoreException e){}
   store=null;
  }
 }

}
