/*
 * Represents one card-terminal transaction and stores it as a row of the "transactions" table
 * through ORMLite. The public constructor takes a pipe-delimited key=value string and checks that
 * the required keys are present. It copies the fields and packs the numbered MERCHLOCn and
 * ADDTEXTnn entries into single pipe-joined columns. toMap unpacks them again for the mail-body
 * helper. toAsciiString lays the fields out as fixed-width receipt text. The static and
 * service-taking methods scan the list returned by service.getTrxAll() to find duplicates, the
 * sale a reversal cancels, the newest sale needing a signature, or the transaction with a given
 * serial id.
 */
package cz.alnolix.ingpcl.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.alnolix.ingpcl.BadInputException;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.RcptType;
import cz.alnolix.ingpcl.services.TransactionType;
import cz.alnolix.ingpcl.utils.MyUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One row per transaction. Every value is kept as the string the terminal sent, except the ids and
 * the issale flag.
 */
@DatabaseTable(tableName = "transactions")
public class Transaction implements Serializable, Comparable<Transaction> {
    /**
     * Fixed serial form version for this Serializable class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Database key, generated by ORMLite when the row is created. The parsing constructor sets it
     * to -1 until then.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    /** Serial ID number */
    @DatabaseField(columnName="serialid")
    private int serialid;
    /**
     * Optional extra charge in whole hundredths as an integer string. For example, "2500" is read
     * as 25.00 in toAsciiString. A value of zero or null prints no extra-charge block.
     */
    @DatabaseField(canBeNull=true, columnName="extraamount")
    private String extraamount;
    /** ID of the POS terminal */
    @DatabaseField(canBeNull=false, columnName="termid")
    private String termid;

    @DatabaseField(canBeNull=false, columnName="transdate")
    /** Transaction date */
    private String transdate;

    /**
     * Time text. compareTo parses it together with transdate as "dd/MM/yy HH:mm:ss".
     */
    @DatabaseField(canBeNull=false, columnName="transtime")
    private String transtime;

    /**
     * Transaction number within the batch. findParentTrx parses it as an int when it looks for a
     * neighbouring sale.
     */
    @DatabaseField(canBeNull=false, columnName="transid")
    private String transid;

    @DatabaseField(canBeNull=false, columnName="batch")
    private String batch;

    @DatabaseField(canBeNull=false, columnName="operation")
    private String operation;

    /**
     * Amount with a decimal comma, such as "125,50". It is compared as text in equals and
     * findParentTrx, so "125,50" and "125,5" do not match.
     */
    @DatabaseField(canBeNull=false, columnName="amount")
    private String amount;
    @DatabaseField(canBeNull=false, columnName="resulttext")
    private String resulttext;
    /**
     * Falls back to "CZK" both in the column default and in the constructor when the input has no
     * CURRENCY key.
     */
    @DatabaseField(canBeNull=false, columnName="currency", defaultValue = "CZK")
    private String currency;
    @DatabaseField(canBeNull=true, columnName="merchid")
    private String merchid;
    /**
     * Packed merchant location lines in the form "MERCHLOC1=a|MERCHLOC2=b". Readers split on '|'
     * and then '=' and skip any part that does not split into exactly two pieces.
     */
    @DatabaseField(canBeNull=true, columnName="merchlocs")
    private String merchlocs;
    @DatabaseField(canBeNull=true, columnName="authcode")
    private String authcode;
    @DatabaseField(canBeNull=true, columnName="cardpan")
    private String cardpan;
    @DatabaseField(canBeNull=true, columnName="cardexpiry")
    private String cardexpiry;
    @DatabaseField(canBeNull=true, columnName="paninput")
    private String paninput;
    @DatabaseField(canBeNull=true, columnName="cardname")
    private String cardname;
    @DatabaseField(canBeNull=true, columnName="aid")
    private String aid;
    @DatabaseField(canBeNull=true, columnName="proxpaytext")
    private String proxpaytext;
    /**
     * Signature flag. Only the value "1" makes isSgnRequired true.
     */
    @DatabaseField(canBeNull=true, columnName="sgn")
    private String sgn;
    @DatabaseField(canBeNull=true, columnName="invoicenum")
    private String invoicenum;
    @DatabaseField(canBeNull=true, columnName="pinstate")
    private String pinstate;
    /**
     * One-letter type code that getTrxType maps: C is sell, D refund, J reversal, K duplicata. Any
     * other code or null maps to NONE.
     */
    @DatabaseField(columnName="transtype")
    private String transtype;
    /**
     * Packed "ADDTEXT01=..|ADDTEXT02=.." entries, built in the constructor and expanded again only
     * in toMap.
     */
    @DatabaseField(canBeNull=true, columnName="addtexts")
    private String addtexts;
    /**
     * Snapshot of isCancelable() taken at construction, so it is true only for type code C.
     */
    @DatabaseField(columnName="issale")
    private boolean issale;
    @DatabaseField(canBeNull=true, columnName="paninputspec")
    private String paninputspec;
    @DatabaseField(canBeNull=true, columnName="declaration")
    private String declaration;
    @DatabaseField(canBeNull=true, columnName="cryptogram")
    private String cryptogram;
    @DatabaseField(canBeNull=true, columnName="amextrxid")
    private String amextrxid;

