package com.e2e.stingray.snmp;

import com.e2e.stingray.snmp.pipeline.SnmpContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsmiparser.smi.SmiTable;
import org.jsmiparser.smi.SmiVariable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;

public class SnmpUtils {

	private static final Logger logger = LoggerFactory.getLogger(SnmpUtils.class);

	/**
	 * Accepts dotted decimal arcs where only the last arc may carry a "-N" upper bound, e.g.
	 * "1.3.6.1.2.1.2.2.1.1.1-3".
	 */
	private static final String NUMERIC_OID_RANGE_PATTERN_STRING = "(\\d+\\.)*\\d+(-\\d+)?";
	private static final Pattern NUMERIC_OID_PATTERN = Pattern.compile(NUMERIC_OID_RANGE_PATTERN_STRING);

	// Must start with upper case character, can contain alphanumeric characters and
	// '-' e.g. RFC-1212
	// An ASN.1 Module Identifier e.g. SNMP-COMMUNITY-MIB::snmpCommunityEntry"
	private static final String ASN_MODULE_NAME_PATTERN_STRING = "([A-Z][a-zA-Z0-9\\-]*)";

	// Module names enclosed in quotes e.g.
	// "SNMP-COMMUNITY-MIB"::snmpCommunityEntry are not supported
	private static final String ASN_IDENTIFIER_PATTERN_STRING = "([a-z][a-zA-Z0-9_\\-]*)";

	private static final String SYS_OBJECT_ID_OID = "1.3.6.1.2.1.1.2.0";
	/**
	 * Group 2 is the module name, group 3 the identifier, and group 4 the suffix including its
	 * leading dot. Because the module group repeats, group 2 keeps only the last "Module::"
	 * prefix.
	 */
	private static final String QUALIFIED_ASN_ID_PATTERN_STRING =
	        "(" + ASN_MODULE_NAME_PATTERN_STRING + "::)*" + ASN_IDENTIFIER_PATTERN_STRING + "(\\."
	                + NUMERIC_OID_RANGE_PATTERN_STRING + ")?";
	static final Pattern QUALIFIED_ASN_ID_PATTERN =
	        Pattern.compile(QUALIFIED_ASN_ID_PATTERN_STRING);


	public static boolean isNumericOid(String oid) {

		return NUMERIC_OID_PATTERN.matcher(oid).matches();
	}


	public static boolean isTextualOid(String oid) {

		return QUALIFIED_ASN_ID_PATTERN.matcher(oid).matches();
	}

	/**
	 * Ranges are expanded in place, so the result keeps input order. A malformed string throws
	 * IllegalArgumentException from parseOid, and so does a symbol the MIBs do not know.
	 */
	public static OID[] parseOids(String... oidStrings) {

		final List<OID> allOids = new ArrayList<OID>();

		for (String oidString : oidStrings) {
			allOids.addAll(parseKnownOid(oidString));
		}

		return allOids.toArray(new OID[allOids.size()]);
	}

	public static OID[] parseOids(List<String> oidStrings) {

        final List<OID> allOids = new ArrayList<OID>();

        // A null list yields an empty array.
        if (oidStrings != null) {
            for (String oidString : oidStrings) {
                allOids.addAll(parseKnownOid(oidString));
            }
        }

        return allOids.toArray(new OID[allOids.size()]);
    }


	/*
	 * Parses a textual OID and transforms it to a numeric OID
	 * Textual OIDs look like this:
	 *   SNMP-COMMUNITY-MIB::snmpTargetAddrTMask
	 *   SNMP-COMMUTNITY-MIB::snmpCommunityEntry.1.3-5
	 */
	public static List<OID> parseTextualOid(String oidString) {

		// Returns null, not an empty list, when the string cannot be parsed or the symbol is
		// unknown.
		final Matcher matcher = QUALIFIED_ASN_ID_PATTERN.matcher(oidString);

		if (!matcher.matches()) {
			// Check if oidString is actually a valid long-form numeric OID
			try {
				// Strings the textual pattern rejects still get one chance as a plain snmp4j OID.
				OID oid = new OID(oidString);
				List<OID> oids = new ArrayList<OID>(1);
				oids.add(oid);
				return oids;
			}
			catch (Exception e) {
				logger.warn("String does not appear to be a textual OID: {}", oidString);
				return null;
			}
		}

		final String moduleName = matcher.group(2);
		final String symbolId = matcher.group(3);
		// The suffix starts with '.', so appending it to the variable's numeric OID forms a valid
		// dotted string that may still hold a range.
		final String suffix = matcher.group(4);

		MibParser parser = MibParserFactory.getMibParser();

		SmiVariable variable;
		if (moduleName == null) {
			variable = parser.findVariable(symbolId);
		}
		else {
			variable = parser.findVariable(moduleName, symbolId);
		}

		if (variable == null) {
			logger.warn("No matching variable found in MIB database for oidString: {}", oidString);
			return null;
		}

		String oidStr;
		if (suffix != null)
			oidStr = variable.getOidStr() + suffix;
		else
			oidStr = variable.getOidStr();

		return parseNumericOid(oidStr);

	}

