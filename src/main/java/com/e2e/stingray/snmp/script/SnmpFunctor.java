package com.e2e.stingray.snmp.script;

import com.e2e.stingray.common.util.EnumUtils;
import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.snmp.SnmpConstants;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.SnmpTableVariable;
import com.e2e.stingray.snmp.SnmpUtils;
import com.e2e.stingray.snmp.SnmpVariable;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TableEvent;

/**
 * Script-facing helpers for one discovery context. find* methods read cached MIB objects; snmp*
 * methods and getOid talk to the device.
 */
public class SnmpFunctor {
  private static final Logger logger = LoggerFactory.getLogger(SnmpFunctor.class);

  private final SnmpContext discoveryContext;

  public SnmpFunctor(final SnmpContext discoveryContext) {
    this.discoveryContext = discoveryContext;
  }

  public int findRow(final String oid, final String value) {
    // The trailing dot keeps sibling columns apart. The prefix for column 1.3.6.1.2.1.2.2.1.1 must
    // not pick up keys under 1.3.6.1.2.1.2.2.1.10.
    final String prefix = getVariableOid(oid) + ".";
    final Map<String, SnmpVariable> objs = discoveryContext.getMibObjs();

    OID bestMatch = null;
    for (String key : objs.keySet()) {
      if (key.startsWith(prefix) && value.equals(objs.get(key).toString())) {
        final OID oKey = new OID(key);
        // Matches are ranked by OID order, not string order. Between instances .9 and .10 the
        // lower, .9, wins, whatever the map's iteration order. Only the last sub-identifier of the
        // winner is returned.
        if (bestMatch != null && bestMatch.compareTo(oKey) <= 0) {
          continue;
        }
        bestMatch = oKey;
      }
    }

    if (bestMatch != null) {
      return bestMatch.last();
    }
    return -1;
  }

  public Double getLastTimeout() {
    return discoveryContext.getLastTimeout();
  }

  public SnmpVariable findVarSameRow(final String searchOID, final String siblingOID, final String searchValue) {
    final int instance = findRow(getVariableOid(searchOID), searchValue);

    // Instance 0 is treated like "not found" (-1), so a row with index 0 never yields a sibling.
    return instance > 0 ? discoveryContext.getMibObjs().get(getVariableOid(siblingOID) + "." + instance) : null;
  }


  public SnmpVariable findVarByRegex(final String searchOID, String regex) {
    // A null or blank pattern becomes ".*", which matches any value. The variable with the lowest
    // OID under the prefix is returned.
    if (regex == null || (regex = regex.trim()).length() == 0) regex = ".*";
    final Pattern pattern = Pattern.compile(regex);

    final String mainPrefix = getVariableOid(searchOID) + ".";
    final Map<String, SnmpVariable> objs = discoveryContext.getMibObjs();
    SnmpVariable res = null;
    OID oidWithLowestIndex = null;
    for (final String key : objs.keySet()) {
      if (key.startsWith(mainPrefix)) { //main prefix is same, now we check for smallest index
        final OID oKey = new OID(key);
        // Keys ranked at or above the current best are skipped before the pattern is tested. The
        // best is replaced only by a matching, lower-ordered key.
        if (oidWithLowestIndex != null && oidWithLowestIndex.compareTo(oKey) <= 0) {
          continue;
        }
        final SnmpVariable var = objs.get(key);
        // The pattern must match the whole text, either the plain string or the hex form, so one
        // pattern can target either form.
        if (var != null && (pattern.matcher(var.toString()).matches() || pattern.matcher(var.toHexString()).matches())) {
          oidWithLowestIndex = oKey;
          res = var;
        }
      }
    }

    return res;
  }

  /**
   * Clears the cache of data within this context.
   */
  public void clear() {
    discoveryContext.clear();
  }

  public Set<String> findIndexes(final String tableOid) {
    return discoveryContext.getTableRowIndexes(getTableOid(tableOid));
  }

