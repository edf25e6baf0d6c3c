package at.hale.haleandroidBTTPD.BackgroundTasks;

/**
 * Outcome of a print job.
 */
public enum JobError {
    NoError,
    NotConnected,
    PaperOut
}
