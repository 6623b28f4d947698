package cz.dorvezo.softphone.call;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.softphone.widget.ShapedImageView;

import java.util.Arrays;
import java.util.UUID;

/**
 * The call screen: who the selected call is with, its state, and the in-call controls. It follows
 * every call-state change and closes when no call is left.
 */
public class CallActivity extends Activity implements CallControlsView.CallControlListener {
    private TextView mRemoteView;
    private TextView mStateView;
    private CallControlsView mControls;

    private final Listeners.OnCallStateChanged mListener = (event, state) -> updateCallControls();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_screen);
        mRemoteView = findViewById(R.id.call_remote);
        mStateView = findViewById(R.id.call_state);
        mControls = findViewById(R.id.call_controls);
        mControls.setCallControlListener(this);
        mControls.setOnKeypadButtonClickListener(this::showKeypad);
        ((ShapedImageView) findViewById(R.id.avatar)).setAvatar(
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_avatar), AndroidUtil.getColor(R.color.avatar_band));
        findViewById(R.id.call_info_btn).setOnClickListener(v -> new CallInfoDialog().show(getSupportFragmentManager(), "call_info"));
        Instance.Calls.addListener(mListener);
        updateCallControls();
    }

    @Override
    protected void onDestroy() {
        Instance.Calls.removeListener(mListener);
        AndroidUtil.handler.removeCallbacks(mControls.mRefreshRunnable);
        super.onDestroy();
        // Closed when the calls ended: the overlay goes too.
        InCallOverlayManager.getInstance().update();
    }

    /**
     * Back in front, the screen replaces the overlay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        InCallOverlayManager.getInstance().update();
    }

    /**
     * Out of the front during a call, the overlay takes its place.
     */
    @Override
    protected void onStop() {
        super.onStop();
        InCallOverlayManager.getInstance().update();
    }

    /**
     * Keeps the selected call while it goes on, else selects the newest call going on.
     */
    @Override
    public void updateCallControls() {
        String[] conferences = Instance.Calls.Conferences.list();
        if (conferences.length == 0) {
            finishCallScreen();
            return;
        }
        CallUtil.sConferences = Arrays.asList(conferences);
        CallEvent event = CallUtil.sSelectedEvent;
        if (event == null || Instance.Calls.getState(event).isTerminal()) {
            CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferences[conferences.length - 1]);
            event = calls[calls.length - 1];
            CallUtil.sSelectedEvent = event;
        }
        CallUtil.sConferenceSelected = CallUtil.isConference(event);
        Call.State state = Instance.Calls.getState(event);
        mRemoteView.setText(event.getRemoteUser());
        mStateView.setText(state.name());
        // Only an established call can be held, recorded, joined or transferred.
        boolean established = state == Call.State.Established;
        mControls.updateControls(event, new CallStates(established, established, established, established));
    }

    /**
     * A conference counts as held while no conference is active, as its hold button shows.
     */
    @Override
    public void onHoldClicked() {
        CallEvent event = CallUtil.sSelectedEvent;
        if (CallUtil.sConferenceSelected) {
            boolean hold = Instance.Calls.Conferences.getActive() != null;
            for (CallEvent call : Instance.Calls.Conferences.getCalls(event)) {
                Instance.Calls.hold(call, hold);
            }
        } else {
            Instance.Calls.hold(event, Instance.Calls.isHeld(event).local != Call.HoldState.Held);
        }
    }

    @Override
    public void onRecordClicked() {
        CallEvent event = CallUtil.sSelectedEvent;
        Instance.Calls.record(event, Instance.Calls.isRecording(event) != Call.RecordingStatus.Recording);
    }

    @Override
    public void onTransferClicked() {
        CallEvent event = CallUtil.sSelectedEvent;
        showNumberDialog(R.string.lbl_transfer, number -> Instance.Calls.transfer(event, number));
    }

    /**
     * Joins the selected call's other side with the newest call outside its conference.
     */
    @Override
    public void onAttTransferClicked() {
        CallEvent other = otherCall();
        if (other != null) {
            Instance.Calls.attendedTransfer(CallUtil.sSelectedEvent, other);
        }
    }

    /**
     * Join moves the other conference's calls into the selected one's; with one conference, or
     * on a selected conference's "add call" button, it calls a typed number.
     */
    @Override
    public void onJoinClicked() {
        CallEvent event = CallUtil.sSelectedEvent;
        CallEvent other = otherCall();
        if (other != null && !CallUtil.sConferenceSelected) {
            TelecomUtil.moveCalls(Instance.Calls.Conferences.getConference(other), Instance.Calls.Conferences.getConference(event));
            return;
        }
        showNumberDialog(R.string.lbl_add_call, number -> Instance.Calls.call(event.getAccountName(), number));
    }

    /**
     * Each call of the selected conference but the first goes to a conference of its own.
     */
    @Override
    public void onSplitClicked() {
        CallEvent[] calls = Instance.Calls.Conferences.getCalls(CallUtil.sSelectedEvent);
        for (int i = 1; i < calls.length; i++) {
            Instance.Calls.Conferences.move(calls[i], UUID.randomUUID().toString());
        }
    }

    @Override
    public void finishCallScreen() {
        CallUtil.sSelectedEvent = null;
        finish();
    }

    /**
     * The digits typed go to the selected call as DTMF tones.
     */
    private void showKeypad() {
        showNumberDialog(R.string.lbl_keypad, null).setFilters(new InputFilter[] {(source, start, end, dest, dstart, dend) -> {
            Instance.Calls.sendDtmf(CallUtil.sSelectedEvent, source.subSequence(start, end).toString());
            return null;
        }});
    }

    /**
     * Shows a dialog to type a number in; without a listener it only has a close button.
     * @return the number field.
     */
    private EditText showNumberDialog(int titleResId, NumberListener listener) {
        EditText number = new EditText(this);
        number.setId(android.R.id.edit);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(titleResId).setView(number);
        if (listener == null) {
            builder.setPositiveButton(R.string.lbl_close, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onNumber(number.getText().toString()))
                    .setNegativeButton(R.string.cancel, null);
        }
        builder.show();
        return number;
    }

    private interface NumberListener {
        void onNumber(String number);
    }

    /**
     * @return the newest call going on outside the selected call's conference, or null.
     */
    private static CallEvent otherCall() {
        String selected = Instance.Calls.Conferences.getConference(CallUtil.sSelectedEvent);
        CallEvent other = null;
        for (String conference : CallUtil.sConferences) {
            if (!conference.equals(selected)) {
                CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
                other = calls[calls.length - 1];
            }
        }
        return other;
    }
}
