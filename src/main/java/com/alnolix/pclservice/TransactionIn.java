package com.alnolix.pclservice;

/** What a transaction asks of the terminal: operation code (C sale, D refund, J reversal, K last result), amount in hundredths, numeric currency code. */
public class TransactionIn {
    String mOperation;
    String mAmount;
    String mCurrencyCode;

    public void setOperation(String operation) {
        mOperation = operation;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }
}
