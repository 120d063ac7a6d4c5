package ca.caltedor.meescan;

import org.json.JSONObject;

/**
 * One branch of the library profile, as LibrarySession.loadLibraryProfile fills it. latitude,
 * longitude and radius (metres) give the circle a location fix must fall in.
 */
class Branch {
	String code;
	String name;
	String address1;
	String address2;
	String city;
	String state;
	String postalCode;
	String country;
	String phoneNumber;
	double latitude;
	double longitude;
	double radius;
	int beaconId;
	boolean curbsidePickup;
	String kioskId;
	String kioskName;
	JSONObject branchParameters;
	JSONObject printers;
	boolean allowReturns;
	boolean offsite;

	String getName() {
		return name;
	}
}
