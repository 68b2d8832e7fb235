// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

import java.util.Arrays;

public class ManageRequest {
  public int TransType;
  public String PrintData;

  public int ParseTransType(String name) {
    return Arrays.asList("INIT", "PRINTER").indexOf(name);
  }
}
