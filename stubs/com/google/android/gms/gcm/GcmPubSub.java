// Stand-in for GCM's GcmPubSub: not the real library; there is no GCM service, so subscribing fails with IOException.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import java.io.IOException;

public class GcmPubSub {
  public static GcmPubSub getInstance(Context context) { return new GcmPubSub(); }

  public void subscribe(String token, String topic, Bundle extras) throws IOException {
    throw new IOException("SERVICE_NOT_AVAILABLE");
  }
}
