package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;

import org.json.JSONException;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the Java face of the native SIP/media engine, which can't be had here. It keeps
 * calls and conferences in memory, moves them between Call.States when the app or a run asks,
 * tells the listeners of each change, and keeps Settings in SharedPreferences. The members under
 * "the network" let a run play the other side: ring an incoming call, change a call's state, set
 * its statistics, hold from the remote side, read the DTMF digits that reached it.
 */
public class Instance {
    public enum State {
        Inactive,
        Active
    }

    /**
     * The preferences the engine was started with; null while it is stopped.
     */
    public static Object preferences;

    private static Context sContext;

    /**
     * Starts the engine afresh: no calls, no listeners.
     */
    public static void start(Context context, Object startPreferences) {
        sContext = context.getApplicationContext();
        preferences = startPreferences;
        Calls.sCalls.clear();
        Calls.sListeners.clear();
    }

    public static void stop() {
        preferences = null;
        Calls.sCalls.clear();
    }

    public static class Settings {
        public static String getPrivateValue(String hive, String key) {
            return preferences().getString(hive + "/" + key, null);
        }

        public static void setPrivateValue(String hive, String key, String value) {
            preferences().edit().putString(hive + "/" + key, value).apply();
        }

        private static SharedPreferences preferences() {
            return sContext.getSharedPreferences("engine_settings", Context.MODE_PRIVATE);
        }
    }

    public static class System {
        private static final CodecInfo[] AUDIO = {
                new CodecInfo("111", "Opus"), new CodecInfo("9", "G722"),
                new CodecInfo("8", "PCMA"), new CodecInfo("0", "PCMU")};
        private static final CodecInfo[] VIDEO = {
                new CodecInfo("96", "VP8"), new CodecInfo("97", "H264")};

        public static CodecInfo[] getAudioCodecs() {
            return AUDIO.clone();
        }

        public static CodecInfo[] getVideoCodecs() {
            return VIDEO.clone();
        }
    }

    /**
     * Busy-lamp (presence) states of remote uris as each account's subscription reports them.
     */
    public static class BusyLamp {
        public enum State {
            Unknown,
            Idle,
            Busy,
            Error
        }

        private static final Map<String, State> sStates = new HashMap<>();

        /**
         * @return the last state the network reported for uri on the account, or Unknown.
         */
        public static State getState(String accountName, String uri) {
            State state = sStates.get(accountName + " " + uri);
            return state != null ? state : State.Unknown;
        }

        // The network.

        public static void setState(String accountName, String uri, State state) {
            sStates.put(accountName + " " + uri, state);
        }
    }

    public static class Calls {
        private static class Entry {
            Call.State state;
            String conference;
            Call.HoldState local = Call.HoldState.None;
            Call.HoldState remote = Call.HoldState.None;
            Call.RecordingStatus recording = Call.RecordingStatus.Stopped;
            Call.Statistics statistics = new Call.Statistics();
            final StringBuilder dtmf = new StringBuilder();
        }

        private static final Map<CallEvent, Entry> sCalls = new LinkedHashMap<>();
        private static final List<Listeners.OnCallStateChanged> sListeners = new CopyOnWriteArrayList<>();
        private static int sLastConference = 0;

        public static void addListener(Listeners.OnCallStateChanged listener) {
            sListeners.add(listener);
        }

        public static void removeListener(Listeners.OnCallStateChanged listener) {
            sListeners.remove(listener);
        }

        /**
         * Places a call to uri on the account; it starts in Trying.
         */
        public static CallEvent call(String accountName, String uri) {
            return add(new CallEvent(CallEvent.TYPE_CALL, accountName, uri, new HashMap<>()), Call.State.Trying);
        }

        public static int getNonTerminalCount() {
            int count = 0;
            for (Entry entry : sCalls.values()) {
                if (!entry.state.isTerminal()) {
                    count++;
                }
            }
            return count;
        }

        public static Call.State getState(CallEvent event) {
            return entry(event).state;
        }

        public static void answerIncoming(CallEvent event, Call.DesiredMedia media) {
            establish(event, media.video);
        }

        public static void hangup(CallEvent event) {
            setState(event, Call.State.Terminated);
        }

        public static Call.HoldStates isHeld(CallEvent event) {
            Entry entry = entry(event);
            return new Call.HoldStates(entry.local, entry.remote);
        }

        public static void hold(CallEvent event, boolean hold) {
            entry(event).local = hold ? Call.HoldState.Held : Call.HoldState.None;
            changed(event);
        }

        public static Call.RecordingStatus isRecording(CallEvent event) {
            return entry(event).recording;
        }

        public static void record(CallEvent event, boolean record) {
            entry(event).recording = record ? Call.RecordingStatus.Recording : Call.RecordingStatus.Stopped;
            changed(event);
        }

        public static Call.Statistics getStatistics(CallEvent event) {
            return entry(event).statistics;
        }

        public static void sendDtmf(CallEvent event, String digits) {
            entry(event).dtmf.append(digits);
        }

        /**
         * Blind transfer: the other side is sent to uri and this call ends.
         */
        public static void transfer(CallEvent event, String uri) {
            hangup(event);
        }

        /**
         * Attended transfer: the two other sides are joined and both calls end here.
         */
        public static void attendedTransfer(CallEvent event, CallEvent target) {
            hangup(event);
            hangup(target);
        }

