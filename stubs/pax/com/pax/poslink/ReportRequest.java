// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

import java.util.Arrays;

public class ReportRequest {
  public int TransType, EDCType, PaymentType;
  /** 0 for every card type. */
  public int CardType;
  public String ECRRefNum;

  public int ParseTransType(String name) {
    return Arrays.asList("LOCALTOTALREPORT", "LOCALDETAILREPORT").indexOf(name);
  }

  public int ParseEDCType(String name) {
    return Arrays.asList("ALL", "CREDIT", "DEBIT").indexOf(name);
  }

  public int ParsePaymentType(String name) {
    return Arrays.asList("ALL", "SALE", "RETURN", "VOID", "ADJUST").indexOf(name);
  }
}
