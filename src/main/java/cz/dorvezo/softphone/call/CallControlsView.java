/*
 * Shows the in-call control strip: a pager of pages holding action buttons, jitter and packet-loss
 * readouts, and microphone and playback boost sliders. Button taps go to a CallControlListener or
 * OnKeypadButtonClickListener supplied by the host. The host calls updateControls with an event
 * and its CallStates. That method reads CallUtil's static selection and conference fields and
 * Instance.Calls to set button visibility, titles and highlights. It then calls updateStats, which
 * keeps redrawing the statistics through AndroidUtil.handler.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.widget.BaseSlider;
import cz.dorvezo.widget.ContinuousSlider;

import java.util.ArrayList;

public class CallControlsView extends RelativeLayout {
	private ViewPager mPager;
	private TextView mJitterView;
	private TextView mPacketLossView;
	private CallControlButton mButtonKeypad;
	private CallControlButton mHoldButton;
	private CallControlButton mRecordButton;
	private CallControlButton mTransferButton;
	private CallControlButton mJoinButton;
	private CallControlButton mSplitButton;
	private CallControlButton mAttTransferButton;
	private FrameLayout mJoinSplitView;
	private CallControlListener mCallControlListener;
  private OnKeypadButtonClickListener mOnKeypadButtonClickListener;

  /**
   * Colour the record button pulses with while recording; it is read once in the constructor.
   */
  private int mRecordButtonColor;

	/**
	 * updateStats posts this runnable again each time it runs, replacing any pending one, so a single
	 * refresh runs every 2 s. The loop stops when no event is selected or the call screen is destroyed.
	 */
	final Runnable mRefreshRunnable = this::updateStats;

	public CallControlsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's views as children of this view, so the
		// findViewById calls below find the buttons.
		View root = inflater.inflate(R.layout.call_controls, this);

		mPager = findViewById(R.id.pager);

    // The adapter must be built after inflation because it takes the pager's existing children as
    // its pages.
    mPager.setAdapter(new WorkspaceAdapter(mPager));

		mJitterView = findViewById(R.id.jitter);
    mPacketLossView = findViewById(R.id.packet_loss);

    mButtonKeypad = findViewById(R.id.keypad_btn);
    mHoldButton = findViewById(R.id.hold_btn);
		mRecordButton = findViewById(R.id.recording_btn);
		mTransferButton = findViewById(R.id.transfer_btn);
		mJoinButton = findViewById(R.id.join_btn);
		mSplitButton = findViewById(R.id.split_btn);
		mAttTransferButton = findViewById(R.id.att_transfer_btn);
		mJoinSplitView = root.findViewById(R.id.join_split_view);

    mButtonKeypad.setOnClickListener(mKeypadClickListener);
		mHoldButton.setOnClickListener(mHoldClickListener);
		mRecordButton.setOnClickListener(mRecordClickListener);
		mTransferButton.setOnClickListener(mTransferClickListener);
		mAttTransferButton.setOnClickListener(mAttTransferClickListener);
		mJoinButton.setOnClickListener(mJoinClickListener);
		mSplitButton.setOnClickListener(mSplitClickListener);

    mRecordButtonColor = AndroidUtil.getColor(R.color.record_color);

    DrawableUtil.setButtonAlpha(mJoinButton, 153);

    setUpSeekBars();
	}

	/**
	 * Binds each boost slider to its GuiContext value, shifted by 7 so that a stored boost b sits
	 * at position b+7 under the maximum of 15. For example, boost 0 shows at 7 and boost -3 shows
	 * at 4. A slider missing from the layout is skipped.
	 */
	public void setUpSeekBars() {
		final ContinuousSlider inSeekBar = findViewById(R.id.input_boost_seek_bar);
		final ContinuousSlider outSeekBar = findViewById(R.id.output_boost_seek_bar);
		if(inSeekBar != null) {
			inSeekBar.setMax(15);
			inSeekBar.setProgress(GuiContext.instance().volumeBoostMicrophone.get() + 7);
			inSeekBar.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
				@Override
				public void onProgressChanged(BaseSlider slider, float value, boolean fromUser) {
					// Every change, from the user or not, is written back at once; the float is
					// truncated and then shifted, so position 12.6 stores 5.
					GuiContext.instance().volumeBoostMicrophone.set((int)value - 7);
				}

				@Override
				public void onStartTracking(BaseSlider slider) {

				}

				@Override
				public void onStopTracking(BaseSlider slider) {
				}
			});
		}
		if(outSeekBar != null) {
			outSeekBar.setMax(15);
			outSeekBar.setProgress(GuiContext.instance().volumeBoostPlayback.get() + 7);
			outSeekBar.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
				@Override
				public void onProgressChanged(BaseSlider slider, float value, boolean fromUser) {
					GuiContext.instance().volumeBoostPlayback.set((int)value - 7);
				}

				@Override
				public void onStartTracking(BaseSlider slider) {

				}

				@Override
				public void onStopTracking(BaseSlider slider) {
				}
			});
		}
	}

	/**
	 * Sets one top margin on this view and on the transfer, join, split and attended-transfer
	 * buttons by changing their existing params objects. This view's parent must give it
	 * LinearLayout.LayoutParams, or the cast throws ClassCastException.
	 */
	public void setMargins(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
		lp.topMargin = margin;
		setMargins(mTransferButton.getLayoutParams(), margin);
		setMargins(mJoinButton.getLayoutParams(), margin);
		setMargins(mSplitButton.getLayoutParams(), margin);
		setMargins(mAttTransferButton.getLayoutParams(), margin);
	}

	private void setMargins(ViewGroup.LayoutParams lp, int margin) {
		// getLayoutParams returns the base type, so this overload is picked at compile time and
		// then dispatches again by runtime type. Here LayoutParams means
		// RelativeLayout.LayoutParams, and params of any other class are left unchanged.
		if(lp instanceof LayoutParams) {
			setMargins((RelativeLayout.LayoutParams)lp, margin);
		}
		if(lp instanceof FrameLayout.LayoutParams) {
			setMargins((FrameLayout.LayoutParams)lp, margin);
		}
	}

	private void setMargins(RelativeLayout.LayoutParams lp, int margin) {
		lp.topMargin = margin;
	}

	private void setMargins(FrameLayout.LayoutParams lp, int margin) {
		lp.topMargin = margin;
	}

	public void updateControls(
					CallEvent event,
					CallStates states
	) {
		// A null states changes nothing and does not restart the statistics refresh.
		if (states == null)
			return;

		if(states.hold) {
      boolean holdState;
      // With a whole conference selected, the hold highlight means no conference is active,
      // instead of the call's local hold state.
      if(CallUtil.isConference(event) && CallUtil.sConferenceSelected) {
        holdState = Instance.Calls.Conferences.getActive() == null;
      }
      else {
        holdState = Instance.Calls.isHeld(event).local == Call.HoldState.Held;
      }
      changeHoldState(holdState);
		}
		if(states.record) {
			changeRecordState(Instance.Calls.isRecording(event));
		}

    // When states.conference is false this hides the join button; when it is true, the block below
    // decides its visibility instead.
    mJoinButton.setVisibility(states.conference ? View.VISIBLE: View.GONE);
		// With more than one entry in CallUtil.sConferences the button merges calls; with zero or
		// one it offers to add a call.
		if(CallUtil.sConferences.size() > 1) {
      changeTitleAndIcon(mJoinButton, R.string.lbl_join, R.drawable.ic_call_merge_48dp);
		}
		else {
      changeTitleAndIcon(mJoinButton, R.string.lbl_add_call, R.drawable.ic_add_white_48dp);
		}
		if(states.conference) {
			CallEvent callEvent = CallUtil.sSelectedEvent;
			boolean conference = CallUtil.isConference(callEvent);
			// A selected conference shows split in place of join; a single call shows join and
			// hides split.
			mSplitButton.setVisibility(conference ? View.VISIBLE: View.GONE);
			mJoinButton.setVisibility(!conference ? View.VISIBLE: View.GONE);
		}
    // With a whole conference selected, the transfer slot becomes a second add-call button wired
    // to the join handler. Otherwise it is rebound to transfer, so its listener is swapped on each
    // run.
    if(CallUtil.isConference(CallUtil.sSelectedEvent) && CallUtil.sConferenceSelected) {
      mTransferButton.setOnClickListener(mJoinClickListener);
      changeTitleAndIcon(mTransferButton, R.string.lbl_add_call, R.drawable.ic_add_white_48dp);
    }
    else {
      mTransferButton.setOnClickListener(mTransferClickListener);
      changeTitleAndIcon(mTransferButton, R.string.lbl_transfer, R.drawable.ic_call_transfer_48dp);
    }

		mRecordButton.setVisibility(states.record ? View.VISIBLE: View.GONE);
		// INVISIBLE keeps the space of both transfer buttons in the layout, while a hidden record
		// button collapses with GONE.
		mTransferButton.setVisibility(states.transfer ? View.VISIBLE : View.INVISIBLE);
		mAttTransferButton.setVisibility(states.transfer ? View.VISIBLE : View.INVISIBLE);

		updateStats();
	}

	/**
	 * Statistics are read only for events of TYPE_CALL. The refresh is still rescheduled for any
	 * selected event.
	 */
	public void updateStats() {
		if (CallUtil.sSelectedEvent == null) {
			return;
		}

		final CallEvent event = CallUtil.sSelectedEvent;
		if(event != null && event.getType() == CallEvent.TYPE_CALL) {
      final Call.Statistics statistics = Instance.Calls.getStatistics(event);

      String jitter = AndroidUtil.getString(R.string.lbl_na);
      // Dividing by 1000 and truncating gives the whole-millisecond value, so 25400 becomes 25. A
      // result of 0, or 1000 and above, shows the lbl_na text.
      int meteredJitterMs  = (int)(statistics.meteredNetworkJitter / 1000d);
      if (meteredJitterMs > 0 && meteredJitterMs < 1000) {
        jitter = AndroidUtil.getString(R.string.lbl_jitter_value, meteredJitterMs);
      }

      mJitterView.setText(AndroidUtil.getString(R.string.lbl_jitter_template, AndroidUtil.getString(R.string.lbl_jitter), jitter));
      mPacketLossView.setText(AndroidUtil.getString(R.string.lbl_packet_loss_template, AndroidUtil.getString(R.string.lbl_packet_loss), statistics.jitterBufferPacketLossPercentage));
    }
		AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
		AndroidUtil.handler.postDelayed(mRefreshRunnable, 2000);
	}

	public void changeHoldState(Call.HoldStates state) {
		changeHoldState(state.local == Call.HoldState.Held);
	}

	/**
	 * A held call gets the button's pressed colour as its background; otherwise the normal colour
	 * is restored.
	 */
	public void changeHoldState(boolean hold) {
		int color;
		if(hold) {
			color = mHoldButton.getPressedColor();
		}
		else {
			color = mHoldButton.getColor();
		}
		mHoldButton.setButtonBackground(color);
	}

	/**
	 * Only Recording starts the pulse; any other status, null included, stops it.
	 */
	public void changeRecordState(Call.RecordingStatus state) {
		if(state == Call.RecordingStatus.Recording) {
			startRecordButtonAnimation();
		}
		else {
			stopRecordButtonAnimation();
		}
	}

	public void setCallControlListener (CallControlListener listener) {
		mCallControlListener = listener;
	}

  public void setOnKeypadButtonClickListener (OnKeypadButtonClickListener listener) {
    // A null listener dims the keypad button to half opacity and makes it unclickable; any
    // listener restores both.
    mButtonKeypad.setAlpha(listener == null ? 0.5f : 1f);
    mButtonKeypad.setClickable(listener != null);

    mOnKeypadButtonClickListener = listener;
  }

	View.OnClickListener mKeypadClickListener = v -> {
    // Without a listener the tap does nothing. Under TalkBack, accessibility focus on the keypad
    // button is cleared before the callback runs.
    if (mOnKeypadButtonClickListener != null) {
      clearKeypadButtonAccessibilityFocus();
      mOnKeypadButtonClickListener.onKeypadButtonClick();
    }
  };

  /**
   * Each handler below forwards one tap to mCallControlListener; transfer and attended transfer
   * skip the call when no listener is set.
   */
  View.OnClickListener mHoldClickListener = v -> {
		mCallControlListener.onHoldClicked();
	};
	View.OnClickListener mRecordClickListener = v -> {
		mCallControlListener.onRecordClicked();
	};
	View.OnClickListener mTransferClickListener = v -> {
		if(mCallControlListener != null) {
      mCallControlListener.onTransferClicked();
    }
	};
  View.OnClickListener mAttTransferClickListener = v -> {
    if(mCallControlListener != null) {
      mCallControlListener.onAttTransferClicked();
    }
  };
	View.OnClickListener mJoinClickListener = v -> {
		mCallControlListener.onJoinClicked();
	};
	View.OnClickListener mSplitClickListener = v -> {
		mCallControlListener.onSplitClicked();
	};

  private void clearKeypadButtonAccessibilityFocus() {
    if (Util.isTalkBackEnabled()) {
      mButtonKeypad.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
    }
  }

	public void stopRecordButtonAnimation() {
		mRecordButton.stopBackgroundAnimation();
	}

	public void startRecordButtonAnimation() {
		mRecordButton.playBackgroundAnimation(mRecordButtonColor);
	}

  private void changeTitleAndIcon(CallControlButton actionButton, int titleResId, int drawableResId) {
    String title = AndroidUtil.getString(titleResId);
    // Keeps the spoken description equal to the visible title whenever a button's role changes.
    actionButton.setContentDescription(title);
    actionButton.setActionTitle(title);
    actionButton.setActionDrawable(AndroidUtil.getDrawable(drawableResId));
  }

  /**
   * Creates no pages: the constructor takes the pager's inflated children in order and tags each
   * with its index.
   */
  public static final class WorkspaceAdapter extends PagerAdapter {
		private final ArrayList<View> mViews;

		public WorkspaceAdapter(ViewPager pager) {
			int count = pager.getChildCount();
			mViews = new ArrayList<>(count);
			for(int i=0; i< count; i++ ) {
				View v = pager.getChildAt(i);
				v.setTag(i);
				mViews.add(v);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view is already a child of the container, so it is only made visible and
			// returned as its own page key, which isViewFromObject matches by identity.
			View view = mViews.get(position);
			view.setVisibility(VISIBLE);
			return view;
		}
		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}
	}

	public interface CallControlListener {
		void updateCallControls();
		void onHoldClicked();
		void onRecordClicked();
		void onTransferClicked();
    void onAttTransferClicked();
		void onJoinClicked();
		void onSplitClicked();
		void finishCallScreen();
	}

  public interface OnKeypadButtonClickListener {
    void onKeypadButtonClick();
  }
}
