/*
 * Keeps map-flag state in static fields shared with MapMarker, FlagStore, FlagEditor and
 * MapCanvas2, and runs a list screen for the flags. The constructor must run first: it creates the
 * vectors, list and commands, loads the images, passes each built-in flag to addFlag as type 3,
 * then calls loadFlags. refreshList rebuilds flags from the record store and lists only types 0
 * and 1, recording in indexes the flags position behind each row. The Edit, Remove and Go To
 * commands use that mapping. clear releases all of it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import rendaria.basic.RendaRia;

/**
 * Static state for map flags. Type 3 is used for built-in flags and type 2 for server-parsed
 * flags; only types 0 and 1 appear in the list.
 */
public final class FlagHandler implements CommandListener{
 public static Vector flags=null;//(MapMarker) flag data
 /**
  * loadFlags copies every element of this vector into flags. parseFlags replaces it with a new
  * vector.
  */
 public static Vector loaded=null;
 public static Vector temporary=null;//(MapMarker) flag
 public static Image[] flagImages=null;
 public static Image[] typeImages=null;
 public static int[][] colors=
 {{0xCC0000,0xFFFFFF},{0x00CC00,0xFFFFFF},{0xFF9900,0xFFFFFF},{0x0000CC,0xFFFFFF}};
 
 /**
  * drawFlags draws nothing while mode is 1, which is the starting value. The constructor and
  * showOnMap set it to 2.
  */
 public static int mode=1;
 
 public static List flagList=null;
 /**
  * For each list row, holds the position in flags of that row's flag as a decimal string. The
  * commands parse it back with Integer.parseInt.
  */
 public static Vector indexes=null;
 
 public static Command editCommand;
 public static Command goToCommand;
 public static Command removeCommand;
 public static Command backCommand;
 public static Command exitCommand;

 public FlagHandler(){
  flagImages=new Image[4];
  typeImages=new Image[2];
  mode=2;
  MapMarker.selectedIndex=-1;
  flags=new Vector();
  loaded=new Vector();
  temporary=new Vector();
  flagList=new List("Flags",List.IMPLICIT);
  editCommand=new Command("Edit",Command.ITEM,0);
  goToCommand=new Command("Go To",Command.SCREEN,0);
  removeCommand=new Command("Remove",Command.SCREEN,1);
  backCommand=new Command("Back",Command.SCREEN,2);
  exitCommand=new Command("Exit",Command.EXIT,0);
  // As the select command of an IMPLICIT list, Edit fires when the user picks a row.
  flagList.setSelectCommand(editCommand);
  flagList.addCommand(goToCommand);
  flagList.addCommand(removeCommand);
  flagList.addCommand(backCommand);
  flagList.addCommand(exitCommand);
  flagList.setCommandListener(this);
  // Commands and clear reach the editor built here through FlagEditor.instance.
  new FlagEditor();
  try{
   for(int i=0;i<flagImages.length;i++){
    flagImages[i]=Image.createImage("/images/flag"+i+".png");}
   typeImages[0]=Image.createImage("/images/type0.png");
   typeImages[1]=Image.createImage("/images/type1.png");
  }
  catch(IOException e){}
  // Each built-in row holds a label, a latitude string and a longitude string. For example,
  // {"X","12.5","-3.25"} adds flag X at 12.5, -3.25 with type 3.
  for(int i=0;i<Config.builtInFlags.length;i++){
   addFlag(Config.builtInFlags[i][0],
    Double.parseDouble(Config.builtInFlags[i][1]),
    Double.parseDouble(Config.builtInFlags[i][2]),
    3);
  }
  loadFlags();
 }

 private static void loadFlags(){
  FlagStore.loadAll();
  // loaded is null after clear. An empty vector lets the copy loop run without it.
  if(loaded==null)loaded=new Vector();
  for(int i=0;i<loaded.size();i++){
   flags.addElement(loaded.elementAt(i));
  }
 }

