// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

public class BatchResponse {
  public String ResultCode, ResultTxt, BatchNum, CreditCount, CreditAmount, DebitCount, DebitAmount;
}
