/*
 * Holds one process-wide self-checkout state: the library profile and its branches, the patron's
 * credentials and account summary, and the items in the current server session. The constructor
 * restores codes, PIN and contact details from the default SharedPreferences, and the setters
 * write them back, clearing the session whenever branch, patron code, PIN or login-provider choice
 * changes. Each network call builds an ApiRequest, adds addCommonParams, and reports through a
 * callback; most success paths then pass the server's session id, timestamp and item counts to
 * updateSession, which reloads items when they disagree. The expected order is loadLibraryProfile,
 * selectBranch, loadPatronInfo (which makes the session active and loads items), then checkOut,
 * checkIn or endSession, which refuse to run while sessionActive is false.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ca.caltedor.meescan.c84095008.R;

/**
 * Most fields are package-private so PatronInfoHandler and SessionSyncCallback can write the
 * patron summary and session flag directly.
 */
public class LibrarySession {

	/**
	 * Created eagerly when the class is first used, so the application context from
	 * MeescanApplication must already be obtainable at that moment.
	 */
	private static final LibrarySession instance = new LibrarySession();

	/**
	 * Resolved during field initialization, before the constructor body runs, so preferences below
	 * can be built from it.
	 */
	private Context context = MeescanApplication.getAppContext();

	private SharedPreferences preferences
			= PreferenceManager.getDefaultSharedPreferences(context);

	private String apiBaseUrl;
	private String apiKey;

	/**
	 * Filled from the profile's "name" when loadLibraryProfile succeeds.
	 */
	String libraryName = null;

	private String libraryCode = null;
	private String branchCode = null;
	/**
	 * Persisted choice between login-provider sign-in and code/PIN sign-in; it feeds isSsoEnabled
	 * when the profile allows both.
	 */
	private boolean patronUseLoginProvider = false;

	/**
	 * Raw code as entered or scanned; requests send it through getPatronCodeWithDemoId, while the
	 * barcode image URL uses it unchanged.
	 */
	String patronCode = null;

	/**
	 * Cleared, in memory and in preferences, whenever the patron code changes.
	 */
	String patronDisplayCode = null;
	String patronPin = null;

	/**
	 * Reset to 0 by loadPatronInfo and filled by PatronInfoHandler; getPatronInfo returns it
	 * without a request while the session is active.
	 */
	double amountOwing;
	/**
	 * Profile flag; checkIn fails locally with a not-supported message while it is false.
	 */
	boolean supportsCheckIn = false;

	/**
	 * Raw profile flag; callers should use isPinRequired, which also turns it off when SSO is in
	 * effect.
	 */
	private boolean pinRequired = false;

	boolean patronCodeAcceptsAlpha = false;
	boolean pinAcceptsAlpha = false;

	/**
	 * This and the pattern, template and scan-only values below come from the profile, but their
	 * getters let an override_* library or branch parameter take precedence.
	 */
	private String patronCodeScannerConfig = null;
	private String patronCodePattern = null;

	private String patronCodeTemplate = null;

	private boolean patronCodeScanOnly = false;

	private String itemCodeScannerConfig = null;
	private String itemCodePattern = null;

	private String itemCodeTemplate = null;

	private boolean itemCodeScanOnly = false;

	boolean enableLocation = false;
	boolean enforceLocation = false;
	int locationTimeout = 5;

	/**
	 * Read from the profile and reset to 0 by resetLibrary.
	 */
	private int sessionTimeout = 0;
	int refreshInterval = 5;

	private String ssoProvider = null;
	private boolean ssoDual = false;

	String beaconUuid = null;
	/**
	 * In demo mode the patron code sent to the server carries a per-install suffix.
	 */
	private boolean isDemo = false;
	private boolean simulateDeact = false;

	/**
	 * Rebuilt on every profile load; getSelectedBranch and hasBranch search it by code.
	 */
	final ArrayList<Branch> branches = new ArrayList<>();

	String patronName = null;

	String patronEmail = null;
	String phoneNumber;

	boolean canCheckout = false;
	boolean canCheckin = false;
	/**
	 * True when the last patron info response contained can_checkin at all, so a reported false
	 * can be told apart from a missing value.
	 */
	boolean canCheckinKnown = false;

	String message = null;
	/**
	 * Each count stays -1 when the server did not report it; loadPatronInfo puts all five back to
	 * -1 before asking again.
	 */
	int chargedItemsCount = -1;
	int holdItemsCount = -1;
	int unavailableHoldsCount = -1;
	int overdueItemsCount = -1;
	int recallItemsCount = -1;
	String feeAmount = null;

	SessionListener sessionListener = null;

	/**
	 * Local copy of the session's items, compared against the server's counts in updateSession.
	 */
	final ItemList items = new ItemList();
	
	/**
	 * Once true, loadLibraryProfile answers from memory; resetLibrary and setLibraryCode clear it
	 * to force a new fetch.
	 */
	boolean libraryLoaded = false;
	/**
	 * Set true by PatronInfoHandler after patron info loads, and set false by the credential and
	 * branch setters, loadPatronInfo, loadLibraryProfile, resetLibrary and a failed item load.
	 */
	boolean sessionActive = false;
	/**
	 * Follows the item_return flag of every session response and selects return rather than
	 * checkout mode in checkOut and endSession.
	 */
	public boolean itemReturn = false;

	/**
	 * Library-wide key/value settings from the profile; getLibraryParameter consults the selected
	 * branch's parameters first.
	 */
	private JSONObject libraryParameters = null;

    String patronCurbsideEmail = null;
    String patronCurbsidePhone = null;

    /**
     * -1 means no known pickup request; createPickupRequest sets 0, closePickupRequest sets 3 or
     * 4, and loadActivePickupRequest copies the server's status.
     */
    int curbsideStatus = -1;