    /**
     * No-argument constructor for ORMLite, which needs one to create instances when it reads rows.
     */
    protected Transaction()
    {

    }

    public int getId() {
        return id;
    }

    public int getSerialId() { return serialid; }

    public String getTermID() { return termid; }

    public String getBatch() { return batch; }

    public String getTransId() { return transid; }

    public void setSerialId(int id) { serialid = id; }

    /**
     * Returns the MERCHLOC1 value followed by ": ". It returns "" when merchlocs is null or holds
     * no MERCHLOC1 entry that splits into exactly two pieces.
     */
    public String getMerchantName()
    {
        String ret = "";
        if (merchlocs != null)
        {
            String[] values = merchlocs.split("\\|");
            for (String s : values)
            {
                String[] pair = s.split("=");
                if (pair.length == 2)
                {
                    if (pair[0].equals("MERCHLOC1"))
                    {
                        //ADDS ":" TO THE MERCHANTS NAME
                        ret = pair[1] + ": ";
                        break;
                    }
                }
            }
        }
        return ret;
    }
    /**
     * Only sales can be cancelled. Refunds, reversals, duplicates and unknown codes cannot.
     */
    public boolean isCancelable()
    {
        boolean ret = (getTrxType() == TransactionType.SELL);
        return ret;
    }
    public TransactionType getTrxType()
    {
        TransactionType trxType;
        if (transtype == null)
        {
            trxType = TransactionType.NONE;
        }
        else
        {
            if (transtype.equals("C"))
            {
                trxType = TransactionType.SELL;
            }
            else if (transtype.equals("D"))
            {
                trxType = TransactionType.REFUND;
            }
            else if (transtype.equals("J"))
            {
                trxType = TransactionType.REVERSAL;
            }
            else if (transtype.equals("K"))
            {
                trxType = TransactionType.DUPLICATA;
            }
            else
            {
                trxType = TransactionType.NONE;
            }
        }
        return trxType;
    }

    public boolean isSgnRequired() { return sgn != null && sgn.equals("1"); }

    /**
     * Builds two lines, "date - time" and then "amount currency". For example, "01/02/24 -
     * 10:15:00\n125,50 CZK".
     */
    public String getLeftPart()
    {
        //Práce s datem
        String leftPart=transdate+" - "+transtime+"\n";
        String leftAmount=amount+" "+currency;
        leftPart += leftAmount;
        return leftPart;
    }

    /**
     * Builds two lines: the terminal id, then "operation - resulttext".
     */
    public String getRightPart()
    {
        String rightPart=termid+"\n";
        String rightText=operation+" - "+resulttext;
        rightPart += rightText;
        return rightPart;
    }

