// Stand-in for GCM's InstanceID: not the real library; there is no GCM service, so no token is issued (IOException).
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import java.io.IOException;

public class InstanceID {
  public static InstanceID getInstance(Context context) { return new InstanceID(); }

  public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
    throw new IOException("SERVICE_NOT_AVAILABLE");
  }
}
