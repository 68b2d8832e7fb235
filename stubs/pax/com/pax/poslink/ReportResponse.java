// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

public class ReportResponse {
  public String ResultCode, ResultTxt, BatchNum, CreditCount, CreditAmount, DebitCount, DebitAmount,
      Timestamp, RefNum, ApprovedAmount, BogusAccountNum, CardType, AuthCode, ExtData;
}
