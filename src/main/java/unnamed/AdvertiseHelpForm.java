/*
 * Builds a help form from a logo and seven small-font text paragraphs, and makes it the current
 * screen. Back hands control to a reconnect task chosen by where the form was opened from, then
 * empties the form and drops its references. Exit ends the midlet through the shared
 * RendaRia.midlet reference.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

import rendaria.basic.RendaRia;

public final class AdvertiseHelpForm extends Form implements CommandListener{
 private Command exitCommand;
 private Command backCommand;
 private StringItem[] lines=new StringItem[7];
 private Image logoImage=null;
 private ImageItem logoItem=null;
 private boolean fromMainMenu=false;

 public AdvertiseHelpForm(boolean forMainMenu){
  super("Advertise Help");fromMainMenu=forMainMenu;
  // When ServerLink.enabled is false, only the title and fromMainMenu are set. The form then has
  // no commands, listener or content, and it is never put on screen.
  if(!ServerLink.enabled){
   return;}
  exitCommand=new Command("Exit",Command.EXIT,0);
  backCommand=new Command("Back",Command.BACK,0);
  addCommand(exitCommand);
  addCommand(backCommand);
  setCommandListener(this);
  lines[0]=new StringItem("","Welcome to RendaRia Advertisements.");
  lines[1]=new StringItem("","You can place your advertisement in this page which will be viewed by the RendaRia users.");
  lines[2]=new StringItem("","RendaRia allows you to place advertisements based on regions.");
  lines[3]=new StringItem("","You can place advertisements for your city, state or country where your business is located.");
  lines[4]=new StringItem("","If an advertisement is placed for a city, all users from that city will view the advertisement.");
  lines[5]=new StringItem("","Similarly, if placed for a country, all users from that country will see your advertisement.");
  lines[6]=new StringItem("","For more details visit www.acme.example or email us at contact@acme.example");
  try{logoImage=Image.createImage("/images/logo.png");}
  catch(IOException e){}
  // If the logo failed to load, logoImage is still null here, and the ImageItem is built without
  // an image.
  logoItem=new ImageItem("",logoImage,ImageItem.LAYOUT_NEWLINE_AFTER,"");
  // A spacer as wide as the form and one pixel high separates the logo from the text. The loop
  // below puts a 10-pixel spacer after each paragraph.
  append(logoItem);append(new Spacer(getWidth(),1));
  for(int i=0;i<lines.length;i++){
   lines[i].setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
   append(lines[i]);append(new Spacer(getWidth(),10));}
  RendaRia.disp.setCurrent(this);
 }

 public final void commandAction(Command c, Displayable d){
  if(c==backCommand){
   // fromMainMenu chooses between ReconnectTask(4) and ReconnectTask(false). The task is created
   // before the form is emptied.
   if(fromMainMenu)
    new ReconnectTask(4);
   else
    new ReconnectTask(false);
   deleteAll();
   // clearFields also nulls both commands, so any later commandAction on this form matches neither
   // branch and does nothing.
   clearFields();
   return;
  }
  if(c==exitCommand)RendaRia.midlet.destroyApp(true);
 }

 /**
  * Nulls every paragraph slot, then the array itself, along with the commands and the logo. The
  * form must not be rebuilt from these fields afterwards.
  */
 private void clearFields(){
  for(int i=0;i<lines.length;i++){
   lines[i]=null;
  }
  lines=null;backCommand=null;exitCommand=null;logoItem=null;logoImage=null;
 }

}