    /**
     * Returns null if any required field is null. Otherwise it returns one receipt block, or two
     * when a non-zero extra charge exists. The first block then breaks the total into base price,
     * extra charge and total. Each line is at most width characters and ends with newLine. Lines
     * that do not fit are split or aligned through MyUtils.formatStr.
     */
    public List<String> toAsciiString(int width, String newLine, RcptType type)
    {
        StringBuilder sb = new StringBuilder();
        StringBuilder traInfo = new StringBuilder();
        List<String> list=new ArrayList<String>();

        if (termid == null || transdate == null || transtime == null || transid == null || batch == null ||
            operation == null || amount == null || resulttext == null)
        {
            return null;
        }
        // A non-numeric extraamount makes Integer.parseInt throw NumberFormatException here. Zero
        // skips the breakdown block entirely.
        if (extraamount != null && Integer.parseInt(extraamount) != 0)
        {
            // The base price is derived by subtraction. For example, extraamount "2500" and amount
            // "125,50" give dExtra 25.0, dAmount 125.5 and dOrig 100.5, which prints as "100,5".
            Double dExtra = Integer.parseInt(extraamount)/100.0;
            // The decimal comma is swapped for a dot because Double.parseDouble accepts only a
            // dot.
            String newAmount = amount.replace(',','.');
            Double dAmount = Double.parseDouble(newAmount);
            Double dOrig = dAmount - dExtra;

            //FORMATS AMOUNTS WITH AT MOST 2 DECIMAL PLACES AND A DECIMAL COMMA
            DecimalFormat df = new DecimalFormat("#.##");
            DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
            symbols.setDecimalSeparator(',');
            df.setDecimalFormatSymbols(symbols);

            for (int i = 0; i<width; i++)
            {
                sb.append("*");
            }
            sb.append(newLine);

            String left = "Cena jízdy: ";
            String right = df.format(dOrig) + " " + currency;

            // When label and value cannot share one line, they go on two lines, left- and
            // right-aligned. Otherwise spaces pad between them to exactly width characters. For
            // example, width 32 with a 12-character label and "100,5 CZK" (9 characters) inserts
            // 11 spaces.
            if (left.length() + right.length() > width)
            {
                sb.append(MyUtils.formatStr(left, MyUtils.Format.LEFT, width, newLine));
                sb.append(MyUtils.formatStr(right, MyUtils.Format.RIGHT, width, newLine));
            }
            else
            {
                sb.append(left);
                for (int i = 0; i < width - (left.length() + right.length()); i++) {
                    sb.append(" ");
                }
                sb.append(right).append(newLine);
            }

            left = "Ostatní náklady: ";
            right = df.format(dExtra) + " " + currency;
            if (left.length() + right.length() > width)
            {
                sb.append(MyUtils.formatStr(left, MyUtils.Format.LEFT, width, newLine));
                sb.append(MyUtils.formatStr(right, MyUtils.Format.RIGHT, width, newLine));
            }
            else
            {
                sb.append(left);
                for (int i = 0; i < width - (left.length() + right.length()); i++) {
                    sb.append(" ");
                }
                sb.append(right).append(newLine);
            }

            left = "Celková cena: ";
            right = df.format(dAmount) + " " + currency;
            if (left.length() + right.length() > width)
            {
                sb.append(MyUtils.formatStr(left, MyUtils.Format.LEFT, width, newLine));
                sb.append(MyUtils.formatStr(right, MyUtils.Format.RIGHT, width, newLine));
            }
            else
            {
                sb.append(left);
                for (int i = 0; i < width - (left.length() + right.length()); i++) {
                    sb.append(" ");
                }
                sb.append(right).append(newLine);
            }

            for (int i = 0; i<width; i++)
            {
                sb.append("*");
            }
            sb.append(newLine);

            // The breakdown is emitted as its own list entry, and sb is reset so the main receipt
            // starts empty.
            list.add(sb.toString());
            sb = new StringBuilder();
        }

        // The beginning
        for (int i = 0; i<width; i++)
        {
            sb.append("*");
        }
        sb.append(newLine);

        // Date, time, ord-number
        if ((transdate.length() + transtime.length() + transid.length() + 2) > width)
        {
            if ((transdate.length() + transtime.length() + 1) > width)
            {
                sb.append(MyUtils.formatStr(transdate, MyUtils.Format.LEFT, width, newLine));
                sb.append(MyUtils.formatStr(transtime, MyUtils.Format.CENTER, width, newLine));
                sb.append(MyUtils.formatStr(transid, MyUtils.Format.RIGHT, width, newLine));
            }
            else
            {
                traInfo.append(transdate).append(" ").append(transtime);
                sb.append(MyUtils.formatStr(traInfo.toString(), MyUtils.Format.CENTER, width, newLine));
                sb.append(MyUtils.formatStr(transid, MyUtils.Format.CENTER, width, newLine));
            }
        }
        else
        {
            traInfo.append(transdate).append(" ").append(transtime).append(" ").append(transid);
            sb.append(MyUtils.formatStr(traInfo.toString(), MyUtils.Format.CENTER, width, newLine));
        }

        // Merchant details
        if (merchlocs != null)
        {
            String[] values = merchlocs.split("\\|");
            for (String value : values)
            {
                String[] pair = value.split("=");
                if (pair.length == 2)
                {
                    List<String> tmp = MyUtils.splitString(pair[1], width);
                    for (String ln : tmp)
                    {
                        sb.append(MyUtils.formatStr(ln, MyUtils.Format.CENTER, width, newLine));
                    }
                }
            }
        }

        // MERCHId
        String line;
        // Terminal and merchant ids share a line only when "termid - merchid" fits the width.
        if (merchid == null)
        {
            line = termid;
            sb.append(MyUtils.formatStr(line, MyUtils.Format.CENTER, width, newLine));
        }
        else
        {
            line = termid + " - " + merchid;
            if (line.length() <= width)
            {
                sb.append(MyUtils.formatStr(line, MyUtils.Format.CENTER, width, newLine));
            }
            else
            {
                sb.append(MyUtils.formatStr(termid, MyUtils.Format.LEFT, width, newLine));
                sb.append(MyUtils.formatStr(merchid, MyUtils.Format.RIGHT, width, newLine));
            }
        }

        // Separator
        sb.append(" ");
        for (int i = 1; i<width-1; i++)
        {
            sb.append("-");
        }
        sb.append(" ").append(newLine);

        // Title
        switch(type) {
            case RCPT_MERCHANT:
                sb.append(MyUtils.formatStr("Účtenka pro obchodníka", MyUtils.Format.CENTER, width, newLine));
                break;
            case RCPT_CUSTOMER:
                sb.append(MyUtils.formatStr("Účtenka pro zákazníka", MyUtils.Format.CENTER, width, newLine));
                break;
            case RCPT_DUPLICATA:
                sb.append(MyUtils.formatStr("Kopie účtenky", MyUtils.Format.CENTER, width, newLine));
                break;
        }

        // Operation and result text
        line = operation + " - " + resulttext;
        if (line.length() <= width)
        {
            sb.append(MyUtils.formatStr(line, MyUtils.Format.CENTER, width, newLine));
        }
        else
        {
            sb.append(MyUtils.formatStr(operation, MyUtils.Format.LEFT, width, newLine));
            sb.append(MyUtils.formatStr(resulttext, MyUtils.Format.RIGHT, width, newLine));
        }

        // Currency and amount
        line = currency + " " + amount;
        if (line.length() <= width)
        {
            sb.append(MyUtils.formatStr(line, MyUtils.Format.CENTER, width, newLine));
        }
        else
        {
            sb.append(MyUtils.formatStr(currency, MyUtils.Format.LEFT, width, newLine));
            sb.append(MyUtils.formatStr(amount, MyUtils.Format.RIGHT, width, newLine));
        }

        // Pan and input type
        if ((cardpan != null) && (paninput != null))
        {
            if (paninputspec != null)
            {
                line = cardpan + " (" + paninputspec + ")";
            }
            else
            {
                line = cardpan + " (" + paninput + ")";
            }
            sb.append(MyUtils.formatStr(line, MyUtils.Format.LEFT, width, newLine));
        }

        // Card AID and name
        if (aid != null || cardname != null)
        {
            if (aid != null && cardname != null)
            {
                line = aid + " " + cardname;
                if (line.length() <= width)
                {
                    sb.append(MyUtils.formatStr(line, MyUtils.Format.LEFT, width, newLine));
                }
                else
                {
                    sb.append(MyUtils.formatStr(aid, MyUtils.Format.LEFT, width, newLine));
                    sb.append(MyUtils.formatStr(cardname, MyUtils.Format.RIGHT, width, newLine));
                }

            }
            else if (aid != null)
            {
                line = aid;
                sb.append(MyUtils.formatStr(line, MyUtils.Format.LEFT, width, newLine));
            }
            else if (cardname != null)
            {
                line = cardname;
                sb.append(MyUtils.formatStr(line, MyUtils.Format.LEFT, width, newLine));
            }
        }

        // ProxPay operation text
        if ((proxpaytext != null))
        {
            line = proxpaytext;
            sb.append(MyUtils.formatStr(line, MyUtils.Format.CENTER, width, newLine));
        }

        // Amex transaction number
        if ((amextrxid != null))
        {
            line = "Transakce číslo: " + amextrxid;
            if (line.length() <= width)
            {
                sb.append(MyUtils.formatStr(line, MyUtils.Format.LEFT, width, newLine));
            }
            else
            {
                sb.append(MyUtils.formatStr("Transakce číslo:", MyUtils.Format.LEFT, width, newLine));
                sb.append(MyUtils.formatStr(amextrxid, MyUtils.Format.RIGHT, width, newLine));
            }
        }

        // Cryptogram
        if ((cryptogram != null))
        {
            line = cryptogram;
            sb.append(MyUtils.formatStr(line, MyUtils.Format.LEFT, width, newLine));
        }

        // Authcode
        if (authcode != null)
        {
            line = "Autorizační kód: " + authcode;
            if (line.length() <= width)
            {
                sb.append(MyUtils.formatStr(line, MyUtils.Format.LEFT, width, newLine));
            }
            else
            {
                sb.append(MyUtils.formatStr("Autorizační kód:", MyUtils.Format.LEFT, width, newLine));
                sb.append(MyUtils.formatStr(authcode, MyUtils.Format.RIGHT, width, newLine));
            }
        }

        // Invoicenum
        if (invoicenum != null)
        {
            line = "Var. sym.: " + invoicenum;
            if (line.length() <= width)
            {
                sb.append(MyUtils.formatStr(line, MyUtils.Format.LEFT, width, newLine));
            }
            else
            {
                sb.append(MyUtils.formatStr("Var. sym.:", MyUtils.Format.LEFT, width, newLine));
                sb.append(MyUtils.formatStr(invoicenum, MyUtils.Format.RIGHT, width, newLine));
            }
        }

        // Pinstate
        if (pinstate != null)
        {
            line = pinstate;
            sb.append(MyUtils.formatStr(line, MyUtils.Format.LEFT, width, newLine));
        }

        // SGN
        if (type == RcptType.RCPT_MERCHANT && isSgnRequired())
        {
            sb.append(" ");
            for (int i = 1; i<width-1; i++)
            {
                sb.append("-");
            }
            sb.append(" ").append(newLine);

            line = "Podpis zákazníka:";
            sb.append(MyUtils.formatStr(line, MyUtils.Format.LEFT, width, newLine));
            for (int i = 0; i<width; i++)
            {
                sb.append(" ");
            }
            sb.append(newLine);

            for (int i = 0; i<width; i++)
            {
                sb.append(" ");
            }
            sb.append(newLine);

            for (int i = 0; i<width; i++)
            {
                sb.append(" ");
            }
            sb.append(newLine);
        }

        // Declaration
        if (declaration != null)
        {
            line = declaration;
            sb.append(MyUtils.formatStr(line, MyUtils.Format.CENTER, width, newLine));
        }

        // The end
        for (int i = 0; i<width; i++)
        {
            sb.append("*");
        }
        sb.append(newLine);
        // The main receipt is always the last list entry.
        list.add(sb.toString());
        return list;
    }

