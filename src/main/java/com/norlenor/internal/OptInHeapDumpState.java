package com.norlenor.internal;

import android.content.Context;

import com.norlenor.NorleNor;

/**
 * The user's persisted opt-in to heap dump, defaulting to the configuration's value.
 */
public class OptInHeapDumpState extends OptInState {

    public OptInHeapDumpState(Context context, NorleNor.Configuration configuration) {
        // The key must differ from the other OptInState keys. A new key reads as unset.
        super(context, "optin_heap_dump", configuration.getOptInHeapDumpDefault());
    }

    public boolean getOptInHeapDump() {
        return get();
    }

    public void setOptInHeapDump(boolean optIn) {
        set(optIn);
    }
}
