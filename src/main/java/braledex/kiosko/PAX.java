/*
 * Connects a WebView page to a PAX payment terminal through the POSLink library. Page JavaScript
 * calls send with a command name and JSON text; send builds the matching manage, report, batch or
 * payment request and runs it on a fresh PosLink bound to the static CommSetting. It then hands a
 * result string back through post, which calls the page's gw_pax_event on the WebView's thread.
 * comm is only assigned by an INIT call, so other terminal commands rely on an earlier INIT.
 * Receipts are laid out in a dialog, rendered to a bitmap with an optional signature drawn from
 * terminal point data, and sent to the built-in printer.
 */
package braledex.kiosko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.BatchResponse;
import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ReportRequest;
import com.pax.poslink.ReportResponse;
import com.pax.poslink.broadpos.BroadPOSCommunicator;
import com.pax.poslink.peripheries.MiscSettings;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.ProcessResult;

import java.io.File;
import java.io.FileOutputStream;

public class PAX {
  /**
   * Supplies the context and the hideSystemUi call used after dialogs close and before events are
   * posted.
   */
  Main main;
  Context context;
  WebView view;
  /**
   * Receipt dialog of the print in progress; print resets it to null first, so its catch can tell
   * whether the dialog was ever shown.
   */
  AlertDialog dialog;
  /**
   * listen turns true only when the BroadPOS listening service reports success; aidl is set by
   * INIT when CommType is AIDL and gates the navigation-key settings. Both are static, so they are
   * shared by every instance.
   */
  static boolean listen, aidl;
  /**
   * Built by the last INIT and reused by every later command of any instance.
   */
  static CommSetting comm;
  /**
   * Text last posted to the page; written by send and by the print callbacks.
   */
  String result;

  /**
   * Starts the service only when asked and not already flagged as running. The flag is set in
   * onSuccess, not here, so after an onFail a later call tries again.
   */
  public static void listen(Context context, boolean listen) {
    if (listen && !PAX.listen)
    {
      BroadPOSCommunicator.getInstance(context).startListeningService(new BroadPOSCommunicator.StartListenerCallBack() {
        @Override
        public void onSuccess() {
          Main.log("BroadPOSCommunicator.onSuccess");
          PAX.listen = true;
        }

        @Override
        public void onFail(String s) {
          Main.log("BroadPOSCommunicator.onFail");
        }
      });
    }
    // Stopping clears the flag at once, without waiting for any callback.
    if (!listen && PAX.listen) {
      BroadPOSCommunicator.getInstance(context).stopListeningService();
      PAX.listen = false;
    }
  }
  /**
   * The home and recent keys are changed only when INIT picked AIDL comm; with any other comm type
   * this does nothing.
   */
  static void showNavigationKeys(Context context, boolean show) {
    if (!aidl) {
      return;
    }
    MiscSettings.setHomeKeyEnable(context, show);
    MiscSettings.setRecentKeyEnable(context, show);
  }

  /**
   * Undoes what a successful INIT with Listen "On" set up: stops listening and re-enables the
   * navigation keys.
   */
  public static void cleanup(Context context) {
    PAX.listen(context, false);
    showNavigationKeys(context, true);
  }

  PAX (Main main, WebView view) {
    this.main = main;
    context = main.context;
    this.view = view;
    // POSLink log files go to the app's files directory with the name prefix "pax.", and
    // POSLinkAndroid is initialised before any PosLink is created in send.
    LogSetting.setLogFileName(context.getFilesDir().getAbsolutePath()+"/pax.");
    POSLinkAndroid.init(context);
  }

