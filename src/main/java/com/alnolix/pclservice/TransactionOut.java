package com.alnolix.pclservice;

/** The terminal's result code of a transaction: "0000" when approved. */
public class TransactionOut {
    String mC3Error = "";

    public String getC3Error() {
        return mC3Error;
    }
}