    /**
     * Renders toMap() through MyUtils.createMailBodyRcptTrx. If that throws BadInputException, the
     * exception is dropped and "" is returned.
     */
    public String toHtmlString(boolean containHtml)
    {
        String ret = "";
        try {
            ret = MyUtils.createMailBodyRcptTrx(toMap(), containHtml);
        } catch (BadInputException e) {
        }
        return ret;
    }


    @Override
    public String toString()
    {
        // Single-line debug form used in the log messages of findParentTrx.
        return "TRX: " + termid + " " + batch + " " + transid + " " + transtype + " " + authcode + " " + amount;
    }
    /**
     * Turns the comma decimal amount into whole hundredths. Example: "12,50" gives "1250".
     */
    public String getAmountForTrx()
    {
        return MyUtils.convertAmount(amount);
    }
    public String getAmount() {
        return amount;
    }

    public String getCurName() {
        return currency;
    }

    public String getAuthcode() {
        return authcode;
    }

    public String getCardname() {
        return cardname;
    }

    public String getCardpan() {
        return cardpan;
    }

    public String getDate() {
        return transdate;
    }

    public String getTime() {
        return transtime;
    }

    /**
     * Returns every merchant location value, one per line. The final newline is removed, and the
     * result is "" when there are none.
     */
    public String getMerchlocs()
    {
        StringBuilder sb = new StringBuilder();
        if (merchlocs != null)
        {
            String[] values = merchlocs.split("\\|");
            for (String s : values)
            {
                String[] pair = s.split("=");
                if (pair.length == 2)
                {
                    sb.append(pair[1]).append("\n");
                }
            }
        }
        if(sb.length()>0) sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }

    public String getOperation() {
        return operation;
    }

    public String getResultText() {
        return resulttext;
    }

    public String getPaninputIdent() { return paninput; }
    /**
     * Parses a terminal result string of key=value pairs separated by '|'. It throws
     * BadInputException unless all eight required keys are present. counterValue becomes the
     * serial id, and extraamount is stored unchanged.
     */
    public Transaction(String input, int counterValue, String extraamount) throws BadInputException {
        Map<String, String> map = MyUtils.parseInputStringToMap(input,"\\|","=");

        if (!(
                map.containsKey("TERMID") &&
                        map.containsKey("TRANSDATE") &&
                        map.containsKey("TRANSTIME") &&
                        map.containsKey("TRANSID") &&
                        map.containsKey("BATCH") &&
                        map.containsKey("OPERATION") &&
                        map.containsKey("AMOUNT") &&
                        map.containsKey("RESULTTEXT") )) throw new BadInputException();

        id = -1;
        serialid = counterValue;
        this.extraamount = extraamount;
        termid = map.get("TERMID");
        transdate = map.get("TRANSDATE");
        transtime = map.get("TRANSTIME");
        transid = map.get("TRANSID");
        batch = map.get("BATCH");
        operation = map.get("OPERATION");
        amount = map.get("AMOUNT");
        resulttext = map.get("RESULTTEXT");
        if (map.containsKey("CURRENCY")) currency = map.get("CURRENCY");
        else currency = "CZK";
        merchid = map.get("MERCHID");
        StringBuilder sb = new StringBuilder();
        int current;
        // Collects MERCHLOC1, MERCHLOC2, ... until the first missing number. For example, with
        // MERCHLOC1 and MERCHLOC3 present, only MERCHLOC1 is kept.
        for (current = 1;  map.containsKey("MERCHLOC"+current); ++current) {
            sb.append("MERCHLOC"+current+"=").append(map.get("MERCHLOC"+current)).append("|");
        }
        // Removes the trailing '|' left by the loop. current > 1 means at least one entry was
        // appended.
        if (current > 1) {
            sb.deleteCharAt(sb.length()-1);
        }
        if (sb.length()>0) {
            merchlocs = sb.toString();
        }
        else {
            merchlocs = null;
        }
        authcode = map.get("AUTHCODE");
        cardpan = map.get("CARDPAN");
        cardexpiry = map.get("CARDEXPIRY");
        paninput = map.get("PANINPUT");
        cardname = map.get("CARDNAME");
        aid = map.get("AID");
        proxpaytext = map.get("PROXPAYTEXT");
        sgn = map.get("SGN");
        invoicenum  = map.get("INVOICENUM");
        pinstate = map.get("PINSTATE");
        transtype = map.get("TRANSTYPE");

        StringBuilder addTextsBuilder = new StringBuilder();

        // Keys are ADDTEXT01, ADDTEXT02, ...
        for (current = 1; map.containsKey("ADDTEXT"+ String.format(Locale.US, "%02d",current)); ++current) {
            addTextsBuilder.append("ADDTEXT"+ String.format(Locale.US, "%02d",current)+"=").append(map.get("ADDTEXT"+ String.format(Locale.US, "%02d",current))).append("|");
        }
        if (current > 1) {
            addTextsBuilder.deleteCharAt(addTextsBuilder.length()-1);
        }
        if (addTextsBuilder.length()>0) {
            addtexts = addTextsBuilder.toString();
        }
        else {
            addtexts = null;
        }

        // Must run after transtype is assigned, because isCancelable reads it through getTrxType.
        issale = isCancelable();
        paninputspec = map.get("PANINPUTSPEC");
        declaration = map.get("DECLARATION");
        cryptogram = map.get("CRYPTOGRAM");
        amextrxid = map.get("AMEXTRXID");
    }

