package cz.alnolix.ingpcl.utils;

/**
 *
 * Indication of start action after returning to UI fragment
 */
public enum ActionNeeded {
    /**
     * ACTION_NONE means nothing has to be started on return to the fragment.
     */
    ACTION_NONE,
    ACTION_RLM,
    ACTION_VER_SGN,
    ACTION_TMP_PRINT
}