	private LibrarySession() {

		try {

			context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			apiBaseUrl = MeescanApplication.decodeString("q1aIl9I4cdojsbscEAfGd1tJIE+4J4gc");
			apiKey = MeescanApplication.decodeString("SRQbzPBblqb0njIjvlYxVgQVTcqPiGhkIAi4fRLdangKIwIICau49O==");

			// A build that ships a library_code string resource is fixed to that library and
			// ignores the stored libraryCode.
			int libraryCodeId = context.getResources().getIdentifier(
					"library_code", "string", context.getPackageName());
			
			if (libraryCodeId != 0) {
				libraryCode = context.getResources().getString(libraryCodeId);
			} else {
				libraryCode = preferences.getString("libraryCode", null);
			}

			branchCode = preferences.getString("branchCode", null);

			patronCode = preferences.getString("patronCode", null);

			patronDisplayCode = preferences.getString("patronDisplayCode", null);
			patronPin = preferences.getString("patronPin", null);

			// The login-provider choice is only restored when a patron code is stored; without one
			// it falls back to false in memory only, leaving the stored flag untouched.
			if (TextUtils.isEmpty(patronCode)) {
				patronUseLoginProvider = false;

			} else {
				patronUseLoginProvider = preferences.getBoolean("patronUseLoginProvider", false);
			}

            patronCurbsideEmail = preferences.getString("patronCurbsideEmail", null);
            patronCurbsidePhone = preferences.getString("patronCurbsidePhone", null);

		} catch (Exception e) {
			// Rethrown unchecked; because the instance is built in a static initializer, the
			// failure surfaces when the class is first used.
			throw new RuntimeException(e.getMessage());
		}
	}

	private void notifySessionListener() {
		if (sessionListener != null) {
			sessionListener.onSessionChanged();
		}
	}

	/**
	 * Builds a user-facing error text: a negative code always yields the bad-response text, a null
	 * message yields the network text, and any nonzero code is appended. For example, (500, null)
	 * gives the network text plus " (500)", (-1, "x") gives the bad-response text plus " (-1)",
	 * and (0, "Denied") stays "Denied".
	 */
	final String errorMessage(int error, String message) {
		
		if (error < 0) {

			message = context.getString(R.string.error_bad_api_response);

		} else if (message == null) {

			message = context.getString(R.string.error_network);
		}
		
		if (error != 0) {
			message += " (" + error + ")";
		}
		
		return message;
	}

	/**
	 * Only acts on a real change: it drops the active session and clears the session id and items
	 * before persisting, so nothing from the old branch survives.
	 */
	private void setBranchCode(String value) {
		if (!TextUtils.equals(branchCode, value)) {

			branchCode = value;
			sessionActive = false;
			updateSession(-1, null, false, -1, -1, true);

			SharedPreferences.Editor editor = preferences.edit();

			if (value == null) {
				editor.remove("branchCode");

			} else {
				editor.putString("branchCode", value);
			}

			editor.apply();
		}
	}

	public static LibrarySession getInstance() {
		return instance;
	}

	private int sessionId = -1;
	private String sessionTimeStamp = null;

	/**
	 * Reconciles local state with a session id, timestamp and counts from the server. An id below
	 * zero or an empty timestamp clears the session and items, and notifies the listener only if
	 * items were removed. Otherwise the new id and timestamp are stored when they differ or the
	 * counts disagree, and items are reloaded only when doLoad is true; the listener is notified
	 * after that load whether or not it succeeded.
	 */
	private void updateSession(int id, String timestamp, boolean isReturn, int notDeactivatedTotal, int deactivatedTotal, boolean doLoad) {

		if (id < 0 || TextUtils.isEmpty(timestamp)) {

			sessionId = -1;
			sessionTimeStamp = null;

			if (items.size() > 0) {
				items.clear();
				notifySessionListener();
			}

		} else {

			// Check validity with manually counted items

			int pendingTotal = isReturn ? deactivatedTotal : notDeactivatedTotal;
			// In return mode the meanings swap: deactivated items are still pending and
			// not-deactivated ones count as done. For example, with isReturn false, notDeactivated
			// 2 and deactivated 3, the local list must hold 2 PENDING and 3 CHECKED_OUT items to
			// count as valid.
			int checkedOutTotal = isReturn ? notDeactivatedTotal : deactivatedTotal;

			boolean invalid = false;

			// A count of -1 means the server did not report it, so that comparison is skipped.
			if (pendingTotal >= 0 && pendingTotal != items.countByState(LibraryItem.ItemState.PENDING)) {
				invalid = true;
			}

			if (checkedOutTotal >= 0 && checkedOutTotal != items.countByState(LibraryItem.ItemState.CHECKED_OUT)) {
				invalid = true;
			}

			// Updated before the change check, so the mode follows every response even when no
			// reload happens.
			itemReturn = isReturn;

			if (id != sessionId || !timestamp.equals(sessionTimeStamp) || invalid) {

				sessionId = id;
				sessionTimeStamp = timestamp;

				if (doLoad) {
					loadSessionItems(new ActionCallback() {
						@Override
						public void onResult(boolean success, String errorMessage) {
							notifySessionListener();
						}
					});
				}
			}
		}
	}

	/**
	 * In demo mode a random UUID is created on first use, stored under demoUUID and reused, so
	 * every request from this install sends the same patron code + "~" + UUID value.
	 */
	private String getPatronCodeWithDemoId() {
		if (isDemo) {

			String demoId = preferences.getString("demoUUID", "");
			if (demoId.isEmpty()) {
				demoId = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("demoUUID", demoId);
				editor.apply();
			}

			return patronCode + "~" + demoId;

		} else {

			return patronCode;
		}
	}

