/*
 * Gives a StringItem a small proportional font and a layout that fills the row and breaks the line
 * after it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class LabelItem extends StringItem{

 public LabelItem(String label,String value){
  super(label,value);
  setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
  setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
 }

}
