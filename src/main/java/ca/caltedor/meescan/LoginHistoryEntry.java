/*
 * Immutable record of one sign-in: the patron code that identifies it in the store, labels for
 * display, the PIN, a login provider flag and curbside contact details.
 */
package ca.caltedor.meescan;

/**
 * One earlier sign-in, as LoginHistoryStore keeps it.
 */
class LoginHistoryEntry {
	final String patronCode;
	final String displayCode;
	final String name;
	final String pin;
	final boolean useLoginProvider;
	final String curbsideEmail;
	final String curbsidePhone;

	LoginHistoryEntry(String patronCode, String displayCode, String name, String pin,
					  boolean useLoginProvider, String curbsideEmail, String curbsidePhone) {
		this.patronCode = patronCode;
		this.displayCode = displayCode;
		this.name = name;
		this.pin = pin;
		this.useLoginProvider = useLoginProvider;
		this.curbsideEmail = curbsideEmail;
		this.curbsidePhone = curbsidePhone;
	}
}
