// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

import java.util.Arrays;

public class PaymentRequest {
  public int TransType, TenderType;
  public String ECRRefNum, Amount, TipAmt, TaxAmt, CashBackAmt, SurchargeAmt, ExtData, OrigRefNum;

  public int ParseTransType(String name) {
    return Arrays.asList("SALE", "RETURN", "VOID", "ADJUST").indexOf(name);
  }

  /** Unset (0) is credit. */
  public int ParseTenderType(String name) {
    return Arrays.asList("", "CREDIT", "DEBIT").indexOf(name);
  }
}