  /**
   * Find the smallest index of a table when this function is called.
   *
   * @param tableOid
   *          The table oid you're looking for.
   * @return The smallest index, or null if not exists.
   */
  public String findMinTableIndex(final String tableOid) {
    Set<String> indexes = findIndexes(tableOid);
    if (CollectionUtils.isEmpty(indexes)) {
      logger.debug("The indexes of table:{} is empty!", tableOid);
      return null;
    }
    Iterator<String> indexesIterator = indexes.iterator();
    // The first index from the set is the starting candidate. Set order does not matter, because
    // every other index is compared against it.
    String[] partsOfResult = indexesIterator.next().split("\\.");
    while (indexesIterator.hasNext()) {
      String index = indexesIterator.next();
      try {
        String[] partsOfIndex = index.split("\\.");
        // Index parts are compared as integers, one part at a time, not as strings. For {"3.1",
        // "2.9", "2.10"}: "2.9" beats "3.1" on its first part; "2.10" ties on 2, then loses 10 >
        // 9; the result is "2.9". When one index starts with all the parts of the other, the
        // shorter one wins.
        for (int i = 0; i < partsOfResult.length; i++) {
          if (i == partsOfIndex.length) {
            partsOfResult = partsOfIndex;
            break;
          }
          int intValueOfIndex = Integer.parseInt(partsOfIndex[i]);
          int intValueOfResult = Integer.parseInt(partsOfResult[i]);
          if (intValueOfIndex < intValueOfResult) {
            partsOfResult = partsOfIndex;
            break;
          } else if (intValueOfIndex > intValueOfResult) {
            break;
          }
        }
      } catch (NumberFormatException e) {
        // A part that is not an integer logs an error and clears the result.
        logger.error("Parts of '{}' can not parse to Integer. Please check the index of this table OID!", index);
        partsOfResult = null;
        break;
      }
    }
    return partsOfResult != null ? Joiner.on(".").join(partsOfResult) : null;
  }

  /**
   * fetch an oid and attempt to find an enum value that best matches the oid value
   *
   * @param enumType
   *          - the name of the enum
   * @param oid
   *          - the oid where the value resides
   * @param <E>
   *          - the enum class
   * @return the enum value or null if none exists..
   */
  public <E extends Enum<E>> E findEnumVar(final Class<E> enumType, final String oid) {
    final SnmpVariable variable = findVar(oid);
    return variable == null ? null : EnumUtils.getEnumWithValue(enumType, variable.toString());
  }

  /**
   * Fetch the host address string for the snmp variable as an ip address, with no formatting
   *
   * @param oid
   *          the oid
   * @return the host address string of the variable, or null if no such
   */
  public String findVarAsIpAddressString(final String oid) {
    try {
      final SnmpVariable variable = findVar(oid);
      if (variable == null) {
        logger.debug("No variable with OID {} found, returning null", oid);
        return null;
      } else {
        return variable.toInetAddress().getHostAddress();
      }
    } catch (final Exception e) {
      logger.debug("Error retrieving hex string for variable with OID {} , returning null", oid);
      return null;
    }
  }

  /**
   * Fetch the snmp variable as an ip address string
   *
   * @param oid
   *          the oid
   * @return the ip address of the variable, or null if no such
   */
  public String findVarAsIpAddress(final String oid) {
    try {
      final SnmpVariable variable = findVar(oid);
      if (variable == null) {
        logger.debug("No variable with OID {} found, returning null", oid);
        return null;
      } else {
        return variable.toIpAddress();
      }
    } catch (final Exception e) {
      logger.debug("Error retrieving IP address for variable with OID {} , returning null", oid);
      return null;
    }
  }

  /**
   * Fetch as mac address String
   *
   * @param oid
   *          the oid
   * @return mac address
   */
  public String findVarAsMacAddress(final String oid) {
    try {
      final SnmpVariable variable = findVar(oid);
      if (variable == null) {
        logger.debug("No variable with OID {} found, returning null", oid);
        return null;
      } else {
        return variable.toMacAddress();
      }
    } catch (final Exception e) {
      logger.debug("Error retrieving mac address for variable with OID {} , returning null", oid);
      return null;
    }
  }

  /**
   * Fetch a hex-string representation for the snmp variable
   *
   * @param oid
   *          the oid
   * @return the hex string of the variable, or null if no such
   */
  public String findVarAsHexString(final String oid) {
    try {
      final SnmpVariable variable = findVar(oid);
      if (variable == null) {
        logger.debug("No variable with OID {} found, returning null", oid);
        return null;
      } else {
        return variable.toHexString();
      }
    } catch (final Exception e) {
      logger.debug("Error retrieving hex string for variable with OID {} , returning null", oid);
      return null;
    }
  }

