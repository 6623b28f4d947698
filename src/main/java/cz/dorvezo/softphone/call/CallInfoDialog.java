/*
 * Shows a dialog with details of the call in CallUtil.sSelectedEvent: state, account, diversion
 * label and, for plain calls, codec, network interface, signal bars, jitter, packet loss and
 * round-trip time. onCreateDialog fills the views through refresh, which then reposts itself on
 * AndroidUtil.handler every second, and registers the dialog with Instance.Calls. A terminal call
 * state dismisses the dialog. onDismiss removes the pending refresh and the listener.
 */
package cz.dorvezo.softphone.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

public class CallInfoDialog extends DialogFragment implements Listeners.OnCallStateChanged {
  private CallInfoItem mSignalStrengthView;
  private CallInfoItem mCallStateView;
  private CallInfoItem mNetworkView;
  private CallInfoItem mCodecView;
  private CallInfoItem mAccountView;
  private CallInfoItem mCalledLabelView;
  private CallInfoItem mJitterView;
  private CallInfoItem mPacketLossView;
  private CallInfoItem mRoundTripTimeView;

  final Runnable mRefreshRunnable = this::refresh;

  /**
   * -1 matches no event type, so the first refresh always sets row visibility.
   */
  private int mLastCallType = -1;

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    LayoutInflater inflater = LayoutInflater.from(getContext());
    View view = inflater.inflate(R.layout.call_info_screen, null);
    mSignalStrengthView = view.findViewById(R.id.signal_strength);
    mCallStateView = view.findViewById(R.id.call_state);
    mNetworkView = view.findViewById(R.id.network);
    mCodecView = view.findViewById(R.id.codecs);
    mAccountView = view.findViewById(R.id.account);
    mCalledLabelView = view.findViewById(R.id.called_label);
    mJitterView = view.findViewById(R.id.jitter);
    mPacketLossView = view.findViewById(R.id.packet_loss);
    mRoundTripTimeView = view.findViewById(R.id.round_trip_time);

    // refresh needs the views found above, and this call starts the one-second loop.
    refresh();
    Instance.Calls.addListener(this);

    builder.setView(view);
    builder.setPositiveButton(AndroidUtil.getString(R.string.lbl_close), (dialog, id) -> {
      dialog.dismiss();
    });

    AlertDialog result = builder.create();

    ViewUtil.setDialogShowListener(result);

