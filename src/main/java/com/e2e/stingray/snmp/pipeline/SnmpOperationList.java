/*
 * A discovery state that holds an ordered list of SNMP operations. Entering it attaches the list
 * to the context and runs it through a new SNMPConcurrentExecutor. Whether it is final is taken
 * from its parent DeviceConfig.
 */
package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.snmp.SNMPConcurrentExecutor;
import com.e2e.stingray.snmp.operation.SnmpOperation;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnmpOperationList extends GenericDiscoveryState {

    private final List<SnmpOperation> snmpOperations = new ArrayList<>();
    private static final Logger logger = LoggerFactory.getLogger(SnmpOperationList.class);

    public List<SnmpOperation> getOperations() {
        return snmpOperations;
    }

    @Override
    public boolean isCondition(SnmpContext snmpContext) {
        // It also requires that the host answered ICMP.
        return super.isCondition(snmpContext) && snmpContext.isReachableByIcmp();
    }

    public void addOperation(SnmpOperation snmpOperation) {
        snmpOperations.add(snmpOperation);
    }

    @Override
    public void onEntry(SnmpContext snmpContext) {
        try {
            SNMPConcurrentExecutor executor = new SNMPConcurrentExecutor();
            snmpContext.setSnmpOperations(snmpOperations);
            executor.execute(snmpContext);
        } catch (IOException e) {
            // The failure is only logged, and no state advance or completion is triggered from
            // here.
            logger.error("Error while executing SNMP operations: " + snmpOperations, e);
        }
    }

    @Override
    public void onExit(SnmpContext snmpContext) {}

    @Override
    @JsonIgnore
    public boolean isFinal() {
        // The parent is set by SnmpPipelineFactory when it builds a pipeline from a collection.
        return parent.isFinal();
    }

    public int size() {
        return this.snmpOperations.size();
    }
}
