/*
 * Starts the first SNMP operation for one host without blocking. execute builds an SnmpRequest
 * from the context's runner and host, gives it the context's users and operations, and stores it
 * back on the context. It then runs the request's current operation asynchronously with its
 * current user, passing a new MultiUserMultiOperationListener and the context. executeAndWait only
 * wraps execute with log lines.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.snmp.operation.SnmpOperation;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.security.SnmpUser;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SNMPConcurrentExecutor {
	private static final Logger logger = LoggerFactory.getLogger(SNMPConcurrentExecutor.class);

	public void executeAndWait(SnmpContext context) throws IOException, InterruptedException {
		logger.info("Main thread: Waiting for threads to return");
		execute(context);
		logger.info("Main thread: All threads complete... exiting");
	}

	public void execute(SnmpContext context) throws IOException {
		SnmpRunner snmpRunner = context.getSnmpRunner();
		List<SnmpUser> snmpUsers = context.getSnmpUsers();

		SnmpRequest request = new SnmpRequest(snmpRunner, context.getHost());
		// The request is placed on the context before runAsync is called, and the same context is
		// passed to runAsync.
		context.setSnmpRequest(request);
		request.setUsers(snmpUsers);
		request.setSnmpOperations(context.getSnmpOperations());
		SnmpOperation snmpOperation = request.getCurrentOperation();
		logger.debug("Begin SEND snmp req: " + request);
		snmpOperation.runAsync(snmpRunner, context.getHost(), request.getCurrentUser(), new MultiUserMultiOperationListener(),
				context);
		logger.debug("Done SEND snmp req: " + request);
		logger.debug("Main thread: Exiting (SNMP operations may still be in progress)");
	}

}