	/**
	 * Parameters shared by every ApiRequest in this class except the one in submitRating. Library
	 * and branch codes are upper-cased, and the PIN is included only when isPinRequired, which is
	 * false while SSO is in use.
	 */
	private void addCommonParams(ApiRequest request) {
		request.put("api_key", apiKey);
		if (libraryCode != null) {
			request.put("library_code", libraryCode.toUpperCase());
		}
		if (branchCode != null) {
			request.put("branch_code", branchCode.toUpperCase());
		}
		request.put("patron_code", getPatronCodeWithDemoId());
		if (isPinRequired() && patronPin != null) {
			request.put("patron_pin", patronPin);
		}
		request.put("language_code", Locale.getDefault().getLanguage());
        if (isSsoEnabled()) {
            request.put("using_sso", "1");
        }
		request.put("device_model", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DISPLAY + ")");
		request.put("device_os", "Android");
		request.put("device_os_version", Build.VERSION.RELEASE);
		// Sends the version as "3.7.7 (30707)".
		request.put("app_version", String.format(Locale.getDefault(), "%s (%d)", "3.7.7", 30707));
		context = MeescanApplication.getAppContext();
		// Marks requests from builds that carry a library_code resource, the same test the
		// constructor uses.
		if (context.getResources().getIdentifier("library_code", "string", context.getPackageName()) != 0) {
			request.put("branded_app", "1");
		}
		request.put("name", patronName);
		// Null when the patron has turned receipts off, in which case no email parameter is sent.
		String receiptEmail = getEmailForReceipt();
		if (receiptEmail != null) {
			request.put("email", receiptEmail);
		}
	}

	/**
	 * Replaces the local item list with the server's view of the current session. The guards run
	 * in order: no active session, then no branch, then an offsite branch, which reports success
	 * without contacting the server and leaves items unchanged.
	 */
	final void loadSessionItems(final ActionCallback callback) {
		
		if (!sessionActive) {

			callback.onResult(false,
					context.getString(R.string.error_session_interrupted));
			
		} else if (TextUtils.isEmpty(branchCode)) {

			callback.onResult(false,
					context.getString(R.string.error_no_branch));

		} else if (isBranchOffsite()) {

			callback.onResult(true, null);

		} else {

			ApiRequest request = new ApiRequest("GET", apiBaseUrl, "sessionItems");
			addCommonParams(request);

			request.send(new ApiCallback() {

				@Override
				public void onError(int error, String message, JSONObject data) {
					callback.onResult(false, errorMessage(error, message));
				}

				@Override
				public void onSuccess(JSONObject data) {

					// Cleared before parsing, and cleared again on any parse error, so a failed
					// load never leaves a half-filled list.
					items.clear();

					try {
						if (data.has("items")) {
							JSONArray array = data.getJSONArray("items");
							for (int i = 0; i < array.length(); i++) {
								final LibraryItem item = new LibraryItem(array.getJSONObject(i));
								items.addItem(item, false);
							}
						}
					} catch (JSONException e) {
						items.clear();
						callback.onResult(false, context.getString(R.string.error_bad_api_response));
						return;

					} catch (ParseException e) {
						items.clear();
						callback.onResult(false, context.getString(R.string.error_bad_api_response));
						return;
					}

					// The caller hears the result first; updateSession then records the id and
					// timestamp with doLoad false, so this load cannot start another load of
					// itself.
					callback.onResult(true, null);

					updateSession(
							data.optInt("session_id", -1),
							data.optString("time_stamp", null),
							data.optBoolean("item_return", false),
							data.optInt("item_count_not_deactivated", -1),
							data.optInt("item_count_deactivated", -1),
							false);
				}

			});
		}
	}

    boolean hasLibraryCode() {
        return !TextUtils.isEmpty(libraryCode);
    }

    String getMyLibraryAutofillPinSelector() {
        return getLibraryParameter("my_library_autofill_pin_selector");
    }

    /**
     * Uses the same three checks as loadPatronCodeImage, so it predicts whether that call can
     * produce an image.
     */
    boolean hasPatronCodeDisplaySymbology() {
        String symbology = getLibraryParameter("patron_code_display_symbology");
        if (symbology == null) {
            return false;
        }
        if (TextUtils.isEmpty(symbology)) {
            return false;
        }
        return !TextUtils.isEmpty(patronCode);
    }

    String getMyLibraryAutofillUrlPattern() {
        return getLibraryParameter("my_library_autofill_url_pattern");
    }

    /**
     * Signed in means the profile is loaded and a branch and patron code are set, plus a PIN when
     * isPinRequired; it makes no request and does not look at sessionActive.
     */
    boolean isSignedIn() {
        if (!libraryLoaded) {
            return false;
        }
        if (TextUtils.isEmpty(branchCode)) {
            return false;
        }
        if (TextUtils.isEmpty(patronCode)) {
            return false;
        }
        if (isPinRequired() && TextUtils.isEmpty(patronPin)) {
            return false;
        }
        return true;
    }

    String getMyLibraryIcon() {
        return getLibraryParameter("my_library_icon");
    }

    /**
     * On success the item is removed locally before the sync, and updateSession then reloads items
     * if the server's counts disagree with the list.
     */
    void checkIn(final String itemCode, final ActionCallback callback) {
		
		if (!sessionActive) {
			
			callback.onResult(false,
					context.getString(R.string.error_session_interrupted));
			
		} else if (!supportsCheckIn) {
			
			callback.onResult(false, context.getString(R.string.error_not_supported));
			
		} else {

			ApiRequest request = new ApiRequest("POST", apiBaseUrl, "checkIn");
			addCommonParams(request);
			request.put("item_code", itemCode);

			request.send(new ApiCallback() {

				@Override
				public void onSuccess(JSONObject data) {
					items.removeItem(itemCode);
					callback.onResult(true, null);
					updateSession(
							data.optInt("session_id", -1),
							data.optString("time_stamp", null),
							data.optBoolean("item_return", false),
							data.optInt("item_count_not_deactivated", -1),
							data.optInt("item_count_deactivated", -1),
							true);
				}

				@Override
				public void onError(int error, String message, JSONObject data) {
					callback.onResult(false, errorMessage(error, message));
				}

			});
		}
	}

    String getMyLibraryUrl() {
        return getLibraryParameter("my_library_url");
    }

