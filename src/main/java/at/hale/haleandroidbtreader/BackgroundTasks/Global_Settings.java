package at.hale.haleandroidbtreader.BackgroundTasks;

import java.util.UUID;

abstract class Global_Settings {
    /**
     * The standard Serial Port Profile UUID for RFCOMM serial connections.
     */
    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        /* Timeout in ms*/
    static final int TIMEOUT = 1000;

        /* Length of the Version string from taximeter */
    static final int VERSION_LENGTH = 13;
        /* Length of Taxameter Status String */
    static final int STATUS_LENGTH = 5;
        /* Length of one taximeter data set */
    static final int TRIP_LENGTH = 22;
        /* Length of all 3 records, is 3 x TRIP_LENGTH */
    static final int TAXA_LENGTH = 66;
        /* Length of Status String from roving BT*/
    static final int GPIO_LENGTH = 4;

    static final int MAX_CONNECTION_ATTEMPTS = 3;

    /**
     * Split offsets for the TAXA answer: [0,22), [22,44) and [44,66), one TRIP_LENGTH record each.
     */
    static final int TAXA_SPLIT1 = 22;
    static final int TAXA_SPLIT2 = 44;

    /* Commands */
    static final byte[] READ_VERSION = {(byte)'?',(byte)'V',(byte)'\n'};
    static final byte[] READ_TAXA = {(byte)'?',(byte)'T',(byte)'\n'};
    static final byte[] READ_STATUS = {(byte)'?',(byte)'S',(byte)'\n'};
    static final byte[] READ_GPIO = {(byte)'G',(byte)'&',(byte)'\r'};
    static final byte[] READ_SERIAL_IN_CMD = {(byte)'T',(byte)',',(byte)'1',(byte)'\r'};
    static final byte[] START_CMD = {(byte)'$',(byte)'$',(byte)'$'};
    static final byte[] STOP_CMD = {(byte)'-',(byte)'-',(byte)'-',(byte)'\r'};

    /**
     * Number of reply characters expected from the module before the command counts as answered.
     */
    static final int RESPONSE_SERIAL_IN_CMD = 5;
    static final int RESPONSE_START_CMD = 5;
    static final int RESPONSE_STOP_CMD = 5;
    /**
     * The stop reply is recognised by containing this text, not by its length.
     */
    static final String RESPONSE_STOP_CMD_STRING = "END";

    /* Minimum polling interval in ms */
    static final int MIN_POLLING_INTERVALL = 5000;

    /* WhiteBox connect timeout in ms */
    static final int CONNECT_TIMEOUT = 500;
}
