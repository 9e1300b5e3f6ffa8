/*
 * Retrieves an SNMP table whose columns are the operation's OIDs. Optional lower and upper bound
 * OIDs, per-PDU row and column limits, and a dense-or-sparse flag shape the request. The async
 * path sends all of these settings to the runner, while the sync path always does a sparse
 * getTable with only the bounds and columns.
 */
package com.e2e.stingray.snmp.operation;

import com.e2e.stingray.snmp.SnmpConstants;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.security.SnmpUser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableListener;

/**
 * Implements the SNMP getTable operation
 *
 */
public class SnmpTable extends AbstractSnmpOperation<TableListener, List<TableEvent>> {
    private static final Logger logger = LoggerFactory.getLogger(SnmpTable.class);

    private OID lowerBoundOid;
    private OID upperBoundOid;
    /**
     * Both per-PDU limits start at SnmpConstants.UNINITIALIZED until a setter is called, and that
     * value is passed to the runner as is.
     */
    private int maxNumRowsPerPDU = SnmpConstants.UNINITIALIZED;
    private int maxNumColumnsPerPDU = SnmpConstants.UNINITIALIZED;
    /**
     * A Boolean with three states. Null and false both select the sparse getTable path, because
     * only BooleanUtils.isTrue picks dense.
     */
    private Boolean denseTableOperation;


    public SnmpTable() {
        super();
    }

    /**
     * Returns the maximum number of rows per PDU
     * @return
     */
    public int getMaxNumRowsPerPDU() {
        return maxNumRowsPerPDU;
    }

    /**
     * Sets the maximum number of rows per PDU
     * @param maxNumRowsPerPDU
     */
    public void setMaxNumRowsPerPDU(int maxNumRowsPerPDU) {
        this.maxNumRowsPerPDU = maxNumRowsPerPDU;
    }

    public int getMaxNumColumnsPerPDU() {
        return maxNumColumnsPerPDU;
    }

    public void setMaxNumColumnsPerPDU(int maxNumColumnsPerPDU) {
        this.maxNumColumnsPerPDU = maxNumColumnsPerPDU;
    }

    public void setLowerBoundOid(String lowerBoundOid) {
        // Parsed into an OID here, and there is no getter. Leaving it unset passes null to the
        // runner.
        this.lowerBoundOid = new OID(lowerBoundOid);
    }

    public void setUpperBoundOid(String upperBoundOid) {
        this.upperBoundOid = new OID(upperBoundOid);
    }

    /**
     * Returns true if this operation should utilize getDenseTable vs. sparse table
     * implementation.
     * @return
     */
    public Boolean isDenseTableOperation() {
        return denseTableOperation;
    }

    /**
     * Indicates if this operation should utilize getDenseTable vs. sparse table
     * implementation.
     * @param denseTableOperation
     */
    public void setDenseTableOperation(Boolean denseTableOperation) {
        this.denseTableOperation = denseTableOperation;
    }

    @Override
    public void runAsync(SnmpRunner runner, InetAddress ip, SnmpUser user, TableListener listener, Object userHandle) throws IOException {
        // Concatenates toString eagerly, even when debug logging is off.
        logger.debug("Executing table op: " + this);
        if (BooleanUtils.isTrue(denseTableOperation)) {
            runner.getDenseTable(ip, user,
                    listener, userHandle,
                    lowerBoundOid, upperBoundOid,
                    maxNumRowsPerPDU, maxNumColumnsPerPDU,
                    getOidArray());
        } else {
            runner.getTable(ip, user,
                    listener, userHandle,
                    lowerBoundOid, upperBoundOid,
                    maxNumRowsPerPDU, maxNumColumnsPerPDU,
                    getOidArray());
        }
    }

    @Override
    public List<TableEvent> runSync(SnmpRunner runner, InetAddress ip, SnmpUser user) throws IOException {
        if (BooleanUtils.isTrue(denseTableOperation)) {
            logger.warn("Note: Dense table retrieval not supported for synchronous operation");
            logger.warn("      Using sparse retrieval");
        }
        // The row and column limits are not used on this path, and a dense flag only adds a
        // warning.
        return runner.getTable(ip, user, lowerBoundOid, upperBoundOid, getOidArray());
    }

    @Override
    public boolean isSimpleOperation() {
        return false;
    }

    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        b.append("maxNumRowsPerPDU", maxNumRowsPerPDU);
        b.append("columnOids", oidStrings.toArray());
        // Only bounds that are set and a true dense flag are printed. maxNumColumnsPerPDU is never
        // printed.
        if (lowerBoundOid != null) { b.append("lowerBoundOid", lowerBoundOid); }
        if (upperBoundOid != null) { b.append("upperBoundOid", upperBoundOid); }
        if (BooleanUtils.isTrue(denseTableOperation)) { b.append("denseTableOp", denseTableOperation); }
        return b.toString();
    }
}
