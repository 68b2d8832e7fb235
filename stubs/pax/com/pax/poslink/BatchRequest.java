// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

import java.util.Arrays;

public class BatchRequest {
  public int TransType;

  public int ParseTransType(String name) {
    return Arrays.asList("BATCHCLOSE").indexOf(name);
  }
}