  /**
   * All findVar* methods read the MIB objects cached in the context and send no request.
   */
  public SnmpVariable findVar(final String oid) {
    SnmpVariable snmpVariable = discoveryContext.getMibObjs().get(getVariableOid(oid));
    if (snmpVariable == null)
      logger.debug("{} - Variable not found in context: {}", discoveryContext.getHost(), oid);
    return snmpVariable;
  }

  /**
   * The result follows the map's iteration order, not OID order.
   */
  public List<SnmpVariable> findVars(final String oidPrefix) {
    final List<SnmpVariable> vars = new ArrayList<>();
    final String prefix = getVariableOid(oidPrefix) + ".";
    final Map<String, SnmpVariable> objs = discoveryContext.getMibObjs();

    for (final String key : objs.keySet()) {
      if (key.startsWith(prefix)) {
        vars.add(objs.get(key));
      }
    }

    return vars;
  }

  /**
   * Fetch the string value of a variable with the given OID
   *
   * @param oid
   *          the oid of the variable to fetch
   * @return the string for the variable, or null if no such
   */
  public String findVarAsString(final String oid) {
    try {
      final SnmpVariable variable = findVar(oid);
      return variable != null ? variable.toString() : null;
    } catch (final Exception e) {
      logger.debug("Error retrieving string representation for variable with OID {} , returning null", oid);
      return null;
    }
  }

  public Integer findVarAsInt(final String oid) {
    return findVarAsInt(oid, num -> true);
  }

  /**
   * A value that fails the validator comes back as null, just like a missing variable or one that
   * cannot be converted.
   */
  public Integer findVarAsInt(final String oid, final Predicate<Integer> validator) {
    try {
      final SnmpVariable variable = findVar(oid);
      final Integer i = variable != null ? variable.toInt() : null;
      return i != null && validator.test(i) ? i : null;
    } catch (final Exception e) {
      logger.debug("Error retrieving int value for variable with OID {} , returning null", oid);
      return null;
    }
  }

  public Long findVarAsLong(final String oid) {
    return findVarAsLong(oid, num -> true);
  }

  public Long findVarAsLong(final String oid, final Predicate<Long> validator) {
    try {
      final SnmpVariable variable = findVar(oid);
      final Long l = variable != null ? variable.toLong() : null;
      return l != null && validator.test(l) ? l : null;
    } catch (final Exception e) {
      logger.debug("Error retrieving long value for variable with OID {} , returning null", oid);
      return null;
    }
  }

  public Double findVarAsDouble(final String oid) {
    return findVarAsDouble(oid, num -> true);
  }

  public Double findVarAsDouble(final String oid, final Predicate<Double> validator) {
    try {
      final SnmpVariable variable = findVar(oid);
      final Double d = variable != null ? variable.toDouble() : null;
      return d != null && validator.test(d) ? d : null;
    } catch (final Exception e) {
      logger.debug("Error retrieving double value for variable with OID {} , returning null", oid);
      return null;
    }
  }

  public Double findVarAsFloat32tc(final String oid) {
    return findVarAsFloat32tc(oid, num -> true);
  }

  public Double findVarAsFloat32tc(final String oid, final Predicate<Double> validator) {
    try {
      final SnmpVariable variable = findVar(oid);
      if (variable == null) {
        logger.debug("No variable with OID {} found, returning null", oid);
        return null;
      } else {
        // The value's bytes are read as one big-endian IEEE-754 single. With "41:20:00:00", the
        // digits 41200000 give 0x41200000, which is 10.0. intValue keeps only the low 32 bits of a
        // longer value. More than 16 hex digits overflow parseLong and yield null.
        String s = variable.toHexString().replaceAll(":", "");
        Long i = Long.parseLong(s, 16);
        Float f = Float.intBitsToFloat(i.intValue());
        Double d = f.doubleValue();
        return validator.test(d) ? d : null;
      }
    } catch (final Exception e) {
      logger.debug("Error retrieving float32tc for variable with OID {} , returning null", oid);
      return null;
    }
  }

