/*
 * Holds one menu entry with a title, a numeric id and nested options, and an icon given either as
 * a resource id or as an image file path.
 */
package uk.co.ralletor.merlinlib;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class Menu {
	public int icon;
	public String title;
	public Option[] options;
	public int id;
	public String iconFile;
	public Menu(String title, int icon, int id, String iconFile, Option ...options) {
		this.title=title;
		this.icon=icon;
		this.options = options;
		this.id=id;
		this.iconFile=iconFile;
	}
	
	public void applyImageToView(ImageView v) {
		// A non-null file path takes precedence, so the resource id is used only when iconFile is
		// null.
		if (iconFile==null)
		v.setImageResource(icon);
		else
		v.setImageBitmap(BitmapFactory.decodeFile(iconFile));	
	}
	
}
