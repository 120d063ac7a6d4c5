package ca.caltedor.meescan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.caltedor.meescan.c84095008.R;

/**
 * Shows the app logo while gathering information about where in the library setup flow
 * to take the user.
 */
public class OpeningActivity extends AppCompatActivity {
  /**
   * Set to true once the initial animation is done, regardless of whether it is needed.
   */
  private boolean introDone = false;

  /**
   * This is set to true when the startup checks should be run, and set to false when the checks
   * need not be repeated. It is necessary because the activity is re-entered each time the user
   * returns from other activities.
   */
  boolean startupPending = true;

  /**
   * Patron login credentials, perhaps from a link to the app with query parameters.
   */
  String patronCode = null;
  String patronPin = null;
  Boolean patronSso = Boolean.FALSE;
  String patronDisplayCode = null;

  /**
   * Main container for each panel step.
   */
  private View parentView;

  /**
   * Background image.
   */
  private ImageView backgroundView;

  /**
   * Logo that moves on startup.
   */
  private ImageView logoView;

  /**
   * Copyright statement that fades out on startup.
   */
  private TextView copyrightView;

  /**
   * Moved branch information container.
   */
  private RelativeLayout branchInfoLayout;

  /**
   * First-screen welcome message container.
   */
  private View welcomeView;

  /**
   * Main control (account, branch, etc.) container.
   */
  private View accountView;

  /**
   * Set to true to enable logo movement animation.
   */
  private boolean animateIntro = false;

  final Context context = this;

  ProgressBar branchProgress;
  ProgressBar libraryProgress;

  TextView patronText;
  TextView branchText;
  TextView libraryText;

  TextView libraryTitle;
  TextView patronTitle;
  TextView branchTitle;

  private TextView locationWarningText;
  ProgressBar patronProgress;

  /** Progress bar shown during geoactivation at startup time. */
  private ProgressBar geoActivatingProgress;

  ImageButton loginHistoryButton;
  ImageButton sendFeedbackButton;

  Button startButton;
  Button tryAgainButton;
  Button gpsHelpButton;


  /**
   * Setup step identifiers.
   */
  private final int stepIntro = 1;
  private final int stepLoad = 2;
  private final int stepBranch = 1, stepLibrary = 2;
  private final int stepAccount = 3;
  private final int stepFinal = 4;

  private boolean loginPending = false;

  private Intent launchIntent;

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    launchIntent = getIntent();
    setContentView(R.layout.activity_opening);

    parentView = findViewById(R.id.parent);
    backgroundView = findViewById(R.id.background);
    copyrightView = findViewById(R.id.copyright);
    logoView = findViewById(R.id.logo);
    welcomeView = findViewById(R.id.welcome);
    accountView = findViewById(R.id.account);
    TextView welcomeText = welcomeView.findViewById(R.id.text);

    // Adjust logo size to match drawable size.
    logoView.setMaxWidth(100);
    ViewGroup.LayoutParams logoLayout = logoView.getLayoutParams();
    logoLayout.width = Math.round(logoView.getDrawable().getIntrinsicWidth() / ((float) logoView.getDrawable().getIntrinsicHeight() / logoLayout.height));
    logoView.setLayoutParams(logoLayout);
    logoView.requestLayout();

