/*
 * Serves SNMP values for one host on demand. Lookups through the map from getMibObjs issue a GET
 * as the read user and cache the result. When the GET yields nothing, they fall back to values the
 * parent context holds, and otherwise cache a missing marker. Table row indexes are gathered by
 * walking the table with GETBULK, or GETNEXT for SNMPv1 users, and every cell read on the way goes
 * into the same cache. getBinding and getGroovyBinding expose the context, runner, write user and
 * cache to scripts; the Groovy binding is built once and reused.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.e2e.stingray.snmp.util.GroovyUtil;

import groovy.lang.Binding;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class ActiveSnmpContext extends SnmpContext {
  private static final Logger logger = LoggerFactory.getLogger(ActiveSnmpContext.class);

  private static final int DEFAULT_BULK_MAX_REPETITIONS = 10;
  private static final int DEFAULT_BULK_NON_REPEATERS = 10;

  private static final long serialVersionUID = -2581683649855187779L;
  /**
   * Sentinel cached for OIDs that could not be read, so a repeat lookup returns null without
   * another network request; ActiveMap.get compares against it by identity.
   */
  private static final SnmpVariable MISSING_VALUE = SnmpVariable.instance(new Null());

  private final ActiveMap activeMap;
  /**
   * The parent's own map, consulted only as a fallback when a live GET returns nothing.
   */
  private final Map<String, SnmpVariable> parentValues;

  private final SnmpRunner snmpRunner;
  private final SnmpUser readUser;
  private final SnmpUser writeUser;

  private int maxRepetitions = DEFAULT_BULK_MAX_REPETITIONS;
  private int nonRepeaters = DEFAULT_BULK_NON_REPEATERS;

  private Binding groovyBinding;

  public ActiveSnmpContext(final InetAddress host, final SnmpUser readUser, final SnmpUser writeUser,
      final SnmpRunner snmpRunner) {
    super(host);

    this.activeMap = new ActiveMap();
    // Calls the parent implementation explicitly, because getMibObjs is overridden here to return
    // activeMap.
    this.parentValues = super.getMibObjs();
    this.snmpRunner = snmpRunner;
    this.readUser = readUser;
    this.writeUser = writeUser;
  }

  /**
   * Loads the specified table from SNMP into the local cache and collects its
   * row indexes. Uses GETBULK unless the read user is SNMPv1, in which case
   * GETNEXT is used.
   *
   * @param tableOid
   * @param res
   * @return always 0
   */
  private int loadTable(final String tableOid, final Set<String> res) {
    int count = 0;

    // Uses BulkV2 when available
    final boolean useBulkLoad = this.readUser.getVersion() != SnmpVersion.V1;

    try {
      for (final OID oid : SnmpUtils.parseOid(tableOid)) {
        final OID prefix = oid;
        OID nextOid = oid;

        // Each round resumes from the last OID received. The walk ends when a binding leaves the
        // table prefix or is an exception such as endOfMibView, or on a null event, a timeout or
        // any error status.
        while (nextOid != null) {
          ResponseEvent respEvt;
          if (useBulkLoad) {
            respEvt = this.snmpRunner.getBulk(this.host, this.readUser, this.maxRepetitions, this.nonRepeaters,
                nextOid);
          } else {
            respEvt = this.snmpRunner.getNext(this.host, this.readUser, nextOid);
          }
          if (respEvt == null) {
            break;
          }

          final PDU response = respEvt.getResponse();
          if (response == null) {
            break;
          }

          if (response.getErrorStatus() != PDU.noError) {
            break;
          }

          for (int i = 0; i < response.size(); i++) {
            final VariableBinding vb = response.get(i);
            // nextOid tracks the last binding seen, so when a whole batch stays inside the table
            // the next request resumes from that OID.
            nextOid = vb.getOid();

            if (vb.isException() || !nextOid.startsWith(prefix)) {
              nextOid = null;
              break;
            }

            this.activeMap.put(nextOid.toString(), SnmpVariable.instance(vb.getVariable()));

            // The row index is whatever follows the table OID, the entry sub-identifier and the
            // column; for table 1.3.6.1.2.1.2.2 and cell 1.3.6.1.2.1.2.2.1.2.5 the loop starts at
            // position 10 and yields "5", and since res is a set a row seen in several columns is
            // kept once.
            final int[] rowOidValue = nextOid.getValue();
            final StringBuilder stb = new StringBuilder(rowOidValue.length * 2);
            for (int j = prefix.getValue().length + 2; j < rowOidValue.length; j++) {
              stb.append(rowOidValue[j]);
              if (j < rowOidValue.length - 1) {
                stb.append(".");
              }
            }

            res.add(stb.toString());
          }
        }
      }
    } catch (final IOException e) {
      logger.error("couldn't load table from SNMP", e);
      // An I/O failure aborts the whole table load as an unchecked exception, whereas getVariable
      // only logs and returns null.
      throw new SnmpServiceException("Error loading table from SNMP", e);
    }

    return count;
  }

  protected int getMaxRepetitions() {
    return this.maxRepetitions;
  }

  protected void setMaxRepetitions(final int maxRepetitions) {
    this.maxRepetitions = maxRepetitions;
  }

  protected int getNonRepeaters() {
    return this.nonRepeaters;
  }

  protected void setNonRepeaters(final int nonRepeaters) {
    this.nonRepeaters = nonRepeaters;
  }

  /**
   * Returns null on a null event, a timeout, an empty or error response, a binding for a different
   * OID, or an I/O error; Thread.interrupted also clears the interrupt flag before the exception
   * is thrown.
   */
  private SnmpVariable getVariable(final OID requestOid) {
    try {
      final ResponseEvent respEvt = this.snmpRunner.get(this.host, this.readUser, requestOid);
      if (Thread.interrupted()) {
        throw new InterruptedOperationException("SNMP was interrupted");
      }

      if (respEvt == null) {
        return null;
      }

      final PDU response = respEvt.getResponse();

      if (response == null) {
        return null;
      }

      if (response.size() == 0 || response.getErrorStatus() != PDU.noError) {
        return null;
      }

      final VariableBinding vb = response.get(0);
      // error from agent
      if (!vb.getOid().equals(requestOid)) {
        return null;
      }
      return SnmpVariable.instance(vb.getVariable());
    } catch (final IOException ex) {
      logger.error("couldn't retrieve SNMP variable", ex);
      return null;
    }
  }

  /**
   * Self-filling cache: get resolves and stores each OID named by the key, then answers with the
   * first one.
   */
  protected class ActiveMap extends HashMap<String, SnmpVariable> {
    private static final long serialVersionUID = 1L;

    @Override
    public SnmpVariable get(final Object oKey) {
      if (oKey == null) {
        return null;
      }

      final String key = oKey.toString();
      // One key may name several OIDs; every uncached one is fetched and stored, but only the
      // first OID's value is returned.
      final List<OID> oids = SnmpUtils.parseOid(key);
      if (oids == null || oids.size() == 0) {
        return null;
      }

      for (final OID oid : oids) {
        final String oidStr = oid.toString();
        if (!super.containsKey(oidStr)) {
          SnmpVariable res = getVariable(oid);
          if (res == null) {
            res = parentValues.get(oidStr);
            if (res != null) {
              super.put(oidStr, res);
            } else {
              super.put(oidStr, MISSING_VALUE);
            }
          } else {
            super.put(oidStr, res);
          }
        }
      }

      final String firstStrOid = oids.get(0).toString();
      final SnmpVariable res = super.get(firstStrOid);
      if (res == null) {
        super.put(firstStrOid, MISSING_VALUE);
        return null;
      }

      // The missing marker is never handed out; callers see null for OIDs that could not be read.
      if (res == MISSING_VALUE) {
        return null;
      }
      return res;
    }
  }

  /**
   * Drops only the live cache, so the next lookups query the agent again; parentValues is
   * untouched.
   */
  @Override
  public void clear() {
    this.activeMap.clear();
  }

  @Override
  public Map<String, SnmpVariable> getMibObjs() {
    return this.activeMap;
  }

  @Override
  public Set<String> getTableRowIndexes(final String oid) {
    if (oid == null) {
      return null;
    }

    final Set<String> res = super.getTableRowIndexes(oid);
    // containsKey is plain HashMap lookup and sends no request; storing the marker under the table
    // OID makes the walk run once per table until clear is called.
    if (!this.activeMap.containsKey(oid)) {
      loadTable(oid, res);
      this.activeMap.put(oid, MISSING_VALUE);
    }

    return res;
  }

  public SnmpFunctorWrapper getBinding() {
    // Builds a new wrapper on every call; each one shares this context's cache and writes as the
    // write user.
    return new SnmpFunctorWrapper(this, this.snmpRunner, this.host, this.writeUser, this.activeMap);
  }

  @Override
  public Binding getGroovyBinding() {
    // Created on first use from one getBinding result and reused afterwards.
    if (this.groovyBinding == null) {
      this.groovyBinding = GroovyUtil.createGroovyBinding(this, getBinding());
    }
    return this.groovyBinding;
  }
}
