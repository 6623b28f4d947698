package cz.dorvezo.data.call;

/**
 * Which in-call controls apply to a call: hold, recording, join or add call, and transfer.
 */
public class CallStates {
    public final boolean hold;
    public final boolean record;
    public final boolean conference;
    public final boolean transfer;

    public CallStates(boolean hold, boolean record, boolean conference, boolean transfer) {
        this.hold = hold;
        this.record = record;
        this.conference = conference;
        this.transfer = transfer;
    }
}
