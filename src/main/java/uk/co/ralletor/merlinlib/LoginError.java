/*
 * Checked exception for a rejected login, carrying the server's message and status.
 */
package uk.co.ralletor.merlinlib;

public class LoginError extends MerlinError {
	private static final long serialVersionUID = 1L;

	public LoginError(String m, int status) {
		super(m, status);
	}
	
	
	
}
