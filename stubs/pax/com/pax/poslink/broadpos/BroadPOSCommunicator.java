// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink.broadpos;

import android.content.Context;
import android.util.Log;

/** The service that listens for the terminal's own requests; the stand-in logs it. */
public class BroadPOSCommunicator {
  public interface StartListenerCallBack {
    void onSuccess();

    void onFail(String message);
  }

  static BroadPOSCommunicator instance;

  public static synchronized BroadPOSCommunicator getInstance(Context context) {
    if (instance == null) {
      instance = new BroadPOSCommunicator();
    }
    return instance;
  }

  public void startListeningService(StartListenerCallBack callBack) {
    Log.i("poslink", "listening service started");
    callBack.onSuccess();
  }

  public void stopListeningService() {
    Log.i("poslink", "listening service stopped");
  }
}