 /**Refresh the list of flags*/
 public static void refreshList(){
  // The rows and indexes are rebuilt together, so row i of flagList always maps through element i
  // of indexes.
  flagList.deleteAll();indexes=new Vector();
  MapMarker m=null;flags=new Vector();
  loadFlags();
  for(int i=0;i<flags.size();i++){
   m=(MapMarker) flags.elementAt(i);
   // Only types 0 and 1 get a row, and the type doubles as the icon index into typeImages.
   // Example: flags [type 3, type 0, type 1] gives two rows and indexes ["1","2"].
   if(m.type==1 || m.type==0){
    indexes.addElement(i+"");
    flagList.append(m.label,typeImages[m.type]);
   }
  }
  updateCommands();
  RendaRia.disp.setCurrent(flagList);
 }

 /**
  * Remove, Edit and Go To are taken off an empty list and put back once it has rows. Adding a
  * command that is already present has no effect.
  */
 private static void updateCommands(){
  if(flagList.size()<=0){
   flagList.removeCommand(removeCommand);
   flagList.removeCommand(editCommand);
   flagList.removeCommand(goToCommand);
   return;
  }
  flagList.addCommand(removeCommand);
  flagList.addCommand(editCommand);
  flagList.addCommand(goToCommand);
 }

 /**
  * Temporary markers are drawn first, with no index. Stored flags are drawn next with their
  * position i, so they paint over the temporary ones.
  */
 public static void drawFlags(Graphics g,double[][] values){
  if(mode==1)return;
  if(flagImages==null)return;
  if(temporary!=null){
   for(int i=0;i<temporary.size();i++){
    ((MapMarker) temporary.elementAt(i)).drawMarker(g,values);}
  }
  if(flags!=null && flags.size()>0){
   for(int i=0;i<flags.size();i++){
    ((MapMarker) flags.elementAt(i)).drawMarker(g,values,i);}
  }
 }

 public static void addFlag(String label,double lat,double lon,int type){
  new MapMarker(label,lat,lon,type);
 }

 public static void addFlag(String label,double lat,double lon,int type,int index){
  new MapMarker(label,lat,lon,type,index);
 }

 /**
  * index is a position in flags. An index at or past the size is ignored.
  */
 public static void updateFlag(int index,String label,double lat,double lon,int type){
  if(flags==null)return;
  if(flags.size()<=index)return;
  MapMarker flag=(MapMarker) flags.elementAt(index);
  flag.update(label,lat,lon,type);
 }

 public final void commandAction(Command c,Displayable d){
  // With no selection, getSelectedIndex is -1 and the branch is skipped. Otherwise the row is
  // mapped through indexes and bounds-checked against flags.
  if(c==editCommand && flagList.getSelectedIndex()>=0){
   int ind=Integer.parseInt(indexes.elementAt(
      flagList.getSelectedIndex())+"");
   if(ind<0)return;if(ind>=flags.size())return;
   FlagEditor.instance.loadFlag(ind);
   return;
  }
  if(c==removeCommand && flagList.getSelectedIndex()>=0){
   int ind=Integer.parseInt(indexes.elementAt(
      flagList.getSelectedIndex())+"");
   if(ind<0)return;if(ind>=flags.size())return;
   MapMarker marker=(MapMarker) flags.elementAt(ind);
   // Only markers with a record ID above 0 are deleted from the store. Type 1 flags also send an
   // unflag message to the server.
   if(marker.index>0)FlagStore.deleteRecord(marker.index);
   if(marker.type==1)
    sendToServer(marker.encodeUnflag());
   // refreshList reloads from the store, so a deleted record leaves both flags and the list.
   refreshList();
   return;
  }
  if(c==goToCommand && flagList.getSelectedIndex()>=0){
   int ind=Integer.parseInt(indexes.elementAt(
      flagList.getSelectedIndex())+"");
   // Only the lower bound is checked here; showOnMap checks the upper one.
   if(ind<0)return;
   showOnMap(ind);
   return;
  }
  if(c==exitCommand){
   MapCanvas2.instance.stopAll();
   RendaRia.midlet.destroyApp(true);
   return;
  }
  if(c==backCommand){
    RendaRia.disp.setCurrent(MapCanvas2.instance);
  }
 }

