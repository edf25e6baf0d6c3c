package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.nio.charset.Charset;

/**
 * The printer's answer to the version request. m_charset is the charset the print jobs are
 * encoded with; null selects the printer's built-in code table (PrintJob.toPrintable).
 */
class Printer {
    final Charset m_charset;

    Printer(int[] _reply) {
        m_charset = null;
    }
}