	private static List<OID> parseKnownOid(String oidString) {
		List<OID> oids = parseOid(oidString);
		if (oids == null) {
			throw new IllegalArgumentException("No matching variable found in MIB database for oidString: " + oidString);
		}
		return oids;
	}

	public static List<OID> parseOid(String oidString) {

		// All-digit strings never match the textual pattern, whose identifier must start with a
		// lower-case letter.
		if (isNumericOid(oidString))
			return parseNumericOid(oidString);
		else if (isTextualOid(oidString))
			return parseTextualOid(oidString);
		else
			throw new IllegalArgumentException("OID string not in correct format: " + oidString);
	}


	//@formatter:off
	/** Parses a string representation of an OID and returns a list of individual OID
	instances based on the string. The single OID is expanded into a range if the
	string representation matches the range pattern - eg. for the OID 1.3.6.1.2.1.3.1.1.1.12.1-5

		<code>(\d+\.)*\d+(-\d+)?</code>

	will return a list containing OIDs:

		<code>
			{ 1.3.6.1.2.1.3.1.1.1.12.1 .. 1.3.6.1.2.1.3.1.1.1.12.5 }
		</code>

	\param oidString An OID string to parse
	\exception IllegalArgumentException
	\returns List of OID objects matching appropriate specification			*/
	//@formatter:on
	public static List<OID> parseNumericOid(String oidString) {

		if (!oidString.contains("-")) {
			List<OID> oids = new ArrayList<OID>(1);
			OID oid = new OID(oidString);
			oids.add(oid);
			return oids;
		}

		// More than one '-' leaves more than two parts, which is rejected.
		final String[] ranges = oidString.split("\\-");

		if (ranges.length != 2) {
			throw new IllegalArgumentException("Illegal OID range specified: '" + oidString);
		}

		final OID oid = new OID(ranges[0]);

		final long last = Long.parseLong(ranges[1]);
		// The range starts at the lower OID's last arc. "1.3.6.1.2.1.3.1.1.1.12.1-5" gives five
		// OIDs ending .1 to .5.
		final long first = oid.lastUnsigned();
		// An upper bound two or more below the start makes this capacity negative, and ArrayList
		// then throws IllegalArgumentException. An upper bound equal to the start, or one below
		// it, returns only the lower OID.
		final List<OID> oids = new ArrayList<OID>((int) (last - first) + 1);

		oids.add(oid);

		for (long k = first + 1; k <= last; k++) {
			final OID nextOID =
			        new OID(oid.getValue(), 0, oid.size() - 1);
			nextOID.appendUnsigned(k);
			oids.add(nextOID);
		}

		return oids;
	}

	/*
	 * Parses a textual table OID and transforms it to a numeric OID
	 * Textual OIDs look like this:
	 *   SNMP-COMMUNITY-MIB::snmpCommunityEntry
	 *   snmpCommunityEntry
	 *
	 *   This assumes that a module name e.g. SNMP-COMMUNITY-MIB can be construed to include
	 *   symbol identifiers of more than one table and that symbol identifiers are unique within
	 *   a specified module
	 */
	public static List<OID> parseTableOid(String oidString) {

		final Matcher matcher = QUALIFIED_ASN_ID_PATTERN.matcher(oidString);

		if (!matcher.matches()) {
			logger.warn("String does not appear to be an OID: {}", oidString);
			return null;
		}

		final String moduleName = matcher.group(2);
		// Any numeric suffix matched by the pattern is ignored here; only the table's own OID is
		// returned.
		final String symbolId = matcher.group(3);

		MibParser parser = MibParserFactory.getMibParser();

		SmiTable table;
		if (moduleName == null) {
			table = parser.findTable(symbolId);
		}
		else {
			table = parser.findTable(moduleName, symbolId);
		}

		if (table == null) {
			logger.warn("No matching variable found in MIB database for oidString: {}", oidString);
			return null;
		}

		return parseNumericOid(table.getOidStr());

	}

	public static String getSysObjectID(SnmpContext context) {
		// Looks up sysObjectID.0 by its numeric string key. Returns "" rather than null when it
		// was not collected.
		SnmpVariable snmpVariable = context.getMibObjs().get(SYS_OBJECT_ID_OID);
		return snmpVariable == null ? "" : snmpVariable.toString();
	}
}
