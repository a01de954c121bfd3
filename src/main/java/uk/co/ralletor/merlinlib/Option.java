/*
 * Menu leaf with only a title and id: icon 0, no icon file, empty options.
 */
package uk.co.ralletor.merlinlib;

public class Option extends Menu {

	public Option(String title, int id) {
		super(title, 0, id, null);

	}

}