  public String findVarAsBitString(final String oid, final int len) {
    try {
      final SnmpVariable variable = findVar(oid);
      if (variable == null) {
        logger.debug("No variable with OID {} found, returning null", oid);
        return null;
      } else {

        String s = variable.toHexString().replaceAll(":", "");
        // The binary form is left-padded with zeros up to len digits and never truncated. With
        // "0A" and len 8, 1010 becomes "00001010". Only the padding can hold spaces, so replace
        // touches nothing else.
        return String.format("%" + len + "s", new BigInteger(s, 16).toString(2)).replace(' ', '0');

      }
    } catch (final Exception e) {
      logger.debug("Error retrieving bit string for variable with OID {} , returning null", oid);
      return null;
    }
  }

  /**
   * Checks to see if the value present in 'oid' is in 'values'.
   * <p>
   * Note - current variable type determined by implementor of generic type 'values'. Meaning 'values' must be a type
   * supported by Stingray to determine the datatype of the oid being compared.
   *
   * @param oid
   *          variable oid to check
   * @param values
   *          values to check with
   * @return true if the value of oid matches a value in values, or false if not
   * @see SnmpVariable
   */
  @SuppressWarnings("unchecked")
  public boolean isVarIn(final String oid, final List<Object> values) {
    if (values != null && !values.isEmpty()) {
      // The element type is taken from the first entry only. Every entry must be the same class as
      // that entry, or toArray fails.
      final Class<?> valueClass = getClass(values);
      if (valueClass == String.class) {
        String[] items = new String[values.size()];
        items = values.toArray(items);
        return isVarIn(oid, items);
      } else if (valueClass == Integer.class) {
        Integer[] items = new Integer[values.size()];
        items = values.toArray(items);
        return isVarIn(oid, items);
      } else {
        logger.debug("isVarIn passed a list of type other than String or int: returning false");
        return false;
      }
    } else {
      logger.debug("isVarIn passed empty list: returning false");
      return false;
    }
  }

  /**
   * Internal method to determine what the type of object the list is being passed is. Used to determine the type of the
   * oid value.
   *
   * @param values
   *          the values parsed from the script
   * @return the class that the values pertain to
   */
  private Class<?> getClass(final List<?> values) {
    // The list must not be empty, and its first entry must not be null.
    return values.get(0).getClass();
  }

