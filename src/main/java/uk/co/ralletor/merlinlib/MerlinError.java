/*
 * Checked exception that keeps the server's message text in m with its status code.
 */
package uk.co.ralletor.merlinlib;

public class MerlinError extends Exception{
	private static final long serialVersionUID = 1L;
	public int status;
	public String m;

	public MerlinError(String m, int status) {
		this.m=m;
		this.status=status;
	}
}