    // Prepare other control references.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      welcomeText.setText(Html.fromHtml(getString(R.string.welcome_text), Html.FROM_HTML_MODE_LEGACY));
    } else {
      welcomeText.setText(Html.fromHtml(getString(R.string.welcome_text)));
    }
    patronProgress = findViewById(R.id.progress_patron);
    patronText = findViewById(R.id.patron);
    patronTitle = findViewById(R.id.patron_title);
    branchProgress = findViewById(R.id.progress_branch);
    branchText = findViewById(R.id.branch);
    branchInfoLayout = findViewById(R.id.branch_info);
    branchTitle = findViewById(R.id.branch_title);
    libraryProgress = findViewById(R.id.progress_library);
    libraryText = findViewById(R.id.library);
    libraryTitle = findViewById(R.id.library_title);
    startButton = findViewById(R.id.start);
    tryAgainButton = findViewById(R.id.try_again);
    locationWarningText = findViewById(R.id.location_disabled_warning);
    geoActivatingProgress = findViewById(R.id.progress_geoactivating);
    gpsHelpButton = findViewById(R.id.gps_help);
    loginHistoryButton = findViewById(R.id.loginHistoryButton);
    sendFeedbackButton = findViewById(R.id.sendFeedback);

    // If this activity was activated by a URL with query parameters, preserve them; they are
    // applied to the session once the library profile has loaded.
    Uri data = getIntent().getData();
    if (data != null && data.isHierarchical()) {
      patronCode = data.getQueryParameter("patron_code");
      patronPin = data.getQueryParameter("patron_pin");
      patronSso = Boolean.valueOf(data.getQueryParameter("patron_sso"));
      patronDisplayCode = data.getQueryParameter("patron_display_code");
      Log.i("Opening", "Activated by app link. patron_code=" + patronCode + ", patron_display_code=" + patronDisplayCode + ", patron_sso=" + patronSso);
    }

    // Reset the status to initial values, in case the activity is being re-entered.
    resetStartupViews();

    // Lay the content out behind the system bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    // Decide whether to animate the intro, then start it once the layout is ready.
    introDone = false;
    if (savedInstanceState != null) {
      animateIntro = false;
    } else if (launchIntent != null) {
      animateIntro = !launchIntent.getBooleanExtra("ca.caltedor.meescan.opening.no_animation", false);
    } else {
      animateIntro = true;
    }
    startupPending = true;
    parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (!introDone) {
          playIntroAnimation();
        }
      }
    });
  }

  private boolean awaitingPermission = false;

  private LocationCallback locationPermissionCallback;

  private void setLocationWarningVisible(boolean visible) {
    if (visible) {
      locationWarningText.setVisibility(View.VISIBLE);
      final Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
      blinkAnimation.setDuration(1500);
      blinkAnimation.setStartOffset(0);
      blinkAnimation.setRepeatMode(Animation.REVERSE);
      blinkAnimation.setRepeatCount(Animation.INFINITE);
      locationWarningText.startAnimation(blinkAnimation);
    } else {
      locationWarningText.clearAnimation();
      locationWarningText.setVisibility(View.GONE);
    }
  }

  private LocationCallback cameraPermissionCallback;

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    awaitingPermission = false;
    switch (requestCode) {
      case 1:  // Location
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.locationPermissionCallback.onResult(true);
        } else {
          this.locationPermissionCallback.onResult(false);
        }
        break;
      case 2:  // Camera
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.cameraPermissionCallback.onResult(true);
        } else {
          this.cameraPermissionCallback.onResult(false);
        }
        break;
    }
  }

  /**
   * Make sure the app has permission to use the camera. This is requested right after the intro
   * animation.
   */
  private void requestCameraPermission(LocationCallback callback) {
    this.cameraPermissionCallback = callback;
    if (Build.VERSION.SDK_INT >= 23) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
          // Show an explanation, then request once it is dismissed.
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(getString(R.string.permission_camera_title));
          builder.setMessage(getString(R.string.permission_camera));
          builder.setPositiveButton(R.string.permission_camera_ok, null);
          builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @TargetApi(23)
            @Override
            public void onDismiss(DialogInterface dialog) {
              awaitingPermission = true;
              OpeningActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            }
          });
          builder.show();
        } else {
          // No need to explain; request now.
          awaitingPermission = true;
          requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
        }
      } else {
        // Permission was already granted.
        callback.onResult(true);
      }
    } else {
      callback.onResult(true);
    }
  }

  /**
   * Request location permission, calling back with the result.
   */
  private void requestLocationPermission(LocationCallback callback) {
    this.locationPermissionCallback = callback;
    if (Build.VERSION.SDK_INT >= 23) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
          // Show an explanation, then request once it is dismissed.
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(getString(R.string.permission_location_title));
          builder.setMessage(getString(R.string.permission_location));
          builder.setPositiveButton(R.string.permission_location_ok, null);
          builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @TargetApi(23)
            @Override
            public void onDismiss(DialogInterface dialog) {
              awaitingPermission = true;
              OpeningActivity.this.requestPermissions(new String[]{
                  Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
          });
          builder.show();
        } else {
          // No need to explain; request now.
          awaitingPermission = true;
          requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
      } else {
        // Permission was already granted.
        callback.onResult(true);
      }
    } else {
      callback.onResult(true);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data == null) {
      return;
    }
    if (requestCode == 4 /* login history */ && resultCode == RESULT_OK) {
      // We are only interested in returning from the login history screen.
      long historyId = data.getLongExtra("ca.caltedor.meescan.login_history_result", -999L);
      if (historyId == -1L) {
        // When the user has logged out, send them to the branch select or logon step.
        routeAfterLogout();
      } else if (historyId == -2L) {
        // The user has requested the "logout" option, that is, end any current session.
        String patronName = LibrarySession.getInstance().getPatronName();
        if (TextUtils.isEmpty(patronName)) {
          patronName = LibrarySession.getInstance().getPatronDisplayCode();
          if (TextUtils.isEmpty(patronName)) {
            patronName = LibrarySession.getInstance().getPatronCodeOrEmpty();
          }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.log_out, patronName));
        builder.setMessage(getString(R.string.are_you_sure));
        builder.setNegativeButton(R.string.logout_no, null);
        builder.setPositiveButton(R.string.logout_yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

            String patronCode = LibrarySession.getInstance().getPatronCodeOrEmpty();
            if(!TextUtils.isEmpty(patronCode)) {
              LoginHistoryStore.getInstance().removePatron(patronCode);
            }

            LibrarySession.getInstance().setPatronCode(null);
            LibrarySession.getInstance().setPatronDisplayCode(null);
            LibrarySession.getInstance().setPatronName(null);
            LibrarySession.getInstance().setPatronPin(null);
            LibrarySession.getInstance().setPatronCurbsideEmail(null);
            LibrarySession.getInstance().setPatronCurbsidePhone(null);
            LibrarySession.getInstance().setPatronUseLoginProvider(false);
            patronText.setText(getString(R.string.patron_not_logged_in));
            patronText.setAlpha(0.4f);
            patronTitle.setAlpha(0.4f);
          }
        });
        builder.create().show();
      } else {
        // The user has selected a library and patron from their login history record. Do nothing
        // except fill in the same parameters in the session and then run startup checks again.
        LoginHistoryEntry entry = LoginHistoryStore.getInstance().getEntries().get((int) historyId);
        LibrarySession.getInstance().setPatronCode(entry.patronCode);
        LibrarySession.getInstance().setPatronDisplayCode(entry.displayCode);
        LibrarySession.getInstance().setPatronName(null);
        LibrarySession.getInstance().setPatronPin(entry.pin);
        LibrarySession.getInstance().setPatronUseLoginProvider(entry.useLoginProvider);
        LibrarySession.getInstance().setPatronCurbsideEmail(entry.curbsideEmail);
        LibrarySession.getInstance().setPatronCurbsidePhone(entry.curbsidePhone);

        // reset things so the startup checks can start with an accurate view of the session
        startupPending = true;
        runStartupChecks();
      }
    }
  }


  /**
   * Reset the mutually exclusive controls to their startup state: hide everything except the
   * branch information container.
   */
  private void resetStartupViews() {
    branchProgress.setVisibility(View.INVISIBLE);
    libraryProgress.setVisibility(View.INVISIBLE);
    patronProgress.setVisibility(View.INVISIBLE);
    patronText.setVisibility(View.INVISIBLE);
    patronTitle.setVisibility(View.INVISIBLE);
    branchText.setVisibility(View.INVISIBLE);
    branchTitle.setVisibility(View.INVISIBLE);
    branchInfoLayout.setVisibility(View.VISIBLE);
    libraryText.setVisibility(View.INVISIBLE);
    libraryTitle.setVisibility(View.INVISIBLE);
    startButton.setVisibility(View.INVISIBLE);
    welcomeView.setVisibility(View.INVISIBLE);
    accountView.setVisibility(View.INVISIBLE);
    tryAgainButton.setVisibility(View.GONE);
    geoActivatingProgress.setVisibility(View.INVISIBLE);
    gpsHelpButton.setVisibility(View.GONE);
    loginHistoryButton.setVisibility(View.GONE);
    sendFeedbackButton.setVisibility(View.GONE);
    setLocationWarningVisible(false);
  }

  /**
   * Shows the welcome panel when no library code is known yet.
   */
  private void showWelcomeScreen() {
    resetStartupViews();
    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      setLocationWarningVisible(true);
    }
    welcomeView.setVisibility(View.VISIBLE);
  }

  /**
   * Open the main activity.
   */
  final void openMainScreen() {
    Intent intent = new Intent(context, MainActivity.class);
    startActivity(intent);
    overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
  }

  /**
   * Show a panel letting the patron log in and select a library branch.
   */
  private void showAccountScreen() {

    // Set up the initial panel state by hiding all interactive controls.
    resetStartupViews();
    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      setLocationWarningVisible(true);
    }
    accountView.setVisibility(View.VISIBLE);
    final LibrarySession session = LibrarySession.getInstance();
    session.itemReturn = false;

    // Load the library profile. On failure, offer a retry or a download link.
    if (!session.libraryLoaded) {
      libraryProgress.setVisibility(View.VISIBLE);
    }
    session.loadLibraryProfile(new LibraryProfileCallback() {
      public void onResult(final boolean success, String errorMessage, final String downloadUrl) {
        if (destroyed) {
          return;
        }
        libraryProgress.setVisibility(View.INVISIBLE);
        if (!success) {
          // Show a modal confirmation. Retry forgets the library code and runs the startup
          // checks again, as though it is starting fresh.
          startupPending = true;
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setMessage(errorMessage);
          builder.setTitle(getString(downloadUrl == null ? R.string.error_title : R.string.download_custom_app_title));
          builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              dialog.dismiss();
              finish();
            }
          });
          String button = getString(downloadUrl == null ? R.string.error_retry : R.string.download_now);
          builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              if (downloadUrl == null) {
                  LibrarySession.getInstance().setLibraryCode(null);
                  runStartupChecks();
              } else if (downloadUrl != null) {
                // Open the download link and close this activity.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                finish();
              }
            }
          });
          builder.show();
          clearPatronCode();
          return;
        }

        // set the patron code if we have it
        if (hasPatronCode()) {
          session.setPatronCode(patronCode);
          session.setPatronDisplayCode(patronDisplayCode);
          session.setPatronName(null);
          session.setPatronPin(patronPin);
          session.setPatronUseLoginProvider(patronSso);
        }

        // Show library information section.
        final String libraryName = session.libraryName;
        libraryText.setText(libraryName.replace("\\n", "\n"));
        libraryText.setVisibility(View.VISIBLE);
        libraryTitle.setVisibility(View.VISIBLE);
        if(LibrarySession.getInstance().getLibraryIntParameter("hide_feedback",0) == 0)
        {
          sendFeedbackButton.setVisibility(View.VISIBLE);
        }

        // Confirm that the scanner is physically in a library branch. If not, show
        // an appropriate message.
        if (session.enableLocation) {
          session.selectBranch(null);
          branchProgress.setVisibility(View.VISIBLE);
        }
        loadBranchInfo(1000 * session.locationTimeout, new BranchCallback() {
          public void onBranchResult(Boolean inLibrary, String branchCode) {
            branchProgress.setVisibility(View.INVISIBLE);
            if (branchCode != null) {
              session.selectBranch(branchCode);
            } else if (session.enableLocation && session.enforceLocation && !inLibrary && session.hasBranch("OFFSITE")) {
              session.selectBranch("OFFSITE");
            }
            Branch branch = session.getSelectedBranch();
            if (branch != null) {
              branchText.setText(branch.getName());
              branchText.setVisibility(View.VISIBLE);
              branchTitle.setVisibility(View.VISIBLE);
              branchText.setAlpha(1.0f);
              branchTitle.setAlpha(1.0f);
            } else {
              branchText.setVisibility(View.VISIBLE);
              branchTitle.setVisibility(View.VISIBLE);
              branchText.setAlpha(0.4f);
              branchTitle.setAlpha(0.4f);
              if (session.enforceLocation && !inLibrary) {
                branchText.setText(getString(R.string.not_at_branch));
                tryAgainButton.setVisibility(View.VISIBLE);
                gpsHelpButton.setVisibility(View.VISIBLE);

                return;
              } else {
                branchText.setText(getString(R.string.branch_not_selected));
              }
            }

            // Present patron information next.
            if (!session.isSignedIn()) {
              patronText.setText(getString(R.string.patron_not_logged_in));
              patronText.setVisibility(View.VISIBLE);
              patronTitle.setVisibility(View.VISIBLE);
              patronText.setAlpha(0.4f);
              patronTitle.setAlpha(0.4f);

              loginHistoryButton.setVisibility(View.VISIBLE);
              startButton.setVisibility(View.VISIBLE);
            } else {
              if (!session.sessionActive) {
                patronProgress.setVisibility(View.VISIBLE);
              }
              session.getPatronInfo(new PatronCallback() {
                public void onResult(boolean success, String message, double amountOwing) {
                  if (destroyed) {
                    return;
                  }
                  patronProgress.setVisibility(View.INVISIBLE);
                  patronText.setVisibility(View.VISIBLE);
                  patronTitle.setVisibility(View.VISIBLE);

                  loginHistoryButton.setVisibility(View.VISIBLE);
                  startButton.setVisibility(View.VISIBLE);

                  if (success) {
                    patronText.setText(session.getPatronName());
                    patronText.setAlpha(1.0f);
                    patronTitle.setAlpha(1.0f);

                    // If the patron already has items, go straight to the main screen.
                    if(session.items.size() > 0) {
                      openMainScreen();
                    }

                  } else {
                    patronText.setText(getString(R.string.patron_not_logged_in));
                    patronText.setAlpha(0.4f);
                    patronTitle.setAlpha(0.4f);

                    // Report the amount owing when one is known.
                    if (amountOwing > 0) {
                      LocationReporter reporter = new LocationReporter();
                      reporter.report(context, amountOwing);
                    }
                  }
                }
              });
            }
          }
        });
      }
    });
  }

  /**
   * Find the current branch, using location when the library enables it.
   * @param timeoutMillis The time in milliseconds to wait for a location fix.
   * @param callback Callback that receives the outcome.
   */
  final void loadBranchInfo(final int timeoutMillis, final BranchCallback callback) {
    // With location enabled, ask for permission and then look for a nearby branch.
    if (LibrarySession.getInstance().enableLocation) {
      final Activity activity = this;
      requestLocationPermission(new LocationCallback() {
        public void onResult(boolean result) {
          if (result) {
            awaitingPermission = true;
            BranchSelector branchFinder = new BranchSelector();
            branchFinder.findBranch(activity, timeoutMillis, new BranchCallback() {
              public void onBranchResult(Boolean inLibrary, String branchCode) {
                awaitingPermission = false;

                callback.onBranchResult(inLibrary, branchCode);
              }
            });
          } else {
            callback.onBranchResult(false, null);
          }
        }
      });
    } else {
      // if there is only one branch then this is easy. Outside
      // that case we need some interaction from the patron
      String branchCode = null;
      if (LibrarySession.getInstance().branches.size() == 1) {
        branchCode = LibrarySession.getInstance().branches.get(0).code;
      }

      callback.onBranchResult(false, branchCode);
    }
  }

  /**
   * Return true if patron information, likely from a trusted source, exists.
   */
  final boolean hasPatronCode() {
    return patronCode != null;
  }

  /**
   * Reset trusted patron code data.
   */
  final void clearPatronCode() {
    patronCode = null;
    patronPin = null;
    patronSso = false;
    patronDisplayCode = null;
  }

  /**
   * Kick off the startup animation that opens the initial offering. Once the primary control set
   * is ready, startup checks will commence.
   */
  private void playIntroAnimation() {
    if (!animateIntro) {
      backgroundView.setAlpha(1.0f);
      backgroundView.setVisibility(View.VISIBLE);
      copyrightView.setVisibility(View.INVISIBLE);
      logoView.setX(0);
      logoView.setY(0);
      logoView.setPivotX(0);
      logoView.setPivotY(0);
      logoView.setScaleX(0.75f);
      logoView.setScaleY(0.75f);
      logoView.setVisibility(View.VISIBLE);
      introDone = true;
      runStartupChecks();
    } else {
      Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.reveal);
      animation.setDuration(4000);
      backgroundView.startAnimation(animation);
      backgroundView.setVisibility(View.VISIBLE);
      animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide);
      animation.setStartOffset(1000);
      animation.setDuration(500);
      copyrightView.startAnimation(animation);
      copyrightView.setVisibility(View.VISIBLE);
      AnimationSet animationSet = new AnimationSet(true);
      animationSet.setFillBefore(true);
      animationSet.setFillAfter(true);
      animationSet.setInterpolator(getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
      animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(500);
      animationSet.addAnimation(animation);
      animation = new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, ScaleAnimation.RELATIVE_TO_SELF, 0, ScaleAnimation.RELATIVE_TO_SELF, 0);
      animation.setDuration(500);
      animation.setStartOffset(1000);
      animationSet.addAnimation(animation);
      animation = new TranslateAnimation(0, -logoView.getX(), 0, -logoView.getY());
      animation.setDuration(500);
      animation.setStartOffset(1000);
      animationSet.addAnimation(animation);
      animationSet.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          introDone = true;

          runStartupChecks();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
      });
      logoView.startAnimation(animationSet);
      logoView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Called once the patron account is logged out from the login history screen; sends the user
   * to the logon or branch select step.
   */
  private void routeAfterLogout() {
    Intent intent = null;
    LibrarySession s = LibrarySession.getInstance();
    if (s.libraryLoaded) {
      // Keep the library profile but clear the patron account.
      LibrarySession.getInstance().setPatronCode(null);
      LibrarySession.getInstance().setPatronDisplayCode(null);
      LibrarySession.getInstance().setPatronName(null);
      LibrarySession.getInstance().setPatronPin(null);
      LibrarySession.getInstance().setPatronUseLoginProvider(false);

      // If the library enforces location and a branch is selected, go back to the logon
      // screen; otherwise go to branch select when no branch is selected, else to the logon.
      if (s.enableLocation && s.enforceLocation && s.getSelectedBranch() != null) {
        intent = new Intent(context, LoginActivity.class);
      } else {
        if (s.getSelectedBranch() == null) {
          intent = new Intent(context, BranchSelectActivity.class);
        } else {
          intent = new Intent(context, LoginActivity.class);
        }
      }
    }
    if (intent != null) {
      startActivity(intent);
    }
  }

  /**
   * Called when the link to the GPS help page is pressed.
   */
  public void openGpsHelpPage() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/android-gps.html"));
    startActivity(intent);
  }

  /**
   * Opens the GPS help page.
   */
  public void onGpsHelp(View view) {
    openGpsHelpPage();
  }

  /**
   * Opens branch selection when the library is loaded, location is not enforced and there is more
   * than one branch.
   */
  public void onChangeBranches(View view) {
    LibrarySession s = LibrarySession.getInstance();
    if (!s.libraryLoaded) {
      return;
    }
    if (s.enableLocation && s.enforceLocation) {
      return;
    }
    if (s.branches.size() > 1) {
      startActivity(new Intent(context, BranchSelectActivity.class));
    }
  }

  /**
   * The start button sends the user to the appropriate next activity.
   */
  public void onStartButton(View view) {
    Intent intent = null;
    LibrarySession session = LibrarySession.getInstance();
    if (!session.libraryLoaded) {
      intent = new Intent(context, ActivateActivity.class);
    } else if (session.getSelectedBranch() == null) {
      intent = new Intent(context, BranchSelectActivity.class);
    } else if (!session.sessionActive) {
      intent = new Intent(context, LoginActivity.class);
    } else if (LibrarySession.getInstance().canReturnItems()) {
      intent = new Intent(context, OperationSelectActivity.class);
    } else {
      openMainScreen();
    }
    if (intent != null) {
      startActivity(intent);
    }
  }

  public void onTryAgainButton(View view) {
    startupPending = true;
    runStartupChecks();
  }

  /**
   * Called when the customer presses the login history button
   */
  public void onLoginHistoryButton(View view) {
    Intent intent = new Intent(this, LoginHistoryActivity.class);
    startActivityForResult(intent, 4);
  }

  /**
   * Called when the customer presses to send in feedback.
   */
  public void onSendFeedbackButton(View view) {
    Intent intent = new Intent(this.context, FeedbackActivity.class);
    startActivity(intent);
    overridePendingTransition(R.anim.pop_up, R.anim.stay);
  }

  /**
   * Called when the activation button is pressed.
   */
  public void onStartActivationButton(View view) {
    welcomeView.setVisibility(View.INVISIBLE);
    startActivationFlow();
  }

  /**
   * Begins the library identification activity.
   */
  private void startActivationFlow() {
    final Context context = this;
    (new Handler()).post(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(context, ActivateActivity.class);
        startActivityForResult(intent, 1);
      }
    });
  }

  /**
   * Run or re-run the startup process until the final screen is reached.
   */
  final void runStartupChecks() {
    if (startupPending) {
      startupPending = false;
      LibrarySession session = LibrarySession.getInstance();
      session.resetLibrary();

      // Hide the welcome and account panels until the checks are done.
      welcomeView.setVisibility(View.INVISIBLE);
      accountView.setVisibility(View.INVISIBLE);

      final LocationCallback afterCamera = new LocationCallback() {
        @Override
        public void onResult(boolean result) {
          checkLibraryAccess(new LocationCallback() {
            @Override
            public void onResult(boolean result) {
              // if they have a library code then go to the account screen
              // otherwise go to the welcome screen.
              if (LibrarySession.getInstance().hasLibraryCode()) {
                showAccountScreen();
              } else {
                showWelcomeScreen();
              }
            }
          });
        }
      };
      (new Handler()).post(new Runnable() {
        public void run() {
          requestCameraPermission(afterCamera);
        }
      });
    }
  }

  /**
   * Run geoactivation unless the app has a built-in library code, showing progress while it runs.
   * @param callback Receives false when the app has a built-in library code, true when location
   *                 permission is refused, and otherwise the geoactivation outcome.
   */
  private void checkGeoActivation(final LocationCallback callback) {
    Context context = MeescanApplication.getAppContext();
    int resourceId = context.getResources().getIdentifier("library_code", "string", this.context.getPackageName());
    boolean customApp = (resourceId != 0);
    if (customApp) {
      callback.onResult(false);
    } else {
      final Activity activity = this;
      requestLocationPermission(new LocationCallback() {
        public void onResult(boolean result) {
          if (result) {
            geoActivatingProgress.setVisibility(View.VISIBLE);
            awaitingPermission = true;
            // Use a shorter timeout when a library code is already known.
            int timeoutMillis = (LibrarySession.getInstance().hasLibraryCode() ? 10000 : 60000);
            TimedLocationFinder locationFinder = new TimedLocationFinder();
            locationFinder.start(activity, timeoutMillis, 1000, new LocationCallback() {
              @Override
              public void onResult(boolean validArea) {
                awaitingPermission = false;
                geoActivatingProgress.setVisibility(View.INVISIBLE);
                callback.onResult(validArea);
              }
            } );

          } else {
            // No permission granted. In this case we can't even run geoactivation!
            callback.onResult(true);
          }
        }
      });
    }
  }

  /**
   * Runs geoactivation and, when no library code results, lets the user continue manually, retry,
   * or open the help page.
   */
  final void checkLibraryAccess(final LocationCallback callback) {
    checkGeoActivation(new LocationCallback() {
      @Override
      public void onResult(boolean result) {
        // Check the validation result before continuing the activation sequence.
        if (!LibrarySession.getInstance().hasLibraryCode()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(OpeningActivity.this);
          builder.setCancelable(false);
          builder.setTitle(getString(R.string.geoactivation_failed_title));
          builder.setMessage(getString(R.string.geoactivation_failed_text));
          builder.setPositiveButton(R.string.geoactivation_failed_manual, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              callback.onResult(result);
            }
          });
          builder.setNegativeButton(R.string.geoactivation_failed_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              checkLibraryAccess(callback);
            }
          });
          builder.setNeutralButton(R.string.geoactivation_help, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              openGpsHelpPage();
            }
          });
          builder.show();
        } else {
          callback.onResult(result);
        }
      }
    });
  }

  boolean destroyed = false;

  @Override
  protected void onDestroy() {
    super.onDestroy();
    destroyed = true;
  }

  /**
   * Re-run the startup checks when returning to this activity, unless a permission request is
   * pending.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (!awaitingPermission) {
      startupPending = true;
      runStartupChecks();
    }
  }
}
