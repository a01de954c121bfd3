/*
 * Menu entry with a resource icon and a file path, and an empty options array.
 */
package uk.co.ralletor.merlinlib;

public class SOP extends Menu {

	public String file;

	public SOP(String title, int icon, int id, String file) {
		super(title,icon,id,null);
		this.file=file;
	}	
	
	
	
}
