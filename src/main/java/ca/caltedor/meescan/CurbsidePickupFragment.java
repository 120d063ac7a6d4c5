/*
 * Drives a three-panel curbside pickup screen: a start panel, a request form and a status
 * timeline. Getting started slides to the form. Submitting stores the contact details, runs an
 * optional library-specific validation popup, creates the pickup request and, on success, slides
 * to the status panel and starts polling. Each poll fetches the active request, redraws the
 * timeline and reschedules itself while a request exists. Cancel, close and items-received all go
 * through cancelPickup, which stops polling. onCreateView must run first, since it sets every view
 * field and the poll handler.
 */
package ca.caltedor.meescan;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.caltedor.meescan.c84095008.R;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

public class CurbsidePickupFragment extends Fragment implements CurbsideStatusListener {
    /**
     * Created at the end of onCreateView and null before that, so schedulePoll and stopPollTimer
     * only touch the queue once the view exists.
     */
    private Handler pollHandler;
    /**
     * The one runnable allowed to poll. It is replaced on every schedule and cleared by
     * stopPollTimer, so an older runnable that still fires finds it is no longer current and
     * returns.
     */
    private Runnable pollRunnable = null;
    /**
     * Checked first in every network reply below; once true, replies touch no views.
     */
    private boolean destroyed = false;

    private View startView;
    private View requestView;
    private View statusView;

    private TextView introText;
    private Button getStartedButton;
    private EditText emailEdit;
    private EditText phoneEdit;
    private TextView instructionsTitle;
    private EditText instructionsEdit;
    private Button requestPickupButton;
    private ProgressBar loadingProgressBar;
    private ProgressBar submitProgressBar;
    private ProgressBar cancelProgressBar;
    Button itemsReceivedButton;
    Button cancelRequestButton;
    private Button closeRequestButton;

    private TextView statusReceivedTitle;
    private TextView statusReceivedDescription;
    private TextView statusInProgressTitle;
    private TextView statusInProgressDescription;
    private TextView statusInDeliveryTitle;
    private TextView statusInDeliveryDescription;
    private TextView statusCompletedTitle;
    private TextView statusCompletedDescription;
    private TimelineView timeline;
    private int statusCode;
    private String statusMessage;
    private TextView locationWarning;

    /**
     * Any nonzero value of the library parameter hides the items-received button; the default 0
     * keeps it visible. The value is read again on each call rather than cached.
     */
    final boolean isHideItemsEnabled() {
        return LibrarySession.getInstance().getLibraryIntParameter("curbside_pickup_hide_my_items_are_here", 0) != 0;
    }

