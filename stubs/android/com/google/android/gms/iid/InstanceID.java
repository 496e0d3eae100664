// Stand-in for GCM's Instance ID (not served here): an id made once per install and kept in the
// app's preferences; a token is that id for the sender and scope asked for.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences mStore;

    private InstanceID(Context context) {
        mStore = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String id = mStore.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mStore.edit().putString("id", id).commit();
        }
        // This never contacts a server and never throws, unlike the real getToken.
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