  /**
   * Entry point from page JavaScript; name picks the command and data must be JSON object text.
   */
  @JavascriptInterface
  public void send(String name, String data) {
    // Logs at most the first 50 characters; data of 50 characters or more gets "..." appended,
    // e.g. 60 characters log as 50 plus "...".
    Main.log(name+" "+(data != null && data.length() >= 50 ? data.substring(0, 50) + "..." : data));
    try {
      // Every branch below ends at the post after the try, so a branch that does not fill result,
      // or data that fails before it does, reports an empty string.
      result = "";
      // Text that does not parse throws into the catch below, and the page then receives an empty
      // string.
      JsonObject obj = JsonObject.readFrom(data);
      if (name.equals("DAL.PRINT")) {
        // print posts its own outcome from its callbacks, so this returns before the post at the
        // end.
        print(obj.get("PrintData").asString());
        return;
      }
      if (name.equals("DAL.CASHDRAWER")) {
        // Returns before the post at the end, so opening the drawer sends no event to the page.
        cashdrawer();
        return;
      }
      if (name.equals("INIT")) {
        comm = new CommSetting();
        if (obj.get("TimeOut") != null) {
          comm.setTimeOut(obj.get("TimeOut").asString());
        }
        if (obj.get("CommType") != null) {
          String tmp = obj.get("CommType").asString().toUpperCase();
          comm.setType(tmp);
          // An INIT without CommType leaves aidl as the previous INIT set it.
          aidl = tmp.equals("AIDL");
        }
        comm.setDestIP(obj.get("DestIP") == null ? "127.0.0.1" : obj.get("DestIP").asString());
        comm.setDestPort(obj.get("DestPort") == null ? "10009" : obj.get("DestPort").asString());
      }
      PosLink posLink = new PosLink(context);
      posLink.SetCommSetting(comm);
      JsonObject retobj = new JsonObject();
      if (name.equals("INIT")) {
        ManageRequest manageRequest = new ManageRequest();
        // The command name itself is parsed as the POSLink transaction type, so names must match
        // POSLink's type names.
        manageRequest.TransType = manageRequest.ParseTransType(name);
        posLink.ManageRequest = manageRequest;
        ProcessTransResult ret = posLink.ProcessTrans();

        Main.log("[" + ret.Code.toString() + "] " + ret.Msg);
        // INIT answers with the result code's text alone, not JSON.
        result = ret.Code.toString();
        if (ret.Code.equals(ProcessTransResult.ProcessTransResultCode.OK)) {
          // Listening starts, and navigation keys are hidden, only when INIT succeeded and Listen
          // is exactly "On".
          if (obj.get("Listen") != null && obj.get("Listen").asString().equals("On")) {
            listen(context, true);
            showNavigationKeys(context, false);
          }
        }
      }
      else if (name.equals("PRINTER")) {
        ManageRequest manageRequest = new ManageRequest();
        manageRequest.TransType = manageRequest.ParseTransType(name);
        manageRequest.PrintData = obj.get("PrintData").asString();
        posLink.ManageRequest = manageRequest;
        ProcessTransResult ret = posLink.ProcessTrans();
        Main.log("[" + ret.Code.toString() + "] " + ret.Msg);
        result = ret.Code.toString();
      }
      else if (name.equals("LOCALTOTALREPORT")) {
        ReportRequest reportRequest = new ReportRequest();
        reportRequest.TransType = reportRequest.ParseTransType(name);
        reportRequest.EDCType = reportRequest.ParseEDCType(obj.get("EDCType").asString());
        // A single empty entry makes the loop run once without setting CardType when no list is
        // given.
        String[] cards = { "" };

        if (obj.get("CardType") != null) {
          cards = obj.get("CardType").asString().split(",");
        }
        ProcessTransResult.ProcessTransResultCode code = null;
        int t_iBatch = 0, t_iCredit = 0, t_iCreditAmt = 0, t_iDebit = 0, t_iDebitAmt = 0;
        for (int i = 0; i < cards.length; i++)
        {
          // An empty entry keeps the previous CardType, e.g. "1,,2" reports card type 1 twice,
          // then 2.
          if (cards[i].length() > 0) {
            reportRequest.CardType = Integer.parseInt(cards[i]);
          }
          posLink.ReportRequest = reportRequest;
          ProcessTransResult ret = posLink.ProcessTrans();
          // Once code is OK it stays OK; until then each run replaces it. Trace FAIL, OK, FAIL:
          // code becomes FAIL, then OK, and stays OK, so the summary is sent if any run succeeded.
          if (code == null || code != ProcessTransResult.ProcessTransResultCode.OK) {
            code = ret.Code;
          }
          if (ret.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            ReportResponse reportResponse = posLink.ReportResponse;
            if (reportResponse.BatchNum != null && reportResponse.BatchNum.length() > 0) {
              // The batch number is overwritten, not summed, so the last successful run's value is
              // kept.
              t_iBatch = Integer.parseInt(reportResponse.BatchNum);
            }
            if (reportResponse.CreditCount != null && reportResponse.CreditCount.length() > 0) {
              // Values are summed as int, e.g. CreditAmount "1250" and "300" give 1550; a
              // non-numeric value throws into the outer catch and the page gets an empty string.
              t_iCredit += Integer.parseInt(reportResponse.CreditCount);
            }
            if (reportResponse.CreditAmount != null && reportResponse.CreditAmount.length() > 0) {
              t_iCreditAmt += Integer.parseInt(reportResponse.CreditAmount);
            }
            if (reportResponse.DebitCount != null && reportResponse.DebitCount.length() > 0) {
              t_iDebit += Integer.parseInt(reportResponse.DebitCount);
            }
            if (reportResponse.DebitAmount != null && reportResponse.DebitAmount.length() > 0) {
              t_iDebitAmt += Integer.parseInt(reportResponse.DebitAmount);
            }
          }
        }
        // With no successful run, result stays empty.
        if (code == ProcessTransResult.ProcessTransResultCode.OK) {
          retobj.add("Code", code.toString());
          retobj.add("BatchNum", t_iBatch);
          retobj.add("CreditCount", t_iCredit);
          retobj.add("CreditAmount", t_iCreditAmt);
          retobj.add("DebitCount", t_iDebit);
          retobj.add("DebitAmount", t_iDebitAmt);
          result = retobj.toString();
        }
      }
      else if (name.equals("LOCALDETAILREPORT")) {
        ReportRequest reportRequest = new ReportRequest();
        reportRequest.TransType = reportRequest.ParseTransType(name);
        // EDCType is required; without it get returns null and asString throws into the catch.
        reportRequest.EDCType = reportRequest.ParseEDCType(obj.get("EDCType").asString());

        if (obj.get("PaymentType") != null) {
          reportRequest.PaymentType = reportRequest.ParsePaymentType(obj.get("PaymentType").asString());
        }
        if (obj.get("ECRRefNum") != null) {
          reportRequest.ECRRefNum = obj.get("ECRRefNum").asString();
        }
        posLink.ReportRequest = reportRequest;
        ProcessTransResult ret = posLink.ProcessTrans();
        Main.log("[" + ret.Code.toString() + "] " + ret.Msg);
        if (ret.Code == ProcessTransResult.ProcessTransResultCode.OK) {
          ReportResponse reportResponse = posLink.ReportResponse;
          // JSON is only sent when the response carries a ResultCode; otherwise the page gets an
          // empty string.
          if (reportResponse != null && reportResponse.ResultCode != null) {
            retobj.add("ResultCode", reportResponse.ResultCode);
            retobj.add("ResultTxt", reportResponse.ResultTxt);
            retobj.add("Timestamp", reportResponse.Timestamp);
            retobj.add("RefNum", reportResponse.RefNum);
            retobj.add("ApprovedAmount", reportResponse.ApprovedAmount);
            retobj.add("BogusAccountNum", reportResponse.BogusAccountNum);
            retobj.add("CardType", reportResponse.CardType);
            retobj.add("AuthCode", reportResponse.AuthCode);
            retobj.add("ExtData", reportResponse.ExtData);
            result = retobj.toString();
          }
        }
      }
      else if (name.equals("BATCHCLOSE")) {
        // No fields are read from data; the response values are copied as the strings POSLink
        // returns, unlike the total report's summed numbers.
        BatchRequest batchRequest = new BatchRequest();
        batchRequest.TransType = batchRequest.ParseTransType(name);
        posLink.BatchRequest = batchRequest;
        ProcessTransResult ret = posLink.ProcessTrans();
        Main.log("[" + ret.Code.toString() + "] " + ret.Msg);
        if (ret.Code == ProcessTransResult.ProcessTransResultCode.OK) {
          BatchResponse batchResponse = posLink.BatchResponse;
          retobj.add("ResultCode", batchResponse.ResultCode);
          retobj.add("ResultTxt", batchResponse.ResultTxt);
          retobj.add("BatchNum", batchResponse.BatchNum);
          retobj.add("CreditCount", batchResponse.CreditCount);
          retobj.add("CreditAmount", batchResponse.CreditAmount);
          retobj.add("DebitCount", batchResponse.DebitCount);
          retobj.add("DebitAmount", batchResponse.DebitAmount);
          result = retobj.toString();
        }
      }
      else {
        // Every other name is parsed as a payment transaction type, but only SALE, VOID, ADJUST
        // and RETURN are sent on.
        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.TransType = paymentRequest.ParseTransType(name);
        if (obj.get("TenderType") != null) {
          paymentRequest.TenderType = paymentRequest.ParseTenderType(obj.get("TenderType").asString());
        }
        if (obj.get("ECRRefNum") != null) {
          paymentRequest.ECRRefNum = obj.get("ECRRefNum").asString();
        }
        if (name.equals("SALE")) {
          // Amount is required for SALE; a missing key gives null from get and asString throws
          // into the catch.
          paymentRequest.Amount = obj.get("Amount").asString();
          if (obj.get("TipAmt") != null) {
            paymentRequest.TipAmt = obj.get("TipAmt").asString();
          }
          if (obj.get("TaxAmt") != null) {
            paymentRequest.TaxAmt = obj.get("TaxAmt").asString();
          }
          if (obj.get("CashBackAmt") != null) {
            paymentRequest.CashBackAmt = obj.get("CashBackAmt").asString();
          }
          if (obj.get("SurchargeAmt") != null) {
            paymentRequest.SurchargeAmt = obj.get("SurchargeAmt").asString();
          }
          // Signature capture is always requested; TipRequest is appended as an integer, e.g. 1
          // adds <TipRequest>1</TipRequest>.
          paymentRequest.ExtData = obj.get("TipRequest") == null ? "<SignatureCapture>1</SignatureCapture><GetSign>1</GetSign>"
              : ("<SignatureCapture>1</SignatureCapture><GetSign>1</GetSign><TipRequest>" + obj.get("TipRequest").asInt() + "</TipRequest>");
        }
        else if (name.equals("VOID")) {
          paymentRequest.OrigRefNum = obj.get("OrigRefNum").asString();
        }
        else if (name.equals("ADJUST")) {
          paymentRequest.Amount = obj.get("Amount").asString();
          paymentRequest.OrigRefNum = obj.get("OrigRefNum").asString();
        }
        else if (name.equals("RETURN")) {
          paymentRequest.Amount = obj.get("Amount").asString();
        }
        else {
          // Any other payment name returns without running a transaction or posting an event.
          return;
        }

        posLink.PaymentRequest = paymentRequest;
        ProcessTransResult ret = posLink.ProcessTrans();
        Main.log("[" + ret.Code.toString() + "] " + ret.Msg);
        if (ret.Code == ProcessTransResult.ProcessTransResultCode.OK) {
          PaymentResponse paymentResponse = posLink.PaymentResponse;
          if (paymentResponse != null && paymentResponse.ResultCode != null) {
            retobj.add("ResultCode", paymentResponse.ResultCode);
            retobj.add("ResultTxt", paymentResponse.ResultTxt);
            retobj.add("Timestamp", paymentResponse.Timestamp);
            retobj.add("RefNum", paymentResponse.RefNum);
            retobj.add("ApprovedAmount", paymentResponse.ApprovedAmount);
            retobj.add("BogusAccountNum", paymentResponse.BogusAccountNum);
            retobj.add("CardType", paymentResponse.CardType);
            retobj.add("AuthCode", paymentResponse.AuthCode);
            retobj.add("SignData", paymentResponse.SignData);
            retobj.add("ExtData", paymentResponse.ExtData);
            if (paymentResponse.SignData != null && paymentResponse.SignData.length() > 0 && paymentResponse.RefNum != null && paymentResponse.RefNum.length() > 0) {
              // The signature file is named Timestamp, "_", then RefNum padded to four digits,
              // e.g. RefNum "7" gives "_0007". A non-numeric RefNum throws into the catch before
              // result is set.
              save(paymentResponse.Timestamp + "_" + String.format("%04d", Integer.parseInt(paymentResponse.RefNum)), paymentResponse.SignData);
            }
            result = retobj.toString();
          }
        }
      }
    }
    catch (Exception e) {
      // Falls through to the post below, so the page still gets an event carrying whatever result
      // held.
      Log.d("-", "", e);
      Main.log(e.getMessage() == null ? "Exception: "+name : e.getMessage());
    }
    Main.log(result);
    post(result);
  }

