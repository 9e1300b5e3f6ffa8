/*
 * Builds a ThrottledSnmp over a dispatcher that pairs the given executor with a standard
 * MessageDispatcherImpl and handles SNMP v1, v2c and v3. The v3 model gets a USM with the default
 * security protocols and a newly created local engine ID, and the same MPv3 is handed to the
 * ThrottledSnmp afterwards.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.core.service.task.TaskService;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;

/**
 * Throttled SNMP instance factory
 */
public class ThrottledSnmpFactory {


    /**
     * @param dispatcherExecutorService  executor service used for asynchronous message processing
     */
    public ThrottledSnmp createSnmp(final ExecutorService dispatcherExecutorService, final TaskService taskService,
            final int snmpRequestDispatchDelay, final int sameHostRequestDelay, final int timeout)
            throws IOException {
        // message dispatcher for asynchronous sending and receiving of messages.
        final MessageDispatcher messageDispatcher = new QueuedMessageDispatcher(
                dispatcherExecutorService, new MessageDispatcherImpl());

        // add message processing models
        messageDispatcher.addMessageProcessingModel(new MPv1());
        messageDispatcher.addMessageProcessingModel(new MPv2c());
        // The trailing 0 is the engine boots count given to the USM.
        MPv3 mpv3 = new MPv3(new USM(SecurityProtocols.getInstance().addDefaultProtocols(),
                new OctetString(MPv3.createLocalEngineID()), 0));
        messageDispatcher.addMessageProcessingModel(mpv3);

        final ThrottledSnmp snmp = new ThrottledSnmp(messageDispatcher, taskService,
                snmpRequestDispatchDelay, sameHostRequestDelay, ProgressiveSnmpTimeoutModel.instance(), timeout);
        // Without this call mpv3 stays null in ThrottledSnmp, and clearDeviceInfo then removes no
        // engine IDs or engine times.
        snmp.setMpv3(mpv3);
        return snmp;

    }
}