    return result;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Both are undone here; otherwise the refresh loop and the state callbacks would go on after
    // the dialog closes.
    AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
    Instance.Calls.removeListener(this);
    super.onDismiss(dialog);
  }

  @Override
  public void onCallStateChanged(@NonNull CallEvent event , @NonNull Call.State newState) {
    // Each listed end or failure state closes the dialog; other states are ignored, and the next
    // refresh shows them.
    switch (newState) {
      case Error:
      case Busy:
      case Terminated:
      case IncomingRejected:
      case IncomingMissed:
      case IncomingAnsweredElsewhere:
      case IncomingForwarded:
      case Unauthorized:
        dismiss();
        break;
      default:
        break;
    }
  }

  public void refresh() {
    if(CallUtil.sSelectedEvent == null) {
      return;
    }

    CallEvent event = CallUtil.sSelectedEvent;

    setCallState(event);

    mAccountView.setInfoText(event.getAccountName());

    String diversion = event.getAttribute("Diversion");
    // The label is only overwritten when a Diversion attribute is present, so an empty one keeps
    // the previous text.
    if (!TextUtils.isEmpty(diversion)) {
      mCalledLabelView.setInfoText(diversion);
    }

    int type = event.getType();

    if(type == CallEvent.TYPE_CALL) {
      Call.Statistics statistics = Instance.Calls.getStatistics(event);
      setCodec(event);
      // maxJitter is rounded to the nearest integer before it becomes a bar count.
      setBars( signalBarsFromPacketLoss(statistics.jitterBufferPacketLossPercentage, (int)(statistics.maxJitter + 0.5)));
      String networkInterfaceName = Types.getString(event.transients.get("netInterfaceName"));
      mNetworkView.setInfoText(TextUtils.isEmpty(networkInterfaceName) ? getString(R.string.lbl_na): networkInterfaceName);
      mNetworkView.setInfoContentDescription(TextUtils.isEmpty(networkInterfaceName) ? getString(R.string.lbl_na_cd) : networkInterfaceName);
      mJitterView.setInfoText(String.format(LocaleUtil.getDefaultFormatLocale(), "%d ms", statistics.meteredNetworkJitter / 1000));
      mPacketLossView.setInfoText(getString(R.string.pkt_loss_info, statistics.jitterBufferPacketLossPercentage));
      // A negative average is shown as lbl_na, and its spoken description uses lbl_na_cd.
      mRoundTripTimeView.setInfoText(statistics.avgRoundTripTimeInMilliseconds >= 0 ? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", statistics.avgRoundTripTimeInMilliseconds) : getString(R.string.lbl_na));
      mRoundTripTimeView.setInfoContentDescription(statistics.avgRoundTripTimeInMilliseconds >= 0 ? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", statistics.avgRoundTripTimeInMilliseconds) : getString(R.string.lbl_na_cd));
    }

    // Row visibility changes only when the event type changes, not on every tick.
    if (type != mLastCallType) {
      mLastCallType = type;
      updateViewsForEventType(type);
    }

    // Reached only while an event is selected; once none is, refresh returns early and the loop
    // ends.
    AndroidUtil.handler.postDelayed(mRefreshRunnable, 1000);
  }

  private void updateViewsForEventType(int type) {
    // Any type other than TYPE_CALL hides all media-statistics rows.
    int visibility = type == CallEvent.TYPE_CALL ? View.VISIBLE : View.GONE;
    mJitterView.setVisibility(visibility);
    mPacketLossView.setVisibility(visibility);
    mRoundTripTimeView.setVisibility(visibility);
    mCodecView.setVisibility(visibility);
    mNetworkView.setVisibility(visibility);
    mSignalStrengthView.setVisibility(visibility);
  }

  private void setCallState(CallEvent event) {
    Call.State state = Instance.Calls.getState(CallUtil.sSelectedEvent);
    Call.HoldStates hold = Instance.Calls.isHeld(event);
    // Local hold takes precedence over remote hold; with neither, the state enum's toString is
    // shown.
    if( hold.local == Call.HoldState.Held) {
      mCallStateView.setInfoText(getString(R.string.on_hold));
    }
    else {
      if (hold.remote == Call.HoldState.Held) {
        mCallStateView.setInfoText(getString(R.string.placed_on_hold));
      } else {
        mCallStateView.setInfoText(state.toString());
      }
    }
  }

  private void setCodec(@NonNull CallEvent callEvent) {
    String codec = null;
    // Joins audio and video codec names as audio/video, so audio A and video V give A/V. If only
    // one is found it is shown alone, and with none the N/A strings are used.
    Json codecs = callEvent.transients.get("codecs");
    if (codecs != null) {
      {
        Json available = codecs.asDict().get("audio");
        if (available != null) {
          codec = getCodec(available, Instance.System.getAudioCodecs());
        }
      }

      {
        Json available = codecs.asDict().get("video");
        if (available != null) {
          String videoCodec = getCodec(available, Instance.System.getVideoCodecs());

          if (codec == null)
            codec = videoCodec;
          else if (videoCodec != null)
            codec = String.format("%s/%s", codec, videoCodec);
        }
      }
    }

    if (codec == null) {
      codec = getString(R.string.lbl_na);
      mCodecView.setInfoText(codec);
      mCodecView.setInfoContentDescription(getString(R.string.lbl_na_cd));
    }
    else {
      mCodecView.setInfoText(codec);
      mCodecView.setInfoContentDescription(codec);
    }
  }

  @Nullable
  private String getCodec (@NonNull Json choice, @NonNull CodecInfo[] availableCodecs) {
    // Reads the "out" entry as a string and matches it against each payloadNumber, returning the
    // first match's short name, or null.
    String media = Types.getString(choice.asDict().get("out"));
    for(CodecInfo ci: availableCodecs) {
      if(ci.payloadNumber.equals(media))
        return ci.displayNameShort;
    }
    return null;
  }

  /**
   * Each full 40 of max jitter and each full 5 percent of loss add one to quality, and bars fall
   * as quality rises. For example, jitter 85 and loss 7 give 2 + 1 = 3, which is 4 bars; 100
   * percent loss returns 0 at once.
   */
  private int signalBarsFromPacketLoss(int packetLoss, int maxJitter) {
    int level = 0;
    if (packetLoss == 100) { // if packetloss == 100% -> nosignal
      return level;
    }
    int quality = (maxJitter / 40) + (packetLoss / 5);
    if (quality < 2) {
      level = 5;
    }
    else if(quality < 4) {
      level = 4;
    }
    else if(quality < 5) {
      level = 3;
    }
    else if(quality < 6) {
      level = 2;
    }
    else {
      level = 1;
    }
    return level;
  }

  public void setBars( int value) {
    // Values outside 1 to 5 show signal_0, while the description still carries the raw number.
    int id = R.drawable.signal_0;
    switch (value) {
      case 1:
        id = R.drawable.signal_1;
        break;
      case 2:
        id = R.drawable.signal_2;
        break;
      case 3:
        id = R.drawable.signal_3;
        break;
      case 4:
        id = R.drawable.signal_4;
        break;
      case 5:
        id = R.drawable.signal_5;
        break;
      case 0:
      default:
        break;
    }
    mSignalStrengthView.setInfoDrawable(id, String.valueOf(value));
  }
}
