/*
 * Drives the PAX bridge through a real Main activity under Robolectric, sending commands as the
 * page would and reading back the javascript: URL each one leaves on the WebView. Each test starts
 * with an INIT over TCP that must answer 'OK'. After each test, the card and signature properties
 * are cleared and the activity is destroyed. Tests that count totals or batch numbers first close
 * the batch or compare against a number they read back. That way, transactions left over from
 * earlier tests don't change their results.
 */
package braledex.kiosko;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PAXTest {
  ActivityController<Main> controller;
  Main main;
  PAX pax;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
    pax = (PAX) shadowOf(main.view).getJavascriptInterface("PAX");
    // Besides initialising, this shows that a manage command answers with the plain text OK rather
    // than JSON.
    assertEquals("javascript:gw_pax_event('OK')", send("INIT", "{\"CommType\":\"TCP\"}"));
  }

  @After
  public void stop() {
    System.clearProperty("pax.sign");
    System.clearProperty("pax.card");
    // Skipped when a test such as initWithListen... has already destroyed the activity itself.
    if (!main.isDestroyed()) {
      controller.destroy();
    }
  }

  /** What the page was sent last, after the command ran. */
  String send(String name, String json) {
    pax.send(name, json);
    // Runs what the command queued on the main looper, so the last loaded URL is this command's
    // answer.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(main.view).getLastLoadedUrl();
  }

  JsonObject event(String name, String json) {
    String url = send(name, json);
    // Drops the prefix and the closing two characters "')" to leave the JSON:
    // javascript:gw_pax_event('{"A":1}') gives {"A":1}.
    return JsonObject.readFrom(url.substring("javascript:gw_pax_event('".length(), url.length() - 2));
  }

  JsonObject sale(String amount) {
    // The ECR reference is "E" plus the amount, so sale("700") is found later by ECRRefNum E700.
    return event("SALE", "{\"Amount\":\"" + amount + "\",\"TenderType\":\"CREDIT\",\"ECRRefNum\":\"E" + amount + "\"}");
  }

  @Test
  public void initWithListenStartsTheListenerUntilCleanup() {
    send("INIT", "{\"CommType\":\"AIDL\",\"TimeOut\":\"60000\",\"Listen\":\"On\"}");
    assertTrue(PAX.listen);
    controller.destroy();
    assertFalse(PAX.listen);
  }

  @Test
  public void saleIsApprovedAndItsSignatureSaved() throws Exception {
    // PosLink hands back this signature only when the request's ExtData asks for it, so the saved
    // file proves PAX asked on a tip-prompting sale.
    System.setProperty("pax.sign", "10,20^30,25^0,65535^");
    JsonObject sale = event("SALE", "{\"Amount\":\"150\",\"TipAmt\":\"20\",\"TipRequest\":1}");
    assertEquals("000000", sale.get("ResultCode").asString());
    assertEquals("150", sale.get("ApprovedAmount").asString());
    // The file name is the Timestamp, "_", and the RefNum padded to four digits: Timestamp T with
    // RefNum 7 gives T_0007.
    File saved = new File(main.getFilesDir(), sale.get("Timestamp").asString() + "_"
        + String.format("%04d", Integer.parseInt(sale.get("RefNum").asString())));
    assertEquals("10,20^30,25^0,65535^", new String(Files.readAllBytes(saved.toPath())));
  }

  @Test
  public void badCommandDataPostsEmpty() {
    // Data that isn't JSON gives an empty event rather than an exception.
    assertEquals("javascript:gw_pax_event('')", send("SALE", "not json"));
  }

  @Test
  public void voidRemovesTheTransactionOnce() {
    String refNum = sale("300").get("RefNum").asString();
    String json = "{\"OrigRefNum\":\"" + refNum + "\"}";
    assertEquals("300", event("VOID", json).get("ApprovedAmount").asString());
    // The first VOID took the transaction out of the batch, so voiding the same RefNum again is no
    // longer approved.
    assertNotEquals("000000", event("VOID", json).get("ResultCode").asString());
  }

  @Test
  public void adjustChangesTheAmount() {
    String refNum = sale("100").get("RefNum").asString();
    JsonObject adjust = event("ADJUST", "{\"Amount\":\"120\",\"OrigRefNum\":\"" + refNum + "\"}");
    assertEquals("120", adjust.get("ApprovedAmount").asString());
  }

  @Test
  public void returnIsApproved() {
    JsonObject ret = event("RETURN", "{\"Amount\":\"50\"}");
    assertEquals("000000", ret.get("ResultCode").asString());
    assertEquals("50", ret.get("ApprovedAmount").asString());
  }

  @Test
  public void printerPrintsOnTheTerminal() {
    assertEquals("javascript:gw_pax_event('OK')", send("PRINTER", "{\"PrintData\":\"Hello\"}"));
  }

  @Test
  public void localTotalReportSumsEveryCardType() {
    // Empties the batch, so only the two sales below are counted.
    send("BATCHCLOSE", "{}");
    sale("100");
    // Makes the debit sale card type 2, while the first sale stays type 1; the report asks for
    // types 1 and 2 and must count both sales under their tenders.
    System.setProperty("pax.card", "2");
    event("SALE", "{\"Amount\":\"200\",\"TenderType\":\"DEBIT\"}");
    JsonObject totals = event("LOCALTOTALREPORT", "{\"EDCType\":\"ALL\",\"CardType\":\"1,2\"}");
    assertEquals(1, totals.get("CreditCount").asInt());
    assertEquals(100, totals.get("CreditAmount").asInt());
    assertEquals(1, totals.get("DebitCount").asInt());
    assertEquals(200, totals.get("DebitAmount").asInt());
  }

  @Test
  public void localDetailReportFindsTheTransaction() {
    String refNum = sale("700").get("RefNum").asString();
    JsonObject detail = event("LOCALDETAILREPORT", "{\"EDCType\":\"ALL\",\"ECRRefNum\":\"E700\"}");
    assertEquals(refNum, detail.get("RefNum").asString());
  }

  @Test
  public void batchCloseAnswersTheTotalsAndStartsTheNextBatch() {
    // The first close empties the batch and reports its number; the next close must carry that
    // number plus one and only the 400 sale.
    int batch = Integer.parseInt(event("BATCHCLOSE", "{}").get("BatchNum").asString());
    sale("400");
    JsonObject close = event("BATCHCLOSE", "{}");
    assertEquals(String.valueOf(batch + 1), close.get("BatchNum").asString());
    assertEquals("400", close.get("CreditAmount").asString());
  }

  @Test
  public void dalPrintShowsRendersAndPrintsTheReceipt() {
    // The data mixes plain lines with a <sign2:...> signature tag; the answer is empty, the last
    // text line appears in the dialog's text2 with three trailing newlines, the dialog is closed
    // again, and one PNG is written.
    String url = send("DAL.PRINT", "{\"PrintData\":\"Total 150\\n<sign2:10,20^30,25^0,65535^>\\nThank you\"}");
    assertEquals("javascript:gw_pax_event('')", url);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Thank you\n\n\n", ((TextView) dialog.findViewById(R.id.text2)).getText().toString());
    assertFalse(dialog.isShowing());
    File[] printed = main.getFilesDir().listFiles((dir, name) -> name.endsWith(".png"));
    assertEquals(1, printed.length);
  }

  @Test
  public void cashDrawerOpensAndPostsNothing() {
    // The expected URL is still INIT's answer from start(), so the drawer command posted nothing;
    // the "cash drawer opened" line under the poslink tag shows the drawer was opened.
    assertEquals("javascript:gw_pax_event('OK')", send("DAL.CASHDRAWER", "{}"));
    assertTrue(ShadowLog.getLogsForTag("poslink").stream().anyMatch(l -> l.msg.equals("cash drawer opened")));
  }

  @Test
  public void unknownCommandPostsNothing() {
    pax.send("FOO", "{}");
    shadowOf(Looper.getMainLooper()).idle();
    // Same check: an unknown name leaves INIT's 'OK' as the last URL.
    assertEquals("javascript:gw_pax_event('OK')", shadowOf(main.view).getLastLoadedUrl());
  }

  @Test
  public void drawTrimsTheSignatureToItsBoundingBox() {
    // The points (10,20) and (30,25) span x 10..30, giving width 21, and y 20..25, giving height
    // 6, so the 0,65535 entry isn't drawn as a point.
    Bitmap bitmap = PAX.draw("10,20^30,25^0,65535^");
    assertEquals(21, bitmap.getWidth());
    assertEquals(6, bitmap.getHeight());
  }
}
