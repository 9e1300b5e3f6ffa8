package com.e2e.stingray.snmp;

import com.e2e.stingray.snmp.operation.SnmpOperation;
import com.e2e.stingray.snmp.security.SnmpUser;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Users and operations are ordered lists whose head is the current entry; getNextUser and
 * getNextOperation discard the head.
 */
public class SnmpRequest {
    private static final Logger logger = LoggerFactory.getLogger(SnmpRequest.class);
    private final SnmpRunner runner;
    private List<SnmpOperation> snmpOperations;
    private List<SnmpUser> snmpUsers;
    private final InetAddress targetIp;
    private final SnmpResponse response;

    public SnmpRequest(SnmpRunner runner, InetAddress targetIp) {
        this.runner = runner;
        this.targetIp = targetIp;
        // snmpOperations stays null until setSnmpOperations is called, and getNumOperations,
        // getNextOperation and hasMoreOperations need that call first.
        snmpUsers = new ArrayList<>(2);
        response = new SnmpResponse(targetIp);
    }

    public SnmpResponse getResponse() {
        return response;
    }

    /**
     * 
     * Set the credentials to be used to construct this request.
     * If multiple credentials are supplied, the first needs to be added to the operation(s),
     * while other credentials are put aside in the request till there is an exception for snmp operation failure,
     * and in this cases the next credential can be added to the operations
     * 
     * @see #getCurrentUser()
     * @see #getNextUser()
     */
    public void setUsers(List<SnmpUser> users) {
        // The list is copied so that removing heads never changes the caller's list.
        snmpUsers = new ArrayList<>(users);
    }
    
    /**
     * Returns the current credential we are adding to the operations
     */
    public SnmpUser getCurrentUser() {
        return !snmpUsers.isEmpty() ? snmpUsers.get(0) : null;
    }
    
    /**
     * Returns the credential we will add to the operations if the current fails
     * At the call, we remove the current one from the list and hence the subsequent call will return the next credential in the list.
     * If there are no more, null is returned
     */
    public SnmpUser getNextUser() {
        if (snmpUsers.isEmpty()) {
            return null;
        }
        // With users [a, b, c], successive calls return b, then c, then null, and after that the
        // list stays empty.
        snmpUsers.remove(0);
        return getCurrentUser();
    }

    public void setSnmpOperations(List<SnmpOperation> snmpOperations) {
        // The list is copied for the same reason as in setUsers.
        this.snmpOperations = new ArrayList<>(snmpOperations);
    }
    
    public SnmpOperation getCurrentOperation() {
        return snmpOperations != null && !snmpOperations.isEmpty() ? snmpOperations.get(0) : null;
    }
    
    public int getNumOperations() {
        return snmpOperations.size();
    }

    /**
     * Returns the next snmp operation to try.
     * At the call, we remove the current one from the list and hence the subsequent call will return the next operation in the list.
     * If there are no more, null is returned
     */
    public SnmpOperation getNextOperation() {
        if (snmpOperations.isEmpty()) {
            return null;
        }
        snmpOperations.remove(0);
        return getCurrentOperation();
    }
    

    public InetAddress getTargetIp() {
        return targetIp;
    }

    public SnmpRunner getRunner() {
        return runner;
    }

    public List<SnmpOperation> getSnmpOperations() {
        return snmpOperations;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("ip", targetIp)
                .append("curUser", !snmpUsers.isEmpty()?snmpUsers.get(0):null);
        if (!CollectionUtils.isEmpty(snmpOperations))
            builder.append("curOperation", getCurrentOperation());

        return builder.toString();
	}

	public boolean hasMoreUsers(){
		// The head is the user in use, so [a] gives false and [a, b] gives true.
		return snmpUsers.size()>1;
	}
	
	public void retainCurrentUserOnly(){
		if(snmpUsers.size()>1){
			logger.debug("{} - Retaining current credentials {} - removing all others ... ",getCurrentUser(), this);
			// This clears everything after the head in place on the backing list.
			snmpUsers.subList(1, snmpUsers.size()).clear();
		}
	}

	public boolean hasMoreOperations() {
		return snmpOperations.size() > 1;
	}

}
