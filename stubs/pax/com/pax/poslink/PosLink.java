// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs the one request that is set on a plain terminal kept in memory: its current batch, its
 * reference numbers and batch number. What the customer does at the terminal comes from system
 * properties: pax.card, the card type presented (1 when unset), and pax.sign, the signature drawn
 * ("x,y^x,y^0,65535^...^"; none when unset).
 */
public class PosLink {
  public ManageRequest ManageRequest;
  public ReportRequest ReportRequest;
  public BatchRequest BatchRequest;
  public PaymentRequest PaymentRequest;
  public ReportResponse ReportResponse;
  public BatchResponse BatchResponse;
  public PaymentResponse PaymentResponse;
  CommSetting comm;

  static final String APPROVED = "000000", NOT_FOUND = "100023", INVALID = "100001";

  /** One transaction of the current batch. */
  static class Transaction {
    String refNum, ecrRefNum, timestamp, cardType, authCode;
    int amount;
    boolean debit;
  }

  static final List<Transaction> batch = new ArrayList<>();
  static int refNum, batchNum = 1;

  public PosLink(Context context) {
  }

  public void SetCommSetting(CommSetting comm) {
    this.comm = comm;
  }

  /**
   * Unlike the POSLink SDK, which sends the set request to the terminal that the CommSetting
   * names, this stub never connects: it checks only that a CommSetting was given, then answers
   * from the static batch that every PosLink object shares. Its OK code means only that one
   * request was set, not that a terminal was reached.
   */
  public ProcessTransResult ProcessTrans() {
    if (comm == null) {
      return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "no CommSetting");
    }
    synchronized (batch) {
      if (ManageRequest != null) {
        manage(ManageRequest);
      } else if (PaymentRequest != null) {
        PaymentResponse = pay(PaymentRequest);
      } else if (ReportRequest != null) {
        ReportResponse = report(ReportRequest);
      } else if (BatchRequest != null) {
        BatchResponse = close();
      } else {
        return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "no request");
      }
    }
    return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.OK, "OK");
  }

  void manage(ManageRequest request) {
    if (request.TransType == request.ParseTransType("INIT")) {
      Log.i("poslink", "terminal INIT over " + comm);
    } else {
      Log.i("poslink", "terminal prints:\n" + request.PrintData);
    }
  }

  PaymentResponse pay(PaymentRequest request) {
    PaymentResponse response = new PaymentResponse();
    Transaction t;
    boolean sale = request.TransType == request.ParseTransType("SALE");
    if (sale || request.TransType == request.ParseTransType("RETURN")) {
      t = new Transaction();
      t.ecrRefNum = request.ECRRefNum;
      t.cardType = System.getProperty("pax.card", "1");
      t.debit = request.TenderType == request.ParseTenderType("DEBIT");
      try {
        t.amount = (sale ? 1 : -1) * Integer.parseInt(request.Amount);
      } catch (NumberFormatException e) {
        return result(response, INVALID, "INVALID AMOUNT");
      }
      batch.add(t);
      String sign = System.getProperty("pax.sign");
      if (sale && sign != null && request.ExtData != null && request.ExtData.contains("<GetSign>1</GetSign>")) {
        response.SignData = sign;
      }
    } else {
      t = find(request.OrigRefNum);
      if (t == null) {
        return result(response, NOT_FOUND, "ORIGINAL TRANSACTION NOT FOUND: " + request.OrigRefNum);
      }
      if (request.TransType == request.ParseTransType("VOID")) {
        batch.remove(t);
      } else {
        t.amount = Integer.parseInt(request.Amount);
      }
    }
    t.refNum = String.valueOf(++refNum);
    t.timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    t.authCode = String.format("%06d", refNum);
    response.RefNum = t.refNum;
    response.Timestamp = t.timestamp;
    response.AuthCode = t.authCode;
    response.CardType = t.cardType;
    response.ApprovedAmount = String.valueOf(Math.abs(t.amount));
    return result(response, APPROVED, "OK");
  }

  static PaymentResponse result(PaymentResponse response, String code, String text) {
    response.ResultCode = code;
    response.ResultTxt = text;
    return response;
  }

  static Transaction find(String refNum) {
    for (Transaction t : batch) {
      if (t.refNum.equals(refNum)) {
        return t;
      }
    }
    return null;
  }

  ReportResponse report(ReportRequest request) {
    ReportResponse response = new ReportResponse();
    response.ResultCode = APPROVED;
    response.ResultTxt = "OK";
    if (request.TransType == request.ParseTransType("LOCALTOTALREPORT")) {
      int[] totals = totals(request.CardType);
      response.BatchNum = String.valueOf(batchNum);
      response.CreditCount = String.valueOf(totals[0]);
      response.CreditAmount = String.valueOf(totals[1]);
      response.DebitCount = String.valueOf(totals[2]);
      response.DebitAmount = String.valueOf(totals[3]);
      return response;
    }
    for (Transaction t : batch) {
      if (t.ecrRefNum != null && t.ecrRefNum.equals(request.ECRRefNum)) {
        response.Timestamp = t.timestamp;
        response.RefNum = t.refNum;
        response.ApprovedAmount = String.valueOf(Math.abs(t.amount));
        response.CardType = t.cardType;
        response.AuthCode = t.authCode;
        return response;
      }
    }
    response.ResultCode = NOT_FOUND;
    response.ResultTxt = "NOT FOUND: " + request.ECRRefNum;
    return response;
  }

  /** Credit count and amount, debit count and amount of the batch, for one card type or all (0). */
  static int[] totals(int cardType) {
    int[] totals = new int[4];
    for (Transaction t : batch) {
      if (cardType == 0 || String.valueOf(cardType).equals(t.cardType)) {
        totals[t.debit ? 2 : 0]++;
        totals[t.debit ? 3 : 1] += t.amount;
      }
    }
    return totals;
  }

  BatchResponse close() {
    BatchResponse response = new BatchResponse();
    int[] totals = totals(0);
    response.ResultCode = APPROVED;
    response.ResultTxt = "OK";
    response.BatchNum = String.valueOf(batchNum++);
    response.CreditCount = String.valueOf(totals[0]);
    response.CreditAmount = String.valueOf(totals[1]);
    response.DebitCount = String.valueOf(totals[2]);
    response.DebitAmount = String.valueOf(totals[3]);
    batch.clear();
    return response;
  }
}