    void checkOut(final String itemCode, final ActionCallback callback) {
		
		if (!sessionActive) {
			
			callback.onResult(false,
					context.getString(R.string.error_session_interrupted));
			
		} else if (!items.canCheckOut(itemCode)) {

			callback.onResult(false, itemReturn
					? context.getString(R.string.error_already_returned)
					: context.getString(R.string.error_already_checked_out));

		} else {

			ApiRequest request = new ApiRequest("POST", apiBaseUrl, "checkOut");
			addCommonParams(request);
			request.put("item_code", itemCode);
			request.put("item_return", itemReturn ? "1" : "0");
			
			request.send(new ApiCallback() {

				@Override
				public void onError(int error, String message, JSONObject data) {
					callback.onResult(false, errorMessage(error, message));
				}

				@Override
				public void onSuccess(JSONObject data) {

					LibraryItem item;
					String notification;

					try {
						// The item is built from the top-level response object, which also carries
						// the session fields read below.
						item = new LibraryItem(data);

						notification = data.has("notification")
								? data.getString("notification")
								: null;

					} catch (JSONException e) {
						callback.onResult(false, context.getString(R.string.error_bad_api_response));
						return;

					} catch (ParseException e) {
						callback.onResult(false, context.getString(R.string.error_bad_api_response));
						return;
					}
					
					items.addItem(item, true);

					// On success the second callback argument carries the server's notification
					// text rather than an error.
					callback.onResult(true, notification);
					
					updateSession(
							data.optInt("session_id", -1),
							data.optString("time_stamp", null),
							data.optBoolean("item_return", false),
							data.optInt("item_count_not_deactivated", -1),
							data.optInt("item_count_deactivated", -1),
							true);
				}

			});
		}
	}

	/**
	 * Location is added only when MeescanApplication has one; extraData is sent as a single JSON
	 * string.
	 */
	void createPickupRequest(String contactEmail, String contactPhone, String instructions, Hashtable<String, String> extraData, final ActionCallback callback) {

		ApiRequest request = new ApiRequest("POST", apiBaseUrl, "newPickupRequest");
		addCommonParams(request);

		Location location = MeescanApplication.instance.lastLocation;

		if (location != null) {
			request.put("latitude", String.valueOf(location.getLatitude()));
			request.put("longitude", String.valueOf(location.getLongitude()));
			request.put("accuracy", String.valueOf(location.getAccuracy()));
		}

		request.put("contact_email", contactEmail);
		request.put("contact_phone", contactPhone);

		request.put("instructions", instructions);

		if (extraData != null && !extraData.isEmpty()) {
			request.put("extra_data", new JSONObject(extraData).toString());
		}

		if (holdItemsCount > 0) {
			// Counts holds that can be picked up; an unreported unavailable count of -1 is treated
			// as 0. For example, 5 holds with 2 unavailable sends 3, and 4 holds with -1
			// unavailable sends 4.
			request.put("number_of_items", String.valueOf(holdItemsCount - Math.max(unavailableHoldsCount, 0)));
		}

		request.send(new ApiCallback() {

			@Override
			public void onError(int error, String message, JSONObject data) {
				callback.onResult(false, errorMessage(error, message));
			}

			@Override
			public void onSuccess(JSONObject data) {
				// A new request starts at status 0 locally without waiting for
				// loadActivePickupRequest.
				curbsideStatus = 0;
				callback.onResult(true, null);
			}

		});
	}

    void closePickupRequest(final boolean cancel, final ActionCallback callback) {

        ApiRequest request = new ApiRequest("POST", apiBaseUrl, "closeActivePickupRequest");
        addCommonParams(request);
		request.put("cancel", cancel ? "1" : "0");

        request.send(new ApiCallback() {
            @Override
            public void onError(int error, String message, JSONObject data) {
                callback.onResult(false, errorMessage(error, message));
            }

            @Override
			public void onSuccess(JSONObject data) {
                // Mirrors the server's closed states: 4 after a cancellation, 3 after completion.
                curbsideStatus = cancel ? 4 : 3;
                callback.onResult(true, null);
			}

        });
    }

    /**
     * Clears every account field and the session flag before anything else, so a failed or skipped
     * load never leaves the previous patron's data visible. setPatronName(null) also removes the
     * stored name.
     */
    void loadPatronInfo(final PatronCallback callback) {

        setPatronName(null);

        patronEmail = null;
		phoneNumber = null;

        canCheckout = false;
        canCheckin = false;
        
        sessionActive = false;
        message = null;

		chargedItemsCount = -1;
		holdItemsCount = -1;
		unavailableHoldsCount = -1;
		overdueItemsCount = -1;
		recallItemsCount = -1;

        feeAmount = null;
        amountOwing = 0;

        curbsideStatus = -1;

        if (!isSignedIn()) {

            // Not signed in is reported as failure with no message and nothing owing.
            callback.onResult(false,  null, 0);

        } else {

			ApiRequest request = new ApiRequest("GET", apiBaseUrl, "patronInfo");
			addCommonParams(request);

            // PatronInfoHandler fills the fields back in, activates the session and loads items
            // before the callback fires.
            request.send(new PatronInfoHandler(this, callback));
        }
    }