  /**
   * Writes str with the platform default charset to fname in the app's files directory, replacing
   * any file of that name. Write errors are swallowed, and the stream is closed only if it was
   * opened.
   */
  void save(String fname, String str) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(new File(context.getFilesDir(), fname));
      out.write(str.getBytes());
    }
    catch (Exception e) { }
    if (out != null) {
      try {
        out.close();
      }
      catch (Exception e) { }
    }
  }

  void hideSystemUi() {
    // Queued on the WebView's message queue rather than called directly.
    view.post(new Runnable() {
      @Override
      public void run() {
        main.hideSystemUi();
      }
    });
  }

  /** Also used by Main.post for the USB devices' events. */
  static String escape(String status) {
    // escaped so the value stays inside the single-quoted JavaScript string literal
    return status == null ? null
        : status.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * On the WebView's thread, hides system UI and navigation keys before calling gw_pax_event. A
   * null status becomes the text null in the script.
   */
  void post(String status) {
    // Captured in a final local, so a later change to the field does not alter this event.
    final String result = escape(status);
    view.post(new Runnable() {
      @Override
      public void run() {
        main.hideSystemUi();
        showNavigationKeys(context, false);
        view.loadUrl("javascript:gw_pax_event('"+result+"')");
      }
    });
  }

  void print(String str) {
    dialog = null;
    try {
      // The three newlines add blank lines at the end of the receipt.
      str += "\n\n\n";
      String sign = null;
      String after = null;
      // Splits at the first <sign2:...> tag: text before goes to text1, the points inside to the
      // signature image, and text after, minus one leading newline, to text2. E.g.
      // "A\n<sign2:1,2^3,4^>\nB" gives "A\n", "1,2^3,4^" and "B\n\n\n".
      int i0 = str.indexOf("<sign2:");
      if (i0 != -1) {
        // A tag with no closing ">" is printed as plain text.
        int i1 = str.indexOf(">", i0);
        if (i1 != -1) {
          sign = str.substring(i0 + "<sign2:".length(), i1);
          Log.d("_", sign);
          after = str.substring(i1 + 1);
          str = str.substring(0, i0);
          if (after.startsWith("\n")) {
            after = after.substring(1);
          }
        }
      }
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View view =  inflater.inflate(R.layout.print, null);
      TextView text1 = view.findViewById(R.id.text1);
      text1.setText(str);
      if (sign != null) {
        // Malformed point data can throw from draw; the outer catch then posts the exception text.
        Bitmap bitmap = draw(sign);
        if (bitmap != null) {
          ImageView imageView = view.findViewById(R.id.sign);
          imageView.setImageBitmap(bitmap);
        }
      }
      if (after != null) {
        TextView text2 = view.findViewById(R.id.text2);
        text2.setText(after);
      }

      dialog = new AlertDialog.Builder(context).setCancelable(true).setView(view).show();
      // The dialog window is fixed at 600 by 400; closing it hides the system UI again.
      dialog.getWindow().setLayout(600, 400);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          hideSystemUi();
        }
      });

      // once laid out, render the receipt into a bitmap and send it to the printer
      view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          try  {
            // Removed first, because layout passes can repeat and the receipt must be rendered and
            // printed only once.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ViewGroup viewGroup = view.findViewById(R.id.view);
            // The bitmap takes the laid-out size of the receipt container and is filled white
            // first, since a new ARGB_8888 bitmap is transparent.
            int height = viewGroup.getHeight();
            int width = viewGroup.getWidth();
            final Bitmap printBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            printBitmap.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(printBitmap);
            viewGroup.draw(canvas);

            ImageView imageView = view.findViewById(R.id.image);
            imageView.setImageBitmap(printBitmap);
            // The rendered image replaces the live layout while the label shows progress.
            viewGroup.setVisibility(View.GONE);
            TextView label = view.findViewById(R.id.label);
            label.setText("Printing... Please wait.");

            // Printing is queued after this layout pass rather than run inside the layout
            // callback.
            PAX.this.view.post(new Runnable() {
              @Override
              public void run() {
                try  {
                  POSLinkPrinter printer = POSLinkPrinter.getInstance(context);
                  printer.setGray(500);
                  printer.print(printBitmap, 1, new POSLinkPrinter.PrintListener() {
                    @Override
                    public void onSuccess() {
                      // Success posts an empty string; errors post "Error: " with the code and
                      // message.
                      dialog.dismiss();
                      post("");
                    }

                    @Override
                    public void onError(ProcessResult processResult) {
                      Log.d("-", processResult.getCode()+" "+processResult.getMessage());
                      result = "Error: "+processResult.getCode()+" "+processResult.getMessage();
                      Main.log(result);
                      dialog.dismiss();
                      post(result);
                    }
                  });
                }
                catch (Throwable e) {
                  Log.d("-", "", e);
                  result = "Exception: "+e.getMessage();
                  Main.log(result);
                  dialog.dismiss();
                  post(result);
                }
              }
            });
          }
          catch (Throwable e) {
            Log.d("-", "", e);
            result = "Exception: "+e.getMessage();
            Main.log(result);
            dialog.dismiss();
            post(result);
          }
        }
      });
    }
    catch (Throwable e) {
      Log.d("-", "", e);
      result = "Exception: "+e.getMessage();
      Main.log(result);
      // The failure may come before the dialog was shown, so it can still be null here.
      if (dialog != null) {
        dialog.dismiss();
      }
      post(result);
    }
  }

  /**
   * Parses "x,y" into a Point; a missing comma or non-numeric text throws.
   */
  static Point point(String enc) {
    String[] cs = enc.split(",");
    return new Point(Integer.parseInt(cs[0]), Integer.parseInt(cs[1]));
  }

  /**
   * Signature data is a '^'-separated list of "x,y" points. The first pass finds the bounding box
   * of all points except pen-ups, whose errors are only printed. The bitmap is sized to that box,
   * e.g. points 10,5 and 14,9 give a 5 by 5 bitmap with 10,5 at the origin. Both loops stop one
   * element before the array end. With no usable point every bound stays -1 and the bitmap is 1 by
   * 1.
   */
  static Bitmap draw(String sign) {
    String[] points = sign.split("\\^");
    int xmi = -1, ymi = -1, xma = -1, yma = -1;
    for (int i = 0; i < points.length - 1; i++) {
      try {
        Point p = point(points[i]);
        if (p.y != 65535) {
          if (xmi == -1 || xmi > p.x) {
            xmi = p.x;
          }
          if (xma == -1 || xma < p.x) {
            xma = p.x;
          }
          if (ymi == -1 || ymi > p.y) {
            ymi = p.y;
          }
          if (yma == -1 || yma < p.y) {
            yma = p.y;
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    int w = xma - xmi + 1;
    int h = yma - ymi + 1;

    Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    // Every pixel is set to white before any stroke is drawn.
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        dst.setPixel(x, y, Color.WHITE);
      }
    }

    Canvas c = new Canvas();
    c.setBitmap(dst);

    Paint p = new Paint();
    p.setColor(Color.BLACK);
    p.setStrokeWidth(2f);

    // a y of 65535 marks a pen-up between strokes
    for (int i = 1; i < points.length - 1; i++) {
      // A line joins two consecutive points only if neither is a pen-up, shifted by the box
      // minimum. Parse errors here are not caught and reach the caller.
      Point p0 = point(points[i - 1]);
      if (p0.y != 65535) {
        Point p1 = point(points[i]);
        if (p1.y != 65535) {
          c.drawLine(p0.x - xmi, p0.y - ymi, p1.x - xmi, p1.y - ymi, p);
        }
      }
    }
    c.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
    return dst;
  }

  /**
   * Opens the cash drawer; any exception is swallowed and no event is posted.
   */
  void cashdrawer() {
    try {
      POSLinkCashDrawer cashDrawer = POSLinkCashDrawer.getInstance(context);
      cashDrawer.open();
    }
    catch (Exception e) { }
  }
}