    /**
     * Produces the key=value view passed to the mail-body helper. The required keys, CURRENCY and
     * EXTRAAMOUNT are always put, even when the value is null. Optional fields are added only when
     * non-null, and the packed MERCHLOCn and ADDTEXTnn entries are restored as separate keys.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String,String>();
        map.put("TERMID", termid  );
        map.put("TRANSDATE", transdate  );
        map.put("TRANSTIME", transtime  );
        map.put("TRANSID", transid  );
        map.put("BATCH", batch  );
        map.put("OPERATION", operation  );
        map.put("AMOUNT", amount  );
        map.put("EXTRAAMOUNT", extraamount  );
        map.put("RESULTTEXT", resulttext  );
        map.put("CURRENCY", currency  );
        if (merchid != null) map.put("MERCHID", merchid  );
        if (authcode != null) map.put("AUTHCODE", authcode  );
        if (cardpan != null) map.put("CARDPAN", cardpan  );
        if (cardexpiry != null) map.put("CARDEXPIRY", cardexpiry  );
        if (paninput != null) map.put("PANINPUT", paninput  );
        if (cardname != null) map.put("CARDNAME", cardname  );
        if (aid != null) map.put("AID", aid  );
        if (proxpaytext != null) map.put("PROXPAYTEXT", proxpaytext);
        if (pinstate != null) map.put("PINSTATE", pinstate);
        if (invoicenum  != null) map.put("INVOICENUM", invoicenum);

        // Any entry whose value contained '=' splits into more than two parts and is left out of
        // the map.
        if (merchlocs != null) {
            String[] values = merchlocs.split("\\|");
            for (String s : values)
            {
                String[] pair = s.split("=");
                if (pair.length == 2) {
                    map.put(pair[0], pair[1]);
                }
            }
        }

        if (addtexts != null) {
            String[] values = addtexts.split("\\|");
            for (String s : values)
            {
                String[] pair = s.split("=");
                if (pair.length == 2) {
                    map.put(pair[0], pair[1]);
                }
            }
        }
        if (paninputspec != null) map.put("PANINPUTSPEC", paninputspec);
        if (declaration != null) map.put("DECLARATION", declaration);
        if (cryptogram != null) map.put("CRYPTOGRAM", cryptogram);
        if (amextrxid != null) map.put("AMEXTRXID", amextrxid);
        return map;
    }

    /**
     * Orders newest first. The parsed date-time comparison is negated, so an earlier transaction
     * sorts after a later one. If either date-time fails to parse, the result stays -1.
     */
    @Override
    public int compareTo(Transaction another)
    {
        // A new formatter is created on each call. The pattern expects values like "01/02/24
        // 10:15:00".
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss", new Locale("cs"));
        int ret = -1;
        try
        {
            Date left = sdf.parse(transdate + " " + transtime);
            Date right = sdf.parse(another.transdate + " " + another.transtime);
            ret = left.compareTo(right) * -1;
        }
        catch (ParseException e)
        {
        }
        return ret;
    }

