// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

/** How PosLink reaches the terminal; the stand-in terminal only logs it. */
public class CommSetting {
  String timeOut, type, destIP, destPort;

  public void setTimeOut(String timeOut) {
    this.timeOut = timeOut;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setDestIP(String destIP) {
    this.destIP = destIP;
  }

  public void setDestPort(String destPort) {
    this.destPort = destPort;
  }

  @Override
  public String toString() {
    return type + " " + destIP + ":" + destPort + " timeout " + timeOut;
  }
}
