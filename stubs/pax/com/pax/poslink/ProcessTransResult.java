// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

/** Whether PosLink reached the terminal; the transaction's own result is in the response. */
public class ProcessTransResult {
  public enum ProcessTransResultCode { OK, ERROR }

  public ProcessTransResultCode Code;
  public String Msg;

  ProcessTransResult(ProcessTransResultCode code, String msg) {
    Code = code;
    Msg = msg;
  }
}