	/**
	 * Fetches the profile once per library; later calls succeed at once until resetLibrary clears
	 * libraryLoaded. A fetch always ends the current session first. On error, the third callback
	 * argument carries the app_url_android value from the error data when present.
	 */
	void loadLibraryProfile(final LibraryProfileCallback callback) {
		
		if (libraryLoaded) {

			callback.onResult(true, null, null);
			
		} else {
			
			sessionActive = false;
			updateSession(-1, null, false, -1, -1, true);

			if (!hasLibraryCode()) {

				callback.onResult(false, null, null);

			} else {

				ApiRequest request = new ApiRequest("GET", apiBaseUrl, "libraryProfile");
				addCommonParams(request);

				request.send(new ApiCallback() {

					@Override
					public void onError(int error, String message, JSONObject data) {
						String appUrl = data != null ? data.optString("app_url_android", null) : null;
						callback.onResult(false, errorMessage(error, message), appUrl);
					}

					@Override
					public void onSuccess(JSONObject data) {

						try {

							if (data == null) {
								throw new Exception("Null JSON data");
							}

							libraryName = data.optString("name", null);

							supportsCheckIn = data.optBoolean("supports_check_in", false);

							pinRequired = data.optBoolean("pin_required", false);

							patronCodeScannerConfig = data.optString("patron_code_scanner_config", null);
							patronCodePattern = data.optString("patron_code_pattern", null);
							patronCodeTemplate = data.optString("patron_code_template", null);
							patronCodeScanOnly = data.optBoolean("patron_code_scan_only", false);
							patronCodeAcceptsAlpha = data.optBoolean("patron_code_accepts_alpha", false);

							itemCodeScannerConfig = data.optString("item_code_scanner_config", null);
							itemCodePattern = data.optString("item_code_pattern", null);
							itemCodeTemplate = data.optString("item_code_template", null);
							itemCodeScanOnly = data.optBoolean("item_code_scan_only", false);

							pinAcceptsAlpha = data.optBoolean("pin_accepts_alpha", false);

							// No default is given, so a missing value reads as false.
							enableLocation = data.optBoolean("enable_location");
							enforceLocation = data.optBoolean("enforce_location", false);
							locationTimeout = data.optInt("location_timeout", 5);
							sessionTimeout = data.optInt("session_timeout", 0);
							refreshInterval = data.optInt("refresh_interval", 5);

							ssoProvider = data.optString("sso_provider", null);
							ssoDual = data.optBoolean("sso_dual", false);

							beaconUuid = data.optString("beacon_uuid", null);
							isDemo = data.optBoolean("is_demo", false);
							simulateDeact = data.optBoolean("simulate_deact", false);

							branches.clear();

							if (data.has("branches")) {

								JSONArray array = data.getJSONArray("branches");

								for (int i = 0; i < array.length(); i++) {

									JSONObject object = array.getJSONObject(i);

									final Branch branch = new Branch();

									branch.code = object.optString("code", "");
									branch.name = object.optString("name", "");
									branch.address1 = object.optString("address1", null);
									branch.address2 = object.optString("address2", null);
									branch.city = object.optString("city", null);
									branch.state = object.optString("state", null);
									branch.postalCode = object.optString("postal_code", null);
									branch.country = object.optString("country", null);
									branch.phoneNumber = object.optString("phone_number", null);
									branch.latitude = object.optDouble("latitude", 0);
									branch.longitude = object.optDouble("longitude", 0);
									branch.radius = object.optDouble("radius", 0);
									branch.beaconId = object.optInt("beacon_id", -1);
									branch.curbsidePickup = object.optBoolean("curbside_pickup", false);

									// A branch without a code or name fails the whole profile:
									// branches may then be partly filled, but libraryLoaded stays
									// false so the next call fetches again.
									if (branch.code.isEmpty() || branch.name.isEmpty()) {
										callback.onResult(false, errorMessage(-1, null), null);
										return;
									}
			
									branch.kioskId = null;
									branch.kioskName = null;
									branch.branchParameters = object.optJSONObject("branch_parameters");
                                    branch.printers = object.optJSONObject("printers");
                                    branch.allowReturns = object.optBoolean("allow_returns", false);
                                    branch.offsite = object.optBoolean("offsite", false);
									// Offsite branches replace their address lines with the app's
									// own offsite text.
									if (branch.offsite) {
										branch.address1 = context.getResources().getString(R.string.offsite_address_1);
										branch.address2 = context.getResources().getString(R.string.offsite_address_2);
									}

									branches.add(branch);
								}
							}

							libraryParameters = data.optJSONObject("library_parameters");

							// Set before the callback so the caller already sees the profile as
							// loaded; the following updateSession then clears any leftover session
							// items.
							libraryLoaded = true;

							callback.onResult(true, null, null);

							updateSession(-1, null, false, -1, -1, true);

						} catch (Exception e) {

							callback.onResult(false, errorMessage(-1, null), null);
						}

					}
				});
			}
		}
	}

	/**
	 * Returns need a selected branch that allows them and a patron the server reported as able to
	 * check in.
	 */
	boolean canReturnItems() {
        Branch branch = getSelectedBranch();
		return branch != null &&
                branch.allowReturns &&
                canCheckin;
	}

	/**
	 * Forces the next loadLibraryProfile to refetch and drops the session and its items.
	 */
	void resetLibrary() {
		libraryLoaded = false;
		sessionActive = false;
		sessionTimeout = 0;
		updateSession(-1, null, false, -1, -1, true);
	}
	
	/**
	 * The kiosk id is sent as printer_mac. On success the callback gets the receipt address only
	 * when the server reports receipt_sent, then the session id and items are cleared.
	 */
	void endSession(String kioskId, final EndSessionCallback callback) {
		
		if (!sessionActive) {
			
			callback.onResult(false, null, context.getString(R.string.error_session_interrupted));
			
		} else {

			ApiRequest request = new ApiRequest("POST", apiBaseUrl, "endSession");
			addCommonParams(request);
			if (kioskId != null) {
				request.put("printer_mac", kioskId);
			}
			request.put("item_return", itemReturn ? "1" : "0");
			
			request.send(new ApiCallback() {

				@Override
				public void onError(int error, String message, JSONObject data) {
					callback.onResult(false, null, errorMessage(error, message));
				}

				@Override
				public void onSuccess(JSONObject data) {

					String messageText = data.optString("message");
					String emailForReceipt = data.optBoolean("receipt_sent", false)
							? getEmailForReceipt()
							: null;

					callback.onResult(true, emailForReceipt, messageText);
					
					updateSession(-1, null, false, -1, -1, true);
				}

			});
		}
	}

	void selectBranch(String branchCode) {
		setBranchCode(branchCode);
	}

