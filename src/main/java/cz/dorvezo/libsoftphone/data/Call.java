package cz.dorvezo.libsoftphone.data;

/**
 * Types describing a call.
 */
public class Call {
    public enum State {
        Trying,
        Ringing,
        Established,
        IncomingTrying,
        IncomingRinging,
        IncomingIgnored,
        IncomingAnsweredElsewhere,
        IncomingForwarded,
        IncomingRejected,
        IncomingMissed,
        Busy,
        Unauthorized,
        Error,
        Terminated;

        /**
         * @return true when the call has ended and can't change any more.
         */
        public boolean isTerminal() {
            switch (this) {
                case IncomingAnsweredElsewhere:
                case IncomingForwarded:
                case IncomingRejected:
                case IncomingMissed:
                case Busy:
                case Unauthorized:
                case Error:
                case Terminated:
                    return true;
                default:
                    return false;
            }
        }
    }

    public enum HoldState {
        None,
        Held
    }

    /**
     * Hold by this side (local) and by the other side (remote).
     */
    public static class HoldStates {
        public final HoldState local;
        public final HoldState remote;

        public HoldStates(HoldState local, HoldState remote) {
            this.local = local;
            this.remote = remote;
        }
    }

    public static class DesiredMedia {
        public final boolean audio;
        public final boolean video;

        public DesiredMedia(boolean audio, boolean video) {
            this.audio = audio;
            this.video = video;
        }
    }

    public enum RecordingStatus {
        Stopped,
        Recording
    }

    public static class Statistics {
        /** Jitter of the network, in microseconds. */
        public long meteredNetworkJitter;
        /** Highest jitter, in milliseconds. */
        public double maxJitter;
        public int jitterBufferPacketLossPercentage;
        /** Negative while unknown. */
        public int avgRoundTripTimeInMilliseconds = -1;
    }
}
