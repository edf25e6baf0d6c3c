package cz.alnolix.ingpcl;

/**
 * used by several services that communicates in the thread for updating GUI
 */
public enum StateOfTask {SENDING, RECEIVING};