	void requestActivationCode(double latitude, double longitude, double accuracy, final ActionCallback callback) {

		ApiRequest request = new ApiRequest("GET", apiBaseUrl, "activationCode");
		addCommonParams(request);
		request.put("latitude", String.valueOf(latitude));
		request.put("longitude", String.valueOf(longitude));
		request.put("accuracy", String.valueOf(accuracy));

		request.send(new ApiCallback() {

			@Override
			public void onError(int error, String message, JSONObject data) {
				callback.onResult(false, errorMessage(error, message));
			}

			@Override
			public void onSuccess(JSONObject data) {
				// On success the second callback argument carries the library code rather than an
				// error text.
				String code = data.optString("library_code");

				callback.onResult(true, code);
			}

		});
	}

	/**
	 * Changing the library invalidates the loaded profile through resetLibrary before the new code
	 * is persisted; a null value removes the stored key.
	 */
	void setLibraryCode(String value) {
		if (!TextUtils.equals(libraryCode, value)) {
			
			libraryCode = value;
			resetLibrary();

			SharedPreferences.Editor editor = preferences.edit();
			
			if (value == null) {
				editor.remove("libraryCode");
			} else {
				editor.putString("libraryCode", value);
			}
			
			editor.apply();
		}
	}

	/**
	 * Returns the keys of the selected branch's printers object, the ids getPrinterName accepts;
	 * the list is empty without a branch or printers.
	 */
	List<String> getPrinterNames() {
		Branch branch = getSelectedBranch();
		List<String> names = new ArrayList<>();
		if (branch != null && branch.printers != null) {
			for (Iterator<String> keys = branch.printers.keys(); keys.hasNext();) {
				names.add(keys.next());
			}
		}
		return names;
	}

	/**
	 * A new patron invalidates the session and clears the display code and both curbside contact
	 * values, in memory and in preferences, before persisting the code.
	 */
	void setPatronCode(String value) {
		if (!TextUtils.equals(patronCode, value)) {

			patronCode = value;
			sessionActive = false;
			updateSession(-1, null, false, -1, -1, true);
			setPatronDisplayCode(null);
            setPatronCurbsideEmail(null);
            setPatronCurbsidePhone(null);

			SharedPreferences.Editor editor = preferences.edit();

			if (value == null) {
				editor.remove("patronCode");
			} else {
				editor.putString("patronCode", value);
			}

			editor.apply();
		}
	}

	/**
	 * Persists only on change; null removes the stored key.
	 */
	void setPatronCurbsideEmail(String value) {
		if (!TextUtils.equals(patronCurbsideEmail, value)) {

			patronCurbsideEmail = value;

			SharedPreferences.Editor editor = preferences.edit();

			if (value == null) {
				editor.remove("patronCurbsideEmail");
			} else {
				editor.putString("patronCurbsideEmail", value);
			}

			editor.apply();
        }
    }

    String getBranchCodeOrEmpty() {
        return branchCode == null ? "" : branchCode;
    }

	/**
	 * Same rules as setPatronCurbsideEmail: persist on change, remove on null.
	 */
	void setPatronCurbsidePhone(String value) {
        if (!TextUtils.equals(patronCurbsidePhone, value)) {

			patronCurbsidePhone = value;

            SharedPreferences.Editor editor = preferences.edit();

            if (value == null) {
				editor.remove("patronCurbsidePhone");
			} else {
				editor.putString("patronCurbsidePhone", value);
            }

            editor.apply();
        }
    }

    /**
     * Status is reset to -1 first, so it stays -1 when the request fails.
     */
    void loadActivePickupRequest(final StatusCallback callback) {

        curbsideStatus = -1;

        ApiRequest request = new ApiRequest("GET", apiBaseUrl, "activePickupRequest");
        addCommonParams(request);

        Location location = MeescanApplication.instance.lastLocation;
        if (location != null) {
            request.put("latitude", String.valueOf(location.getLatitude()));
            request.put("longitude", String.valueOf(location.getLongitude()));
            request.put("accuracy", String.valueOf(location.getAccuracy()));
        }

        request.send(new ApiCallback() {

			@Override
            public void onSuccess(JSONObject data) {

				try {

					// getInt throws when status is missing, which leads to the "Internal error"
					// result and resets curbsideStatus to -1.
					curbsideStatus = data.getInt("status");
					CurbsideStatus status = new CurbsideStatus(curbsideStatus);

					// Timestamps are parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time
					// zone; absent fields leave the matching date unset.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

					String submitted = data.optString("created_at");
					if (!submitted.isEmpty()) {
						status.submittedDate = dateFormat.parse(submitted);
					}

					String completed = data.optString("completed_at");
					if (!completed.isEmpty()) {
						status.completedDate = dateFormat.parse(completed);
					}

					// in_progress_at fills readyDate and in_delivery_at fills pickupDate.
					String ready = data.optString("in_progress_at");
					if (!ready.isEmpty()) {
						status.readyDate = dateFormat.parse(ready);
					}

					String pickup = data.optString("in_delivery_at");
					if (!pickup.isEmpty()) {
						status.pickupDate = dateFormat.parse(pickup);
					}

					String cancelled = data.optString("cancelled_at");
					if (!cancelled.isEmpty()) {
						status.cancelledDate = dateFormat.parse(cancelled);
					}

					status.message = data.optString("cancellation_message");

					callback.onResult(status, null);

				} catch (Exception e) {
					curbsideStatus = -1;
					callback.onResult(null, "Internal error");
				}

			}

			@Override
            public void onError(int error, String message, JSONObject data) {
                callback.onResult(null, errorMessage(error, message));
			}

        });

	}

	/**
	 * Persists only on change; null removes the stored key.
	 */
	void setPatronDisplayCode(String value) {
		if (!TextUtils.equals(patronDisplayCode, value)) {

			patronDisplayCode = value;

			SharedPreferences.Editor editor = preferences.edit();

			if (value == null) {
				editor.remove("patronDisplayCode");
			} else {
				editor.putString("patronDisplayCode", value);
			}

			editor.apply();
		}
	}

