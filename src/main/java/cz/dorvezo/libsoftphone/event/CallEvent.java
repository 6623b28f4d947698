package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.Json;

import java.util.HashMap;
import java.util.Map;

/**
 * One call as the engine reports it.
 */
public class CallEvent {
    /** Event type of a call. */
    public static final int TYPE_CALL = 1;

    /**
     * Values the engine learns while the call goes on (network interface, codecs).
     */
    public final Map<String, Json> transients = new HashMap<>();

    private final int mType;
    private final String mAccountName;
    private final String mRemoteUser;
    private final Map<String, String> mAttributes;

    public CallEvent(int type, String accountName, String remoteUser, Map<String, String> attributes) {
        mType = type;
        mAccountName = accountName;
        mRemoteUser = remoteUser;
        mAttributes = attributes;
    }

    public int getType() {
        return mType;
    }

    public String getAccountName() {
        return mAccountName;
    }

    /**
     * @return the other side's number or address.
     */
    public String getRemoteUser() {
        return mRemoteUser;
    }

    /**
     * @return the SIP header value of that name, or null.
     */
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }
}
