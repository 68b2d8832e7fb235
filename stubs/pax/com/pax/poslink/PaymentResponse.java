// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

public class PaymentResponse {
  public String ResultCode, ResultTxt, Timestamp, RefNum, ApprovedAmount, BogusAccountNum, CardType,
      AuthCode, SignData, ExtData;
}
