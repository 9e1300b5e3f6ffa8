package com.e2e.stingray.snmp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;

/**
 * an implementation of a TreeListener instance. This class handles the callback functions for the snmp walk process.
 * It will write the result to a buffered writer.
 */
public class WalkTreeListener implements TreeListener {

    private static final Logger logger = LoggerFactory.getLogger(WalkTreeListener.class);
    /**
     * DateTimeFormatter is immutable and thread-safe, so one instance serves all writes.
     */
    private final DateTimeFormatter LOG_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private String hostAddress;
    private boolean finished = false;
    private BufferedWriter bufferedWriter;

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * Must be set before the walk starts, because next and finished write to it without a null
     * check.
     */
    public void setBufferedWriter(BufferedWriter bufferedWriter) {
        this.bufferedWriter = bufferedWriter;
    }

    @Override
    public boolean next(TreeEvent event) {

        VariableBinding[] variableBindings = event.getVariableBindings();
        for (VariableBinding variableBinding : variableBindings) {
            try {
                // Each binding is written as one line, prefixed with "OID:".
                bufferedWriter.write("OID:" + variableBinding.toString());
                bufferedWriter.newLine();
            } catch (IOException e) {
                logger.error("Error occurred when write OID: " + variableBinding.getOid().toString(), e);
                // The walk stops at the first write error; the walker then calls finished, which
                // closes the writer.
                return false;
            }
        }
        return true;
    }

    @Override
    public void finished(TreeEvent event) {
        // Writes the end line, then flushes and closes the writer. The writer is closed even when
        // the write fails.
        try {
            //write network log end time
            bufferedWriter.write(
                    LOG_DATETIME_FORMATTER.format(LocalDateTime.now()) + " Finished logging SNMP "
                            + "Walk for the host " + hostAddress + "!");
            bufferedWriter.newLine();
            bufferedWriter.flush();
        } catch (IOException e) {
            logger.error("Error occurred when write walk log! ");
        } finally {
            //manually close bufferedWriter
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception e) {
                    logger.error("Can not close buffered writer correctly:", e);
                }
            }
        }

        // Set once the close attempt is done, even if writing the end line failed.
        this.finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