 public static void showOnMap(int ind){
  if(flags==null)return;if(ind>=flags.size())return;
  // Stops the map from following and sets suppressLabels and panning before the map is moved and
  // redrawn.
  MapCanvas2.suppressLabels=true;
  MapCanvas2.panning=true;
  MapCanvas2.instance.stopFollowing();
  // selectedIndex is set to the chosen flag before the redraw, and mode 2 turns flag drawing back on.
  MapMarker.selectedIndex=ind;
  mode=2;
  MapMarker marker=(MapMarker) flags.elementAt(ind);
  MapCanvas2.instance.moveTo(marker.lat,marker.lon,0);
  MapCanvas2.instance.redraw();
  RendaRia.disp.setCurrent(MapCanvas2.instance);
 }

 public static void sendToServer(String message){
  ServerLink.sendAsync(message);
 }

 /**
  * Sends "#getflag " followed by the second string of the mate entry at
  * PeriodicTracker.recordIndex.
  */
 public static void requestFlag(){
  ServerLink.send("#getflag "+((String[]) MateList.mates.elementAt(PeriodicTracker.recordIndex))[1]);
 }

 /**Parses "label~lat~lon~" triples and adds a flag for each.*/
 public static void parseFlags(String data){
  String token="";String[] values=new String[3];
  try{
  loaded=new Vector();
  // Each pass cuts three '~'-terminated tokens off data. For example, "Home~1.5~2.5~" adds Home at
  // 1.5, 2.5 as type 2 and leaves "", which ends the loop. If a '~' is missing, substring throws,
  // the exception is caught, and parsing stops with the earlier flags kept.
  while(data.length()>1){
   for(int k=0;k<values.length;k++){
    token=data.substring(0,data.indexOf("~"));
    data=data.substring(data.indexOf("~")+1);
    values[k]=token;
   }
   addFlag(values[0],Double.parseDouble(values[1]),
      Double.parseDouble(values[2]),2);
   values[2]="";values[1]="";values[0]="";
  }
  values[2]=null;values[1]=null;values[0]=null;
  }
  catch(Exception e){}
 }

 /**
  * Releases the image of each marker in all three vectors, nulls every static reference and
  * releases the editor. The constructor must run again before refreshList is used.
  */
 public static void clear(){
  if(flags!=null){
   for(int i=0;i<flags.size();i++){
    ((MapMarker) flags.elementAt(i)).releaseImage();
    flags.setElementAt(null,i);}
   flags.removeAllElements();flags=null;
  }
  if(temporary!=null){
   for(int i=0;i<temporary.size();i++){
    ((MapMarker) temporary.elementAt(i)).releaseImage();
    temporary.setElementAt(null,i);}
   temporary.removeAllElements();temporary=null;
  }
  if(loaded!=null){
   for(int i=0;i<loaded.size();i++){
    ((MapMarker) loaded.elementAt(i)).releaseImage();
    loaded.setElementAt(null,i);}
   loaded.removeAllElements();loaded=null;
  }
  if(flagImages!=null || typeImages!=null){
    typeImages[0]=null;typeImages[1]=null;
    for(int i=0;i<flagImages.length;i++){
     flagImages[i]=null;}
    flagImages=null;typeImages=null;
  }
  if(flagList!=null){
   flagList.deleteAll();
   if(editCommand!=null)flagList.removeCommand(editCommand);
   if(goToCommand!=null)flagList.removeCommand(goToCommand);
   if(removeCommand!=null)flagList.removeCommand(removeCommand);
   if(backCommand!=null)flagList.removeCommand(backCommand);
   if(exitCommand!=null)flagList.removeCommand(exitCommand);
   flagList=null;
  }
  if(indexes!=null){
   for(int i=0;i<indexes.size();i++){
    indexes.setElementAt(null,i);}
   indexes.removeAllElements();indexes=null;
  }
  editCommand=null;goToCommand=null;removeCommand=null;
  backCommand=null;exitCommand=null;
  FlagEditor.instance.release();
 }

}
