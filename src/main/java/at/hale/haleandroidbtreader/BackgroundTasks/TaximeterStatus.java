/*
 * Reduces a taximeter status string to one free flag: a four-character string is read as hex and
 * bit 6 decides, while any other string is free only when it starts with "1".
 */
package at.hale.haleandroidbtreader.BackgroundTasks;

import java.io.Serializable;

/**
 * Status des Taximeters
 */
public class TaximeterStatus implements Serializable {
    private static final long serialVersionUID = -3241033287361947976L;
    private final boolean free;

    TaximeterStatus(String _dataString) {
        if(_dataString.length() == 4) {
            Integer i = Integer.decode("0x" + _dataString.trim());
            // For example, "0040" decodes to 64, which has bit 6 set, so free is true.
            free = (i & (1 << 6)) > 0;
        } else {
        	free = "1".equals(_dataString.subSequence(0, 1));
        }
    }

    /**
     * Gibt an, ob das Taximeter frei ist.
     *
     * @return
     */
    public boolean isFree() {
        return free;
    }
}
