// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

/** Where the SDK's log files go. */
public class LogSetting {
  static String fileName;

  public static void setLogFileName(String name) {
    fileName = name;
  }
}