        // The network.

        /**
         * An incoming call from remoteUser reaches the account; attributes are its SIP headers.
         */
        public static CallEvent ring(String accountName, String remoteUser, Map<String, String> attributes) {
            return add(new CallEvent(CallEvent.TYPE_CALL, accountName, remoteUser, attributes), Call.State.IncomingRinging);
        }

        public static void setState(CallEvent event, Call.State state) {
            if (state == Call.State.Established) {
                establish(event, false);
                return;
            }
            entry(event).state = state;
            changed(event);
        }

        public static void setStatistics(CallEvent event, Call.Statistics statistics) {
            entry(event).statistics = statistics;
        }

        public static void setRemoteHold(CallEvent event, boolean hold) {
            entry(event).remote = hold ? Call.HoldState.Held : Call.HoldState.None;
            changed(event);
        }

        public static String getDtmf(CallEvent event) {
            return entry(event).dtmf.toString();
        }

        private static CallEvent add(CallEvent event, Call.State state) {
            Entry entry = new Entry();
            entry.state = state;
            entry.conference = String.valueOf(++sLastConference);
            sCalls.put(event, entry);
            String networkInterface = networkInterfaceName();
            if (networkInterface != null) {
                event.transients.put("netInterfaceName", new Json(networkInterface));
            }
            changed(event);
            return event;
        }

        /**
         * The call is up: the first codec of each negotiated medium is in use.
         */
        private static void establish(CallEvent event, boolean video) {
            String codecs = "{\"audio\":{\"out\":\"" + System.AUDIO[0].payloadNumber + "\"}"
                    + (video ? ",\"video\":{\"out\":\"" + System.VIDEO[0].payloadNumber + "\"}" : "") + "}";
            try {
                event.transients.put("codecs", Json.parse(codecs));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            entry(event).state = Call.State.Established;
            changed(event);
        }

        private static String networkInterfaceName() {
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                        return networkInterface.getName();
                    }
                }
            } catch (SocketException | NullPointerException e) {
                return null;
            }
            return null;
        }

        private static Entry entry(CallEvent event) {
            Entry entry = sCalls.get(event);
            if (entry == null) {
                throw new IllegalArgumentException("Unknown call");
            }
            return entry;
        }

        private static void changed(CallEvent event) {
            Call.State state = entry(event).state;
            for (Listeners.OnCallStateChanged listener : sListeners) {
                listener.onCallStateChanged(event, state);
            }
        }

        public static class Conferences {
            /**
             * @return the names of the conferences that have calls going on.
             */
            public static String[] list() {
                Set<String> names = new LinkedHashSet<>();
                for (Entry entry : sCalls.values()) {
                    if (!entry.state.isTerminal()) {
                        names.add(entry.conference);
                    }
                }
                return names.toArray(new String[0]);
            }

            /**
             * @return the calls going on in the conference.
             */
            public static CallEvent[] getCalls(String conference) {
                List<CallEvent> calls = new ArrayList<>();
                for (Map.Entry<CallEvent, Entry> call : sCalls.entrySet()) {
                    if (call.getValue().conference.equals(conference) && !call.getValue().state.isTerminal()) {
                        calls.add(call.getKey());
                    }
                }
                return calls.toArray(new CallEvent[0]);
            }

            /**
             * @return the calls going on in the conference of the call.
             */
            public static CallEvent[] getCalls(CallEvent event) {
                return getCalls(getConference(event));
            }

            public static String getConference(CallEvent event) {
                return entry(event).conference;
            }

            /**
             * Moves the call to the conference of that name, which is made when there is none.
             * @return false for a call that has ended.
             */
            public static boolean move(CallEvent event, String conference) {
                Entry entry = entry(event);
                if (entry.state.isTerminal()) {
                    return false;
                }
                entry.conference = conference;
                changed(event);
                return true;
            }

            /**
             * @return the conference whose audio is on (an established call not held here), or
             * null when every conference is held.
             */
            public static String getActive() {
                for (Entry entry : sCalls.values()) {
                    if (entry.state == Call.State.Established && entry.local != Call.HoldState.Held) {
                        return entry.conference;
                    }
                }
                return null;
            }
        }
    }
    /**
     * The video a call receives. The count of decoded frames waiting to be rendered lives in the
     * native renderer stand-in (stubs/native/videorenderer.c), loaded here.
     */
    public static class Video {
        static {
            java.lang.System.loadLibrary("videorenderer");
        }

        private static Runnable sOnFramesQueued;

        /**
         * @param listener told each time frames are queued; null for none.
         */
        public static void setOnFramesQueued(Runnable listener) {
            sOnFramesQueued = listener;
        }

        // The network.

        /**
         * count more frames arrive and wait to be rendered; the listener hears of them once the
         * renderer has initialized.
         */
        public static void queueFrames(int count) {
            addFrames(count);
            if (sOnFramesQueued != null && isRendererInitialized()) {
                sOnFramesQueued.run();
            }
        }

        public static native int getQueuedFrames();

        public static native boolean isRendererInitialized();

        /**
         * @return how often the renderer's render() ran.
         */
        public static native int getRenderCount();

        private static native void addFrames(int count);
    }
}
