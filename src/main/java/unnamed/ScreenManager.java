/*
 * Shows a full-screen splash canvas with an image, two caption lines, and a band of scrolling
 * slashes beside a message, redrawn by a background thread. Each show variant sets useGoogle,
 * which picks the image and captions. showCanvas then adds Exit, displays the canvas and starts a
 * fresh animation. The Locator variant starts the locator after that. hide stops the animation
 * through the static running flag and switches to the given screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import rendaria.basic.RendaRia;

public final class ScreenManager extends GameCanvas implements CommandListener{
 private Command exitCommand=new Command("Exit",Command.EXIT,0);
 /**
  * Volatile because hide writes it from another thread while the animation loop reads it.
  */
 public static volatile boolean running=true;
 public Image googleImage=null;
 public Image logoImage=null;
 public static int screenWidth=0;
 public static int screenHeight=0;
 public static boolean useGoogle=false;
 public static ScreenManager instance=null;
 private String pattern="////////";
 private int color=0x999999;
 private int scrollX=0;
 private int lineHeight=0;
 private int charWidth=0;
 /**
  * Always the most recently started thread. An older thread sees it is no longer current and
  * leaves its loop.
  */
 private volatile Thread animation=null;

 public ScreenManager(){
  super(false);
  setFullScreenMode(true);instance=this;
 }

 public final void show(String message){
  useGoogle=false;
  showCanvas(message);
 }

 public final void show(String message,boolean showGoogle){
  useGoogle=showGoogle;
  showCanvas(message);
 }

 public final void show(String message,Locator locator){
  useGoogle=true;
  showCanvas(message);
  // The locator starts only after the canvas is shown and animating.
  locator.start();
 }

 private void showCanvas(String message){
  addCommand(exitCommand);setCommandListener(this);
  RendaRia.disp.setCurrent(this);
  instance=this;
  startAnimation(message);
 }

 public final void commandAction(Command c, Displayable d){
  if(c==exitCommand){
   // hide clears running first, so the animation thread stops before the midlet is destroyed.
   hide(this);
   RendaRia.midlet.destroyApp(true);
  }
 }

 private void startAnimation(final String message){
  running=true;
  RendaRia.disp.setCurrent(this);
  // The animation runs on its own thread, redrawing about every 30 ms until running becomes false
  // or a later show starts the next one; it draws what its own show asked for.
  final boolean google=useGoogle;
  animation=new Thread(){
final ScreenManager screen=ScreenManager.this;
   public final void run(){
    try{
     // The image loads on the animation thread. If loading fails, the field stays null.
     if(google)googleImage=Image.createImage("/images/google.png");
     else logoImage=Image.createImage("/images/logo.png");
    }
    catch(IOException e){}
    Graphics g=screen.getGraphics();
    Font heading=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    Font googleFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    g.setFont(heading);
    lineHeight=heading.getHeight();
    charWidth=heading.stringWidth("/");
    while(running&&animation==this){
     screenWidth=screen.getWidth();
     // The height kept is the largest ever seen, so a smaller reported height never shrinks the
     // painted area.
     screenHeight=screen.getHeight()>screenHeight?screen.getHeight():screenHeight;
     g.setColor(0xEEEEEE);
     g.fillRect(0,0,screenWidth,screenHeight);
     if(google){
      g.drawImage(googleImage,screenWidth/2,screenHeight/4,
         Graphics.HCENTER|Graphics.TOP);
      g.setFont(googleFont);g.setColor(0x000000);
      g.drawString("Google Maps",screenWidth/2-googleFont.stringWidth("Google Maps")/2,screenHeight/4+googleImage.getHeight(),Graphics.LEFT|Graphics.TOP);
      g.drawString("All rights reserved Google",screenWidth/2-googleFont.stringWidth("All rights reserved Google")/2,screenHeight/4+googleImage.getHeight()+googleFont.getHeight(),Graphics.LEFT|Graphics.TOP);
     }
     else{
      g.drawImage(logoImage,screenWidth/2,screenHeight/4,
         Graphics.HCENTER|Graphics.TOP);
      g.setFont(googleFont);g.setColor(0x000000);
      g.drawString("Acme Labs",screenWidth/2-googleFont.stringWidth("Acme Labs")/2,screenHeight/4+logoImage.getHeight(),Graphics.LEFT|Graphics.TOP);
      g.drawString("www.acme.example",screenWidth/2-googleFont.stringWidth("www.acme.example")/2,screenHeight/4+logoImage.getHeight()+googleFont.getHeight(),Graphics.LEFT|Graphics.TOP);
     }
     g.setFont(heading);
     g.setColor(0x000000);
     // A black band two text lines tall runs along the bottom; the slashes and message are drawn
     // on it.
     g.fillRect(0,screenHeight-lineHeight*2,screenWidth,screenHeight/2);
     // scrollX cycles from 1 up to charWidth. With charWidth 6 it goes 1, 2, … 6, then back to 1,
     // so the slashes shift one character and wrap, which looks like continuous motion.
     scrollX=scrollX%charWidth+1;
     g.setColor(color);
     g.drawString(pattern,3+scrollX,
         screenHeight-lineHeight-lineHeight/2,
         Graphics.LEFT|Graphics.TOP);
     g.setColor(0);
     // The black strips at x 3 to 13 and from the pattern width minus one slash onward hide the
     // ragged ends of the shifting pattern. The message is drawn afterwards, on top of the right
     // strip.
     g.fillRect(3,screenHeight-lineHeight*2,10,screenHeight/2);
     g.fillRect(heading.stringWidth(pattern)-charWidth,
       screenHeight-lineHeight*2,screenWidth,screenHeight/2);
     g.setColor(color);
     g.drawString(message,6+heading.stringWidth(pattern),
       screenHeight-lineHeight-lineHeight/2,
       Graphics.LEFT|Graphics.TOP);
     screen.flushGraphics(0,0,
         screenWidth,screenHeight);
     // A 30 ms sleep gives roughly 33 frames per second.
     try{Thread.sleep(30);}
     catch(InterruptedException e){}
    }
    // Images are let go only once the loop ends, and only by the last animation started.
    if(animation==this){
     screen.logoImage=null;
     screen.googleImage=null;
    }
   }
  };
  animation.start();
 }

 /**
  * Setting running to false stops whatever animation is running. When d is null, nothing else
  * happens. When useGoogle is set, the map canvas is redrawn before it is shown.
  */
 public static void hide(Displayable d){
  running=false;
  if(d!=null){
   if(useGoogle && MapCanvas2.instance!=null){
    MapCanvas2.instance.redraw();
   }
   RendaRia.disp.setCurrent(d);
  }
 }

}