  public boolean isVarIn(final String oid, final Integer[] values) {
    final Integer intValue = findVarAsInt(oid);
    if (intValue == null) {
      logger.debug("Error fetching oid {} .. returning false", oid);
    } else {
      for (final int value : values) {
        // The value is unboxed and compared numerically, so equal Integers from different boxes
        // match.
        if (value == intValue) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isVarIn(final String oid, final String[] values) {
    final String stringValue = findVarAsString(oid);
    if (stringValue == null) {
      logger.debug("Error fetching oid {} .. returning false", oid);
    }

    // The loop runs even when the variable is missing. A null entry in values therefore matches a
    // missing or unreadable variable.
    for (final String value : values) {
      if (StringUtils.equals(value, stringValue)) {
        return true;
      }
    }

    return false;
  }

  public Object mapVarStr(final String oid, final Map<Object, Object> mapTo) {
    final String varAsString = findVarAsString(oid);
    if (varAsString == null) {
      return null;
    }

    for (final Object key : mapTo.keySet()) {
      // Keys are compared by equals against the variable's String. Non-String keys, such as
      // Integer 1 against "1", never match.
      if (key != null && key.equals(varAsString)) {
        return mapTo.get(key);
      }
    }

    logger.debug("No mapping found.. returning original variable");
    // When nothing matches, the raw string comes back instead of null, so callers get the unmapped
    // value.
    return varAsString;
  }

  /**
   * parse out the variable oid part for the given oid
   *
   * @param oid
   *          which be either textual or numeric
   * @return the variable part, or null if it doesn't look like a variable oid
   */
  public static String getVariableOid(final String oid) {
    // A textual OID resolves to the first OID it parses to, and null if it cannot be parsed. Any
    // other string is returned unchanged.
    if (SnmpUtils.isTextualOid(oid)) {
      final List<OID> oidList = SnmpUtils.parseTextualOid(oid);
      return oidList == null ? null : oidList.get(0).toString();
    } else {
      return oid;
    }
  }

  /**
   * parse out the table oid part for the given oid
   *
   * @param oid
   *          which be either textual or numeric
   * @return the table part, or null if it doesn't look like a table oid
   */
  public static String getTableOid(final String oid) {
    if (SnmpUtils.isTextualOid(oid)) {
      final List<OID> oidList = SnmpUtils.parseTableOid(oid);
      return oidList == null ? null : oidList.get(0).toString();
    } else {
      return oid;
    }
  }

  /**
   * Determine whether the response to a snmp operation indicates success
   *
   * @param response
   *          the snmp response
   * @return true or false
   */
  private boolean success(final PDU response) {
    // SNMPv3 agents report security failures such as an unknown user or a wrong digest as a report
    // whose first binding is a USM statistics counter, often with a noError status. Such a
    // response must not count as success. An empty binding list or a null response also counts as
    // failure.
    return response != null
        && response.getErrorStatus() == PDU.noError
        && response.size() > 0
        && !response.get(0).getOid().startsWith(SnmpConstants.USM_STATS_OID_PREFIX);
  }

  /**
   * Test SNMP write authentication on this device. This method will perform an snmpGet on the provided OID to obtain
   * the current value, then it will perform a set operation on that variable to the same value discovered in snmpGet.
   * Success is determined by the set operation responding with no error status.
   *
   * @param oidToTest
   *          Test SNMP write authentication by performing a Get/Set on this OID. Make sure this OID is a read/write
   *          OID.
   */
  public void testSnmpWrite(final String oidToTest) {
    final List<OID> oidList = SnmpUtils.parseTextualOid(oidToTest);
    final OID oid = oidList != null ? oidList.get(0) : null;

    try {
      // The current value is read and written back unchanged, so a successful test leaves the
      // device value as it was. The only outcome is the write user recorded by setValueAndGetOids.
      // Nothing is returned.
      final List<SnmpVariable> snmpGetResults = snmpGet(oid);

      if (!snmpGetResults.isEmpty()) {
        final SnmpVariable snmpGetResult = snmpGetResults.get(0);
        final List<SnmpVariable> valuesToSet = new ArrayList<>();
        valuesToSet.add(snmpGetResult);
        // Perform the SNMP Get, then set the result to the result.
        // This helps verify that we can write.
        setValueAndGetOids(oidToTest, valuesToSet, null);
      }
    } catch (final IOException e) {
      logger.debug("Error getting SNMP values", e);
    }
  }

  /**
   * Set an OID to the supplied value, then return a List of OIDS - their values
   *
   * @param oidToSet
   *          Set this OID to the supplied value
   * @param valuesToSet
   *          A List containing many values, using set(oidToSet) for each value
   * @param oidsToRead
   *          After the set operation is successful, then do an snmpGet on these OIDs and return the values
   * @return the values read for each value set, keyed by the value set
   */
  public Map<String, List<SnmpVariable>> setValueAndGetOids(final String oidToSet, final List<SnmpVariable> valuesToSet,
      final List<String> oidsToRead) {
    final List<SnmpUser> users = discoveryContext.getAllWriteUsers();
    final SnmpRunner snmpRunner = discoveryContext.getSnmpRunner();

    discoveryContext.getPipeline().refreshSnmpStatus();
    final List<OID> oidList = SnmpUtils.parseTextualOid(oidToSet);
    final OID oid = oidList != null ? oidList.get(0) : null;
    final OID[] oids = SnmpUtils.parseOids(oidsToRead);

    // Results are keyed by the string form of each value set. Two values with the same string form
    // share one entry, and the later one wins. A null list means the set failed or the read
    // returned nothing.
    final Map<String, List<SnmpVariable>> results = Maps.newHashMapWithExpectedSize(valuesToSet.size());
    for (final SnmpVariable var : valuesToSet) {
      boolean added = false;
      try {

        // Some devices will accept an snmpSet from read-only users. It will
        // return a successful status, but then when you do a snmpGet your new value is not there.
        // We have to try each user to find one that works.
        SnmpUser user = null;
        PDU setResponse = null;
        // The condition is tested before each attempt, so the loop stops at the first user whose
        // set succeeds. setResponse is fresh for every value, so each value starts again from the
        // first user. Null users are skipped without sending anything.
        for (int i = 0; !success(setResponse) && i < users.size(); i++) {
          user = users.get(i);
          if (user != null) {
            if (logger.isDebugEnabled()) {
              logger.debug("Trying user " + user);
            }

            final ResponseEvent setResponseEvent = snmpRunner.set(discoveryContext.getHost(), user, oid,
                var.getVariable());
            discoveryContext.getPipeline().refreshSnmpStatus();
            setResponse = setResponseEvent.getResponse();
          }
        }

        if (success(setResponse)) {
          if (logger.isDebugEnabled()) {
            logger.debug("SNMP Set successful, setting user " + user);
          }
          // Only the user that just worked is kept as write user. snmpSet later uses the first
          // write user, so it uses this one.
          discoveryContext.setSnmpWriteUsers(Lists.newArrayList(user));
          if (oids != null && oids.length > 0) {
            final List<SnmpVariable> snmpGetResults = snmpGet(oids);
            if (!snmpGetResults.isEmpty()) {
              results.put(var.getVariable().toString(), snmpGetResults);
              added = true;
            }
          }
        } else {
          logger.debug("Could not find a valid SnmpUser to perform a SNMP Set operation");
        }
      } catch (final IOException e) {
        logger.debug("Error getting SNMP values", e);
      }
      // no values read for this value
      if (!added)
        results.put(var.getVariable().toString(), null);
    }
    return results;
  }

  /**
   * Set an OID to each of the values found in the context under 'oidWithValueToSet', then read the given OIDs.
   *
   * @param oidToSet
   *          the OID to set
   * @param oidWithValueToSet
   *          the OID prefix whose values in the context are set
   * @param oidsToRead
   *          the OIDs to read after a successful set
   * @return the values read for each value set, keyed by the value set
   */
  public Map<String, List<SnmpVariable>> setValueAndGetOids(final String oidToSet, final String oidWithValueToSet,
      final List<String> oidsToRead) {
    return setValueAndGetOids(oidToSet, findVars(oidWithValueToSet), oidsToRead);
  }

  /**
   * Performs a SNMP get operation on the given OID.
   *
   * @param oids
   *          the oids for which to perform snmp get
   * @return the SnmpVariable found for this OID
   * @throws IOException
   */
  public List<SnmpVariable> snmpGet(final OID... oids) throws IOException {
    final List<SnmpVariable> snmpGetResults = new ArrayList<>();

    if (logger.isDebugEnabled()) {
      logger.debug("Performing SNMP GET request for " + Arrays.toString(oids));
    }

    // get the variable
    final ResponseEvent getResponseEvent = discoveryContext.getSnmpRunner().get(discoveryContext.getHost(),
        discoveryContext.getSnmpUsers().get(0), oids);
    discoveryContext.getPipeline().refreshSnmpStatus();
    final PDU getResponse = getResponseEvent.getResponse();

    // A failed or rejected response yields an empty list, never null, so callers test isEmpty.
    if (success(getResponse)) {

      final Iterator<? extends VariableBinding> iter = getResponse.getVariableBindings().iterator();
      while (iter.hasNext()) {
        Variable variable = iter.next().getVariable();

        if (logger.isDebugEnabled()) {
          logger.debug("Received SNMP response value " + variable.toString());
        }
        // In snmp4j, noSuchObject, noSuchInstance and endOfMibView arrive as Null variables.
        // Mapping them to an empty string keeps one result per returned binding.
        if (variable instanceof Null) {
          variable = SnmpVariable.EMPTY_STRING;
        }
        snmpGetResults.add(SnmpVariable.instance(variable));
      }
    }

    return snmpGetResults;
  }

  /**
   * Performs a SNMP get table operation on the given OID.
   *
   * @param oids
   *          the oids for which to perform snmp get
   * @return the SnmpTableVariables found for this OID
   * @throws IOException
   */
  public List<SnmpTableVariable> snmpGetTable(final OID... oids) throws IOException {
    final List<SnmpTableVariable> snmpTableResults = new ArrayList<>();

    if (logger.isDebugEnabled()) {
      logger.debug("Performing SNMP Get Table request for " + Arrays.toString(oids));
    }

    // get the variable
    final List<TableEvent> events = discoveryContext.getSnmpRunner().getTable(discoveryContext.getHost(),
        discoveryContext.getSnmpUsers().get(0), oids);
    discoveryContext.getPipeline().refreshSnmpStatus();

    for (final TableEvent event : events) {
      // A failing event is logged and skipped, so the result may hold only part of the table. Each
      // entry carries its own OID.
      if (event.isError()) {
        logger.debug("SNMP table event error: " + event.getErrorMessage());
      } else {
        for (final VariableBinding vb : event.getColumns()) {
          Variable variable = vb.getVariable();
          if (logger.isDebugEnabled()) {
            logger.debug("Received SNMP response value " + variable.toString());
          }
          if (variable instanceof Null) {
            variable = SnmpVariable.EMPTY_STRING;
          }
          snmpTableResults.add(new SnmpTableVariable(vb.getOid(), SnmpVariable.instance(variable)));
        }
      }
    }

    return snmpTableResults;
  }

  public boolean setVar(final String oid, final int value) throws IOException {
    return setVar(oid, new Integer32(value));
  }

  public boolean setVar(final String oid, final String value) throws IOException {
    return setVar(oid, new OctetString(value));
  }

  public boolean setVar(final String oid, final byte[] value) throws IOException {
    return setVar(oid, new OctetString(value));
  }

  public boolean setVar(final String oid, final InetAddress value) throws IOException {
    return setVar(oid, new IpAddress(value));
  }

  /**
   * Sets the variable through the context's first write user, as snmpSet does.
   */
  public boolean setVar(final String oid, final Variable value) throws IOException {
    return snmpSet(oid, SnmpVariable.instance(value));
  }

  public boolean snmpSet(final String oidToSet, final SnmpVariable var) {
    // Returns false without contacting the device until a write user is known, for example after
    // setValueAndGetOids succeeds.
    if (ListUtils.isNullOrEmpty(discoveryContext.getSnmpWriteUsers())) {
      return false;
    }

    final SnmpUser writeUser = discoveryContext.getSnmpWriteUsers().get(0);
    final SnmpRunner snmpRunner = discoveryContext.getSnmpRunner();

    discoveryContext.getPipeline().refreshSnmpStatus();
    // Unlike the other set and get paths, this parses with parseOid.
    final List<OID> oidList = SnmpUtils.parseOid(oidToSet);
    final OID oid = oidList != null ? oidList.get(0) : null;

    final ResponseEvent setResponseEvent;
    try {
      setResponseEvent = snmpRunner.set(discoveryContext.getHost(), writeUser, oid, var.getVariable());
    } catch (final IOException e) {
      logger.info("error setting SNMP value", e);
      return false;
    }
    discoveryContext.getPipeline().refreshSnmpStatus();
    final PDU setResponse = setResponseEvent.getResponse();
    return success(setResponse);
  }

  /**
   * This sends a live get rather than reading the context cache. Unlike snmpGet, it keeps a Null
   * variable as it is and uses only the first binding.
   */
  private SnmpVariable getOid(final String oidString) {
    SnmpVariable response = null;
    final SnmpRunner snmpRunner = discoveryContext.getSnmpRunner();

    discoveryContext.getPipeline().refreshSnmpStatus();

    try {
      final OID oid = SnmpUtils.parseTextualOid(oidString).get(0);
      final ResponseEvent getResponseEvent = snmpRunner.get(discoveryContext.getHost(), discoveryContext.getSnmpUsers()
          .get(0), oid);
      discoveryContext.getPipeline().refreshSnmpStatus();

      PDU resp = getResponseEvent.getResponse();
      if (success(resp)) {
        VariableBinding varbind = resp.getVariableBindings().get(0);
        response = SnmpVariable.instance(varbind.getVariable());
      }
    } catch (IOException e) {
      logger.debug("Error getting SNMP values", e);
    }

    return response;
  }

  /**
   * A fresh device read. findVarAsDouble reads the cached value instead.
   */
  public Double getOidAsDouble(final String oidString) {
    try {
      final SnmpVariable variable = getOid(oidString);
      return variable != null ? variable.toDouble() : null;
    } catch (final Exception e) {
      logger.debug("Error retrieving double value for variable with OID {} , returning null", oidString);
      return null;
    }
  }

  public boolean snmpWriteUserFound() {
    return discoveryContext.isSnmpWriteUserSet();
  }

  public String getSnmpHostAddress() {
    return discoveryContext.getHostAddress();
  }

  public void log(final String message) {
    // Script messages are logged at WARN level, whatever they contain.
    logger.warn(message);
  }
}
