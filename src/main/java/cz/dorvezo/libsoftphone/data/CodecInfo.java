package cz.dorvezo.libsoftphone.data;

/**
 * A codec the engine offers, by its RTP payload number.
 */
public class CodecInfo {
    public final String payloadNumber;
    public final String displayNameShort;

    public CodecInfo(String payloadNumber, String displayNameShort) {
        this.payloadNumber = payloadNumber;
        this.displayNameShort = displayNameShort;
    }
}