    /**
     * On Yes, both action buttons are hidden while the request runs and shown again by the
     * callback. The callback runs after the slide back to start on success, or after OK on the
     * error dialog on failure. notifyPatron and showMessage are both true here.
     */
    private void showCancelConfirmation() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.are_you_sure));
            builder.setMessage(R.string.curbside_cancel_confirmation_message);
            builder.setNegativeButton(R.string.curbside_cancel_confirmation_no, null);
            builder.setPositiveButton(R.string.curbside_cancel_confirmation_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelRequestButton.setVisibility(View.INVISIBLE);
                    itemsReceivedButton.setVisibility(View.INVISIBLE);
                    cancelPickup(true, true, new ResultCallback() {
                        public void onResult(boolean cancelled) {
                            cancelRequestButton.setVisibility(View.VISIBLE);
                            itemsReceivedButton.setVisibility(isHideItemsEnabled() ? View.INVISIBLE : View.VISIBLE);
                        }
                    });
                }
            });
            builder.create().show();
    }

    /**
     * Used after a completed or cancelled request. The patron is not notified, and the button is
     * hidden only while the close request is outstanding.
     */
    private void onCloseClicked() {
        closeRequestButton.setVisibility(View.INVISIBLE);
        cancelPickup(false, true, new ResultCallback() {
            @Override
            public void onResult(boolean cancelled) {
                closeRequestButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Resets the timeline to the no-request state before the form slides in over the start panel.
     */
    private void showRequestForm() {
        showStatus(-1, null);
        slideViews(startView, requestView, false, null);
    }

    /**
     * The checkout parameter is read when the dialog is built and handed to the listener. With a
     * nonzero value, the listener skips the slide back and its callback switches tabs instead.
     */
    private void showReceivedConfirmation() {
        final boolean askToCheckout = LibrarySession.getInstance().getLibraryIntParameter("curbside_pickup_ask_patrons_to_checkout", 0) != 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.curbside_itemm_received_title));
        builder.setMessage(R.string.curbside_itemm_received_message);
        builder.setNegativeButton(R.string.curbside_itemm_received_no, null);
        builder.setPositiveButton(R.string.curbside_itemm_received_yes, new ReceivedConfirmListener(this, askToCheckout));
        builder.create().show();
    }

    /**
     * Hides the soft keyboard first, using whichever view currently holds focus; with no focused
     * view that step is skipped.
     */
    private void submitRequest() {
        Activity activity = getActivity();
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // The three texts are captured before the popup runs, so edits made while it is open do
        // not change what is sent.
        String email = emailEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String instructions = instructionsEdit.getText().toString();
        // Saved before validation, so the values persist even if validation or the request fails.
        // onCreateView prefers them over the profile email and phone.
        LibrarySession.getInstance().setPatronCurbsideEmail(email);
        LibrarySession.getInstance().setPatronCurbsidePhone(phone);
        runCurbsidePopup(new ValidationCallback() {
            @Override
            public void onValidated(boolean isValid, Hashtable<String, String> extraData) {
                // An invalid result does nothing; the form stays as it was.
                if (isValid) {
                    // The spinner takes the submit button's place while the request is in flight.
                    submitProgressBar.setVisibility(View.VISIBLE);
                    requestPickupButton.setVisibility(View.INVISIBLE);
                    LibrarySession.getInstance().createPickupRequest(email, phone, instructions, extraData, new ActionCallback() {
                        public void onResult(boolean success, String error) {
                            if (destroyed) return;
                            submitProgressBar.setVisibility(View.INVISIBLE);
                            ((MainActivity) getActivity()).hideLoading();
                            if (success) {
                                // Marks the received step before the slide, so the status panel
                                // shows it as it comes in.
                                showStatus(0, null);
                                slideViews(requestView, statusView, false, new DoneCallback() {
                                    @Override
                                    public void onDone() {
                                        // A slide that ends after onDestroy starts no poll.
                                        if (destroyed) return;
                                        // The button is restored only after the slide, then
                                        // polling starts from the received state.
                                        requestPickupButton.setVisibility(View.VISIBLE);
                                        schedulePoll();
                                    }
                                });
                            } else {
                                // On failure the form stays, the button returns and the server's
                                // error text is shown.
                                requestPickupButton.setVisibility(View.VISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.error_title));
                                builder.setMessage(error);
                                builder.setPositiveButton(R.string.error_ok, null);
                                builder.create().show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the class CurbsidePopup followed by the library code, e.g. code "ABC" gives
     * ca.caltedor.meescan.CurbsidePopupABC. It needs a public no-argument constructor and must
     * extend CurbsidePopup.
     */
    private void runCurbsidePopup(ValidationCallback callback) {
        // With the parameter at its default 0, the popup lookup is skipped and the request is
        // accepted with null extra data.
        boolean useExtra = LibrarySession.getInstance().getLibraryIntParameter("allow_extra_data_in_curbside_pickup", 0) != 0;
        if (useExtra) {
            String libraryCode = LibrarySession.getInstance().getLibraryCodeOrEmpty();
            if (libraryCode != null) {
                String fullName = "ca.caltedor.meescan.CurbsidePopup" + libraryCode;
                try {
                    Class popupClass = Class.forName(fullName);
                    Constructor constructor = popupClass.getConstructor();
                    CurbsidePopup popup = (CurbsidePopup)constructor.newInstance();
                    // From here the popup owns the callback; the return skips the default
                    // acceptance below. An exception thrown by validate itself is caught as well
                    // and also reaches that default acceptance.
                    popup.validate(getActivity(), callback);
                    return;
                } catch (Exception ex) {
                    // No library-specific popup; accept the request without extra data.
                }
            }
        }
        callback.onValidated(true, null);
    }

    /**
     * Invoked by slideViews once the animation has ended or been cancelled.
     */
    interface DoneCallback {
        void onDone();
    }

    /**
     * Moves both panels by the width of the current one over 200 ms. With a width of 400, a
     * forward slide takes curView from 0 to -400 and newView from 400 to 0; reversed takes curView
     * from 0 to 400 and newView from -400 to 0.
     */
    private void slideViews(final View curView, final View newView, boolean reversed, final DoneCallback done) {
        AnimatorSet anim = new AnimatorSet();
        // Both panels must be visible for the whole animation so the incoming one can be seen
        // sliding in.
        curView.setVisibility(View.VISIBLE);
        newView.setVisibility(View.VISIBLE);
        // Measured at call time. If the view has not been laid out yet, the width is 0 and nothing
        // moves; only the visibility swap at the end takes effect.
        int width = curView.getWidth();
        anim.playTogether(ObjectAnimator.ofFloat(curView, "x", 0, reversed ? width : -width),
                ObjectAnimator.ofFloat(newView, "x", reversed ? -width : width, 0));
        anim.setDuration(200);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The outgoing panel is hidden, and both are put back at x 0 so the next slide
                // starts from their layout position.
                curView.setVisibility(View.INVISIBLE);
                newView.setVisibility(View.VISIBLE);
                curView.setX(0);
                newView.setX(0);
                if (done != null) {
                    done.onDone();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled slide keeps the old panel and hides the new one, but still calls
                // done.
                curView.setVisibility(View.VISIBLE);
                newView.setVisibility(View.INVISIBLE);
                curView.setX(0);
                newView.setX(0);
                if (done != null) {
                    done.onDone();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    /**
     * First resets every step to the unselected colour, restores the completed texts that case 4
     * overwrites, hides all three buttons and clears the error ending. Each case then lights the
     * steps up to the current one. For example, status 2 sets progress 2.25, highlights the first
     * three steps and shows cancel. Any code outside -1 to 4 leaves the reset state.
     */
    private void showStatus(int status, String message) {
        int unselected = getResources().getColor(R.color.colorCurbsidePickupProgressBarBackground);
        int selected = getResources().getColor(R.color.colorCurbsideText);
        int error = getResources().getColor(R.color.colorCurbsidePickupProgressBarError);
        statusCode = status;
        statusMessage = message;
        statusReceivedTitle.setTextColor(unselected);
        statusReceivedDescription.setTextColor(unselected);
        statusInProgressTitle.setTextColor(unselected);
        statusInProgressDescription.setTextColor(unselected);
        statusInDeliveryTitle.setTextColor(unselected);
        statusInDeliveryDescription.setTextColor(unselected);
        statusCompletedTitle.setTextColor(unselected);
        statusCompletedDescription.setTextColor(unselected);
        statusCompletedTitle.setText(getResources().getString(R.string.curbside_status_completed));
        statusCompletedDescription.setText(getResources().getString(R.string.curbside_status_completed_description));
        cancelRequestButton.setVisibility(View.INVISIBLE);
        closeRequestButton.setVisibility(View.INVISIBLE);
        itemsReceivedButton.setVisibility(View.INVISIBLE);
        timeline.setErrorEnding(false);
        // -1: no request, 0: received, 1: in progress, 2: in delivery, 3: completed, 4: cancelled
        switch (status) {
            case -1:
                timeline.setProgress(0);
                break;
            case 0:
                timeline.setProgress(0.25f);
                statusReceivedTitle.setTextColor(selected);
                statusReceivedDescription.setTextColor(selected);
                cancelRequestButton.setVisibility(View.VISIBLE);
                itemsReceivedButton.setVisibility(isHideItemsEnabled() ? View.INVISIBLE : View.VISIBLE);
                break;
            case 1:
                timeline.setProgress(1.25f);
                statusReceivedTitle.setTextColor(selected);
                statusReceivedDescription.setTextColor(selected);
                statusInProgressTitle.setTextColor(selected);
                statusInProgressDescription.setTextColor(selected);
                cancelRequestButton.setVisibility(View.VISIBLE);
                itemsReceivedButton.setVisibility(isHideItemsEnabled() ? View.INVISIBLE : View.VISIBLE);
                break;
            case 2:
                timeline.setProgress(2.25f);
                statusReceivedTitle.setTextColor(selected);
                statusReceivedDescription.setTextColor(selected);
                statusInProgressTitle.setTextColor(selected);
                statusInProgressDescription.setTextColor(selected);
                statusInDeliveryTitle.setTextColor(selected);
                statusInDeliveryDescription.setTextColor(selected);
                cancelRequestButton.setVisibility(View.VISIBLE);
                itemsReceivedButton.setVisibility(isHideItemsEnabled() ? View.INVISIBLE : View.VISIBLE);
                break;
            case 3:
                timeline.setProgress(3);
                statusReceivedTitle.setTextColor(selected);
                statusReceivedDescription.setTextColor(selected);
                statusInProgressTitle.setTextColor(selected);
                statusInProgressDescription.setTextColor(selected);
                statusInDeliveryTitle.setTextColor(selected);
                statusInDeliveryDescription.setTextColor(selected);
                statusCompletedTitle.setTextColor(selected);
                statusCompletedDescription.setTextColor(selected);
                closeRequestButton.setVisibility(View.VISIBLE);
                break;
            // Only the last step changes, drawn in the error colour with the cancelled title and
            // the server's message in place of the completed texts.
            case 4:
                timeline.setProgress(3);
                timeline.setErrorEnding(true);
                statusCompletedTitle.setTextColor(error);
                statusCompletedDescription.setTextColor(error);
                statusCompletedTitle.setText(R.string.curbside_status_cancelled);
                statusCompletedDescription.setText(message);
                closeRequestButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * notifyPatron goes to the server. showMessage only decides whether the status panel slides
     * back to start before the callback runs. On failure the callback runs only when OK on the
     * error dialog is pressed.
     */
    final void cancelPickup(boolean notifyPatron, final boolean showMessage, final ResultCallback callback) {
        cancelProgressBar.setVisibility(View.VISIBLE);
        LibrarySession.getInstance().closePickupRequest(notifyPatron, new ActionCallback() {
            @Override
            public void onResult(boolean success, String error) {
                if (destroyed) return;
                cancelProgressBar.setVisibility(View.INVISIBLE);
                ((MainActivity)getActivity()).hideLoading();
                if (success) {
                    // Polling stops before the reset, so a pending poll cannot redraw the closed
                    // request.
                    stopPollTimer();
                    showStatus(-1, null);
                    if (showMessage) {
                        slideViews(statusView, startView, true, new DoneCallback() {
                            @Override
                            public void onDone() {
                                callback.onResult(true);
                            }
                        });
                    } else {
                        callback.onResult(true);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.error_title));
                    builder.setMessage(error);
                    builder.setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onResult(false);
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }


    /**
     * Drops any queued poll and starts location tracking. It then posts a fresh runnable after
     * refreshInterval seconds, for example 15 gives 15000 ms. Each successful fetch calls this
     * again, so only one poll is queued at a time.
     */
    private void schedulePoll() {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        MeescanApplication.instance.startTracking(getActivity());
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // A runnable that has been replaced or cleared since it was posted does nothing.
                if (this != pollRunnable) return;
                // The warning is shown when the application holds a last location and removed from
                // layout otherwise.
                locationWarning.setVisibility(MeescanApplication.instance.lastLocation != null ? View.VISIBLE : View.GONE);
                fetchStatus();
            }
        };
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler.postDelayed(pollRunnable, LibrarySession.getInstance().refreshInterval * 1000);
        }
    }

    /**
     * Also stops location tracking, which schedulePoll started.
     */
    private void stopPollTimer() {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable); //Remove any previous callback
        }
        pollRunnable = null;
        MeescanApplication.instance.stopTracking();
    }

    /**
     * A status other than -1 shows the status panel and keeps polling. Status -1 shows the start
     * panel and stops polling. A null status shows the start panel but leaves any poll timer
     * untouched.
     */
    private void fetchStatus() {
        LibrarySession.getInstance().loadActivePickupRequest(new StatusCallback() {
            @Override
            public void onResult(CurbsideStatus curbsideStatus, String error) {
                if (destroyed) return;
                loadingProgressBar.setVisibility(View.INVISIBLE);
                ((MainActivity)getActivity()).hideLoading();
                if (curbsideStatus != null) {
                    showStatus(curbsideStatus.status, curbsideStatus.message);
                    if (curbsideStatus.status != -1) {
                        startView.setVisibility(View.INVISIBLE);
                        requestView.setVisibility(View.INVISIBLE);
                        statusView.setVisibility(View.VISIBLE);
                        schedulePoll();
                    } else {
                        startView.setVisibility(View.VISIBLE);
                        requestView.setVisibility(View.INVISIBLE);
                        statusView.setVisibility(View.INVISIBLE);
                        stopPollTimer();
                    }
                } else {
                    startView.setVisibility(View.VISIBLE);
                    requestView.setVisibility(View.INVISIBLE);
                    statusView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void stopPolling() {
        stopPollTimer();
    }

    /**
     * Hides all panels and shows the loading spinner, resets the submit button state, then lets
     * fetchStatus pick the panel to show.
     */
    @Override
    public void showLoading() {
        this.startView.setVisibility(View.INVISIBLE);
        requestView.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.INVISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        submitProgressBar.setVisibility(View.INVISIBLE);
        requestPickupButton.setVisibility(View.VISIBLE);
        fetchStatus();
    }

    /**
     * Binds the views, prefills the contact fields and wires the buttons. Localized library texts
     * replace the layout defaults only when present. It ends by creating a fresh poll handler.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_curbside_pickup, container, false);

        if (v != null) {
            startView = v.findViewById(R.id.startView);
            requestView = v.findViewById(R.id.requestView);
            statusView = v.findViewById(R.id.statusView);
            introText = v.findViewById(R.id.introText);
            loadingProgressBar = v.findViewById(R.id.loadingActivityProgressBar);
            getStartedButton = v.findViewById(R.id.getStarted);
            emailEdit = v.findViewById(R.id.emailEdit);
            phoneEdit = v.findViewById(R.id.phoneEdit);
            instructionsTitle = v.findViewById(R.id.instructionsTitle);
            instructionsEdit = v.findViewById(R.id.instructionsEdit);
            requestPickupButton = v.findViewById(R.id.requestPickup);
            submitProgressBar = v.findViewById(R.id.submitProgressBar);
            statusReceivedTitle = v.findViewById(R.id.statusReceivedTitle);
            statusReceivedDescription = v.findViewById(R.id.statusReceivedDescription);
            statusInProgressTitle = v.findViewById(R.id.statusInProgressTitle);
            statusInProgressDescription = v.findViewById(R.id.statusInProgressDescription);
            statusInDeliveryTitle = v.findViewById(R.id.statusInDeliveryTitle);
            statusInDeliveryDescription = v.findViewById(R.id.statusInDeliveryDescription);
            statusCompletedTitle = v.findViewById(R.id.statusCompletedTitle);
            statusCompletedDescription = v.findViewById(R.id.statusCompletedDescription);
            timeline = v.findViewById(R.id.timeline);
            itemsReceivedButton = v.findViewById(R.id.itemsReceived);
            cancelRequestButton = v.findViewById(R.id.cancelRequest);
            closeRequestButton = v.findViewById(R.id.closeRequest);
            cancelProgressBar = v.findViewById(R.id.cancelProgressBar);
            locationWarning = v.findViewById(R.id.locationWarning);
        }
        // All panels start hidden; showLoading and fetchStatus decide which one to show.
        startView.setVisibility(View.INVISIBLE);
        requestView.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.INVISIBLE);
        String email = LibrarySession.getInstance().getPatronCurbsideEmail();
        // The curbside-specific email wins; the profile email is used only when none was saved.
        // The phone number follows the same rule.
        if (email == null) email = LibrarySession.getInstance().patronEmail;
        emailEdit.setText(email);
        String phone = LibrarySession.getInstance().getPatronCurbsidePhone();
        if (phone == null) phone = LibrarySession.getInstance().phoneNumber;
        phoneEdit.setText(phone);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRequestForm();
            }
        });
        requestPickupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        });

        closeRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        cancelRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelConfirmation();
            }
        });

        itemsReceivedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReceivedConfirmation();
            }
        });

        // Submitting is possible only with non-empty pickup instructions; the watcher below
        // updates the state after every edit.
        requestPickupButton.setEnabled(false);
        String s = LibrarySession.getInstance().getTextForLocale("kiosk_curbside_intro");
        if (s != null) {
            introText.setText(s);
        }
        s = LibrarySession.getInstance().getTextForLocale("kiosk_curbside_location_title");
        if (s != null) {
            instructionsTitle.setText(s);
        }
        s = LibrarySession.getInstance().getTextForLocale("kiosk_curbside_location_example");
        if (s != null) {
            instructionsEdit.setHint(s);
        }
        instructionsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                requestPickupButton.setEnabled(!instructionsEdit.getText().toString().isEmpty());
            }
        });

        // Drops a poll queued on a handler from an earlier view before a new handler replaces it.
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable); //Remove any previous callback
        }
        pollRunnable = null;
        pollHandler = new Handler();
        return v;
    }

    @Override
    public void onDestroy() {
        // The destroyed flag makes later replies do nothing; the pending poll and tracking are
        // stopped as well.
        super.onDestroy();
        stopPollTimer();
        destroyed = true;
    }
}
