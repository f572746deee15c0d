package com.welrotec.pcb.democenter.util;

/**
 * Utils class that manage the performance log report generation. We want to be aware of amount of
 * received/sent data during a synchronizations. All of these information logged into
 * {@value #PERFORMANCE_LOG_FILE} file under {@link Log#LOG_DIRECTORY}
 * 
 */
public class PerfLogger {
    /**
     * The real name of the file that contain all logs about performance
     */
    private static final String PERFORMANCE_LOG_FILE = "/performance_measure.log";

    /**
     * Flag that indicate if we perform log or not. The log is only
     * performed between the start and the end of a synchronization
     */
    private static boolean isLogging = false;

    /**
     * Write log message to the performance log file
     * 
     * @param log_
     *            the information to log
     */
    public static synchronized void debug(String log_) {
        // Writes only when Log.init enabled file tracing and a synchronization is in progress.
        if (Log.TRACE_FILE_LOG && isLogging) {
            FileLogger.log(log_, Log.LOG_DIRECTORY + PERFORMANCE_LOG_FILE,
                    FileLogger.FORMAT_PERFORMANCE_LOG);
        }
    }

    /**
     * Log the start of the Synchronization cycle
     */
    public static void startSynchro() {
        // The flag is set first so the start marker itself is written.
        startLogging();
        debug("START_OF_SYNC");
    }

    /**
     * Log the end of the Synchronization cycle
     */
    public static void endSynchro() {
        // The end marker is written before the flag is cleared, otherwise it would be dropped.
        debug("END_OF_SYNC");
        stopLogging();
    }

    /**
     * Specify an amount of data exchanged between the client and the server
     * 
     * @param amount_
     *            The amount of data exchanged
     * @param isSendingData_
     *            TRUE means the information send to the server, FALSE means information received from the
     *            server
     */
    public static void dataExchanged(long amount_, boolean isSendingData_) {

        StringBuffer message = new StringBuffer();

        if (isSendingData_)
            message.append("AMOUNT_OF_DATA_SENT ");
        else
            message.append("AMOUNT_OF_DATA_RECEIVED ");

        // For example 2048 bytes sent gives "AMOUNT_OF_DATA_SENT 2048 bytes".
        message.append(amount_).append(" bytes");

        debug(message.toString());
    }
	
	/**
	 * Start log the performance file during the synchronization steps
	 */
	public static void startLogging() {
		isLogging = true;
	}

	/**
	 * Stop logging the performance file.
	 */
	public static void stopLogging() {
		isLogging = false;
	}
}