	/**
	 * Persists only on change; loadPatronInfo passes null so the stored name is removed before a
	 * reload.
	 */
	void setPatronName(String value) {
		if (!TextUtils.equals(patronName, value)) {

			patronName = value;

			SharedPreferences.Editor editor = preferences.edit();

			if (value == null) {
				editor.remove("patronName");
			} else {
				editor.putString("patronName", value);
			}

			editor.apply();
		}
	}

	/**
	 * Linear search by code; returns null when branchCode is null or names no loaded branch, and
	 * every parameter getter then falls back to library values.
	 */
	Branch getSelectedBranch() {
		for (Branch branch : branches) {
			if (branch.code.equals(branchCode)) {
				return branch;
			}
		}
		return null;
	}

	String getItemCodePattern() {
		String pattern = getLibraryParameter("override_item_code_pattern");
		return pattern != null ? pattern : itemCodePattern;
	}

	/**
	 * A new PIN invalidates the session and clears its items before being persisted.
	 */
	void setPatronPin(String value) {
		if (!TextUtils.equals(patronPin, value)) {
			
			patronPin = value;
			sessionActive = false;
			updateSession(-1, null, false, -1, -1, true);

			SharedPreferences.Editor editor = preferences.edit();
			
			if (value == null) {
				editor.remove("patronPin");
			} else {
				editor.putString("patronPin", value);
			}
			
			editor.apply();
		}
	}

	/**
	 * An integer override wins when present, and any nonzero value means true. For example, a
	 * profile value of true with override 0 gives false.
	 */
	boolean isItemCodeScanOnly() {
		return getLibraryIntParameter("override_item_code_scan_only", itemCodeScanOnly ? 1 : 0) != 0;
	}

	/**
	 * Switching sign-in method changes isSsoEnabled and isPinRequired, so the session is dropped
	 * before the flag is persisted.
	 */
	void setPatronUseLoginProvider(boolean value) {
		if (patronUseLoginProvider != value) {

			patronUseLoginProvider = value;
			sessionActive = false;
			updateSession(-1, null, false, -1, -1, true);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("patronUseLoginProvider", patronUseLoginProvider);
			editor.apply();
		}
	}

	String getItemCodeTemplate() {
		String template = getLibraryParameter("override_item_code_template");
		return template != null ? template : itemCodeTemplate;
	}

	void sendFeedback(String comments, String contact, int userType, final ActionCallback callback) {

		ApiRequest request = new ApiRequest("POST", apiBaseUrl, "feedback");
		addCommonParams(request);

        // Empty comments or contact are left out of the request.
        if (!comments.isEmpty()) {
            request.put("user_comments", comments);
        }

        if (!contact.isEmpty()) {
            request.put("user_contact", contact);
        }

        request.put("user_type", String.valueOf(userType));

        request.send(new ApiCallback() {

			@Override
			public void onSuccess(JSONObject data) {
				callback.onResult(true, null);
            }

			@Override
			public void onError(int error, String message, JSONObject data) {
				callback.onResult(false, errorMessage(error, message));
			}

        });

	}

	String getItemCodeScannerConfig() {
		String config = getLibraryParameter("override_item_code_scanner_config");
		return config != null ? config : itemCodeScannerConfig;
	}

    /**
     * Builds its parameters by hand instead of with addCommonParams, so no patron code, PIN or
     * language is sent and the codes keep their case. Both outcomes are ignored.
     */
    void submitRating(int rating, String comment) {

		ApiRequest request = new ApiRequest("POST", apiBaseUrl, "rating");
        request.put("api_key", apiKey);
        request.put("library_code", libraryCode);
        request.put("branch_code", branchCode);
        request.put("rating", String.valueOf(rating));
        request.put("comment", comment);
        request.put("device_model", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DISPLAY + ")");
        request.put("device_os", "Android");
        request.put("device_os_version", Build.VERSION.RELEASE);
        request.put("app_version", String.format(Locale.getDefault(), "%s (%d)", "3.7.7", 30707));

        request.send(new ApiCallback() {

			@Override
			public void onSuccess(JSONObject data) {
            }

			@Override
			public void onError(int error, String message, JSONObject data) {
			}

        });
    }

    String getLibraryCodeOrEmpty() {
        return libraryCode == null ? "" : libraryCode;
    }

    /**
     * Branch value beats library value beats default. For example, with default 0, library 1 and
     * branch 2 the result is 2; if the branch lacks the key it is 1.
     */
    int getLibraryIntParameter(String name, int defaultValue) {
        int value = defaultValue;
        if (libraryParameters != null) {
            value = libraryParameters.optInt(name, defaultValue);
        }
        Branch branch = getSelectedBranch();
        if (branch != null && branch.branchParameters != null) {
            value = branch.branchParameters.optInt(name, value);
        }
        return value;
    }

    /**
     * The branch parameter wins when present; otherwise the library parameter is used, or null
     * when neither has the key.
     */
    String getLibraryParameter(String name) {
        Branch branch = getSelectedBranch();
        if (branch != null && branch.branchParameters != null) {
            String value = branch.branchParameters.optString(name, null);
            if (value != null) {
                return value;
            }
        }
        if (libraryParameters != null) {
            return libraryParameters.optString(name, null);
        }
        return null;
    }

    String getSsoProvider() {
        return ssoProvider;
    }

    /**
     * Looks up "text_<name>_<two-letter language>", e.g. name welcome under French gives
     * text_welcome_fr, and turns literal backslash-n pairs into real newlines.
     */
    String getTextForLocale(String name) {
        String key = "text_" + name + "_"
                + Locale.getDefault().getLanguage().substring(0, 2);

        String value = getLibraryParameter(key);
        if (value != null) {
            return value.replace("\\n", "\n");
        }

        return null;
    }