    /**
     * Linear scan of every stored transaction using equals, so serial id and database id play no
     * part in the match.
     */
    public boolean isSameTrxInDB(IngCZService service)
    {
        boolean found = false;
        List<Transaction> allTrx = service.getTrxAll();
        for (Transaction trx : allTrx)
        {
            if (this.equals(trx))
            {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns null for anything but a reversal. For a reversal, it first returns any stored sale
     * that matches terminal, batch, transid, amount and authcode. Failing that, it returns a sale
     * on the same terminal and batch with the same amount whose transid is one less, or null.
     */
    public Transaction findParentTrx(IngCZService service)
    {
        if (getTrxType() == TransactionType.REVERSAL)
        {
            IngCZService.PclLog.d(service, "IngCZService_1.18",  "orig:" + this.toString());
            // try to find the reversed sell with the same data
            List<Transaction> allTrx = service.getTrxAll();
            Transaction maybeParent = null;
            for (Transaction transaction : allTrx)
            {
                if (termid.equals(transaction.termid) && batch.equals(transaction.batch) && transid.equals(transaction.transid) && "C".equals(transaction.transtype) &&
                        amount.equals(transaction.amount) && Objects.equals(authcode, transaction.authcode))
                {
                    IngCZService.PclLog.d(service, "IngCZService_1.18", "parent:" + transaction.toString());
                    return transaction;
                }
                // if the same batch and terminal, type == SELL, amount is the same ==> it is probable, that the searched sell
                // was canceled. So remember it if "this.transid" is its transid + 1
                if (termid.equals(transaction.termid) && batch.equals(transaction.batch) && "C".equals(transaction.transtype) &&
                        amount.equals(transaction.amount))
                {
                    // Both transids must be numeric. Otherwise Integer.parseInt throws
                    // NumberFormatException. For example, reversal transid 42 keeps a sale with
                    // transid 41. If several qualify, the last one in list order wins.
                    int parTransId = Integer.parseInt(transaction.transid);
                    int revTransId = Integer.parseInt(this.transid);
                    if (revTransId == parTransId+1) maybeParent = transaction;
                }
            }
            IngCZService.PclLog.d(service, "IngCZService_1.18", "parent:" + maybeParent);
            return maybeParent;
        }
        else
        {
            return null;
        }
    }

    /**
     * Keeps the newest sale whose sgn is "1". compareTo returns a positive value when savedTrx is
     * older than trx, which triggers the replacement. It returns null when no sale needs a
     * signature.
     */
    public static Transaction getLastTrxWithSGN(IngCZService service)
    {
        Transaction savedTrx = null;
        List<Transaction> allTrx = service.getTrxAll();
        for (Transaction trx : allTrx)
        {
            if (trx.getTrxType() == TransactionType.SELL && trx.isSgnRequired())
            {
                if (savedTrx == null)
                {
                    savedTrx = trx;
                }
                else
                {
                    if (savedTrx.compareTo(trx) > 0)
                    {
                        savedTrx = trx;
                    }
                }
            }
        }
        return savedTrx;
    }

    /**
     * Two transactions are equal when terminal, batch, transid, type code, amount and authcode all
     * match. The database id and serial id are ignored. Only objects whose class is exactly
     * Transaction can be equal. A missing type code or authcode equals only a missing one.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean same = false;
        // Requires the exact class, so an instance of a subclass never equals a Transaction. The
        // required string fields are dereferenced directly and assumed non-null.
        if(o != null && o.getClass() == Transaction.class)
        {
            Transaction trx = (Transaction) o;
            if (termid.equals(trx.termid) &&
                batch.equals(trx.batch) &&
                transid.equals(trx.transid) &&
                Objects.equals(transtype, trx.transtype) &&
                amount.equals(trx.amount) &&
                Objects.equals(authcode, trx.authcode))
            {
                same = true;
            }
        }
        return same;
    }

    /**
     * Finds the transaction whose serial id equals serialID. A refund beats a reversal, which
     * beats a sale, and the scan stops at the first refund. When nothing is found at all, it logs
     * a warning listing the nearby serial ids.
     */
    public static Transaction getTransactionForID(int serialID, IngCZService service)
    {
        List<Transaction> allTrx = service.getTrxAll();
        StringBuilder sb = new StringBuilder();
        sb.append("Number of trxs in DB: ").append(allTrx.size()).append(".");
        Transaction foundSell = null;
        Transaction foundReversal = null;
        Transaction foundRefund = null;
        for (Transaction trx : allTrx)
        {
            // The strict bounds list ids within 9 of the target. For example, serialID 100 lists
            // ids 91 through 109 in the warning text.
            if ((serialID - 10) < trx.getSerialId() && trx.getSerialId() < (serialID + 10))
            {
                sb.append(" ").append(trx.getSerialId());
            }
            if (trx.getSerialId() == serialID)
            {
                if (trx.getTrxType() == TransactionType.SELL)
                {
                    // A later sale with the same serial id overwrites an earlier one. The scan
                    // goes on, since a refund or reversal may still follow.
                    foundSell = trx;
                    continue;
                }
                if (trx.getTrxType() == TransactionType.REVERSAL)
                {
                    foundReversal = trx;
                    // A refund with the same serial id still takes precedence.
                    continue;
                }
                if (trx.getTrxType() == TransactionType.REFUND)
                {
                    foundRefund = trx;
                    break;
                }
            }
        }
        Transaction tr;
        if (foundRefund != null)
        {
            tr = foundRefund;
        }
        else if (foundReversal != null)
        {
            tr = foundReversal;
        }
        else
        {
            if (foundSell == null)
            {
                IngCZService.PclLog.w(service, "IngCZService_1.18", sb.toString());
            }
            tr = foundSell;
        }
        return tr;
    }
}