    /**
     * Fetches a barcode image from apiBaseUrl/<symbology>/<patron code>, both URL-encoded; the raw
     * patron code is used without the demo suffix. Every missing input or failure yields a null
     * bitmap.
     */
    void loadPatronCodeImage(final PatronCodeImageCallback callback) {
        String symbology = getLibraryParameter("patron_code_display_symbology");
        if (symbology == null) {
            callback.onImageLoaded(null);
        } else if (TextUtils.isEmpty(symbology)) {
            callback.onImageLoaded(null);
        } else if (TextUtils.isEmpty(patronCode)) {
            callback.onImageLoaded(null);
        } else {
            try {
                new BitmapFetcher(apiBaseUrl + "/" + URLEncoder.encode(symbology, "utf-8")
                        + "/" + URLEncoder.encode(patronCode, "utf-8")).load(new BitmapLoadListener() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        callback.onImageLoaded(bitmap);
                    }

                    @Override
                    public void onFailure() {
                        callback.onImageLoaded(null);
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                callback.onImageLoaded(null);
            }
        }
    }

    String getPatronCodeOrEmpty() {
        return patronCode == null ? "" : patronCode;
    }

    String getPatronCodePattern() {
        String pattern = getLibraryParameter("override_patron_code_pattern");
        return pattern != null ? pattern : patronCodePattern;
    }

    boolean isPatronCodeScanOnly() {
        return getLibraryIntParameter("override_patron_code_scan_only", patronCodeScanOnly ? 1 : 0) != 0;
    }

    String getPatronCodeTemplate() {
        String template = getLibraryParameter("override_patron_code_template");
        return template != null ? template : patronCodeTemplate;
    }

    String getPatronCurbsideEmail() {
        return patronCurbsideEmail;
    }

    String getPatronCurbsidePhone() {
        return patronCurbsidePhone;
    }

    String getPatronDisplayCode() {
        return patronDisplayCode;
    }

    /**
     * Receipts are on unless the patron turned them off; a stored address beats the email from
     * patron info, and null means no receipt.
     */
    String getEmailForReceipt() {
        if (preferences.getBoolean("emailReceipts", true)) {
            String email = preferences.getString("emailAddress", "");
            if (TextUtils.isEmpty(email)) {
                return patronEmail;
            } else {
                return email;
            }
        } else {
            return null;
        }
    }

    String getPatronName() {
        return patronName;
    }

    String getPatronPinOrEmpty() {
        return patronPin == null ? "" : patronPin;
    }

    String getPatronCodeScannerConfig() {
        String config = getLibraryParameter("override_patron_code_scanner_config");
        return config != null ? config : patronCodeScannerConfig;
    }

    boolean isPatronUseLoginProvider() {
        return patronUseLoginProvider;
    }

    /**
     * Returns null when there is no selected branch or printers, or when the id does not name a
     * JSON object there.
     */
    String getPrinterName(String printerId) {
        Branch branch = getSelectedBranch();
        if (branch != null && branch.printers != null) {
            try {
                return branch.printers.getJSONObject(printerId).optString("name", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    boolean hasBranch(String value) {

        for (Branch branch : branches) {

            if (branch.code.equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * SSO is in use when a provider is set and either the library offers only SSO or the patron
     * chose the provider. For example, with dual mode on and the flag false, code and PIN sign-in
     * applies.
     */
    boolean isSsoEnabled() {
        return !TextUtils.isEmpty(ssoProvider) && (!ssoDual || patronUseLoginProvider);
    }

    /**
     * A provider of "void" never counts as dual; otherwise a provider must be set and the profile
     * must allow both methods.
     */
    boolean isSsoDual() {
        return ssoProvider != null && ssoProvider.equals("void")
                ? false
                : !TextUtils.isEmpty(ssoProvider) && ssoDual;
	}

	public boolean isBranchOffsite() {
		Branch branch = getSelectedBranch();
		return branch != null ? branch.offsite : false;
	}

    String getLibraryUrl() {
        return getLibraryParameter("library_url");
    }

    /**
     * SSO sign-in replaces the PIN, so a PIN is never required while isSsoEnabled is true.
     */
    boolean isPinRequired() {
        return pinRequired && !isSsoEnabled();
    }

    /**
     * Same guards as loadSessionItems, except an offsite branch counts as failure here, and errors
     * carry no message. On success updateSession runs with doLoad true, so a new id, timestamp or
     * count mismatch reloads items.
     */
    void refreshSessionTimestamp(final ActionCallback callback) {

        if (!sessionActive) {

            callback.onResult(false, null);

        } else if (TextUtils.isEmpty(branchCode)) {

            callback.onResult(false, null);

        } else if (isBranchOffsite()) {

			callback.onResult(false, null);

        } else {

			ApiRequest request = new ApiRequest("GET", apiBaseUrl, "sessionTimestamp");
			addCommonParams(request);

            request.send(new ApiCallback() {

				@Override
				public void onError(int error, String message, JSONObject data) {
                    callback.onResult(false, null);
				}

				@Override
                public void onSuccess(JSONObject data) {

                    updateSession(
                            data.optInt("session_id", -1),
                            data.optString("time_stamp", null),
                            data.optBoolean("item_return", false),
                            data.optInt("item_count_not_deactivated", -1),
                            data.optInt("item_count_deactivated", -1),
                            true);

                    callback.onResult(true, null);
                }

            });
        }
	}

	/**
	 * While the session is active the cached amount owing is returned at once; otherwise a full
	 * patron load runs.
	 */
	void getPatronInfo(final PatronCallback callback) {
		if (sessionActive) {

			callback.onResult(true, null, amountOwing);

		} else {

			loadPatronInfo(callback);
		}
	}

	int getAutofillDelay(int defaultValue) {
		return getLibraryIntParameter("my_library_autofill_delay", defaultValue);
	}

	String getAutofillPatronCodeSelector() {
		return getLibraryParameter("my_library_autofill_patron_code_selector");
	}
}
