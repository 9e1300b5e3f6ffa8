package com.e2e.stingray.snmp;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * A wrapper class around snmp4j Variables in order that MIB variable access can be decoupled from
 * snmp4j particulars (such as Variable interface methods etc.).
 */
public class SnmpVariable {

	private static final Logger logger = LoggerFactory.getLogger(SnmpVariable.class);

	public static final OctetString EMPTY_STRING = new OctetString("");

	private final Variable m_value;

	public static final int SNMP_INT32 = 2;
	public static final int SNMP_OCTET_STRING = 4;
	public static final int SNMP_NULL = 5;
	public static final int SNMP_OBJECT_IDENTIFIER = 6;
	public static final int SNMP_IPADDRESS = 64;
	public static final int SNMP_COUNTER32 = 65;
	public static final int SNMP_GAUGE32 = 66;
	public static final int SNMP_TIMETICKS = 67;
	public static final int SNMP_OPAQUE = 68;
	public static final int SNMP_COUNTER64 = 70;
	public static final int SNMP_NO_SUCH_OBJECT = 128;
	public static final int SNMP_NO_SUCH_INSTANCE = 129;
	public static final int SNMP_END_OF_MIB = 130;

	/**
	 * Filled only by the static block below. Lookups use the wrapped Variable's own equals and
	 * hashCode, so any value equal to a key gets the shared wrapper.
	 */
	private static final Map<Variable, SnmpVariable> COMMON_VALUES = new HashMap<>();

	static {
		// Cache SNMP exceptions
		COMMON_VALUES.put(new Null(SNMP_NULL), new SnmpVariable(new Null(SNMP_NULL)));
		COMMON_VALUES.put(new Null(SNMP_END_OF_MIB), new SnmpVariable(new Null(SNMP_END_OF_MIB)));
		COMMON_VALUES.put(new Null(SNMP_NO_SUCH_INSTANCE), new SnmpVariable(new Null(SNMP_NO_SUCH_INSTANCE)));
		COMMON_VALUES.put(new Null(SNMP_NO_SUCH_OBJECT), new SnmpVariable(new Null(SNMP_NO_SUCH_OBJECT)));
		// Cache empty strings
		COMMON_VALUES.put(new OctetString(), new SnmpVariable(new OctetString()));
		COMMON_VALUES.put(new OctetString(EMPTY_STRING), new SnmpVariable(new OctetString(EMPTY_STRING)));
		// Cache common integers from 0 to 100
		for (int i = 0; i <= 100; i++) {
			// Each of 0 to 100 is cached as three syntaxes: 64-bit counter, unsigned 32-bit and
			// signed 32-bit.
			Variable count = new Counter64(i);
			Variable uint = new UnsignedInteger32(i);
			Variable sint = new Integer32(i);
			COMMON_VALUES.put(count, new SnmpVariable(count));
			COMMON_VALUES.put(uint, new SnmpVariable(uint));
			COMMON_VALUES.put(sint, new SnmpVariable(sint));
		}
	}

	/**
	 * Reachable only through `instance`, so `m_value` is never null. `instance(null)` misses the
	 * cache and then throws here.
	 */
	private SnmpVariable(Variable value) {

		if (value == null) {
			throw new NullPointerException("value attribute cannot be null");
		}
		m_value = value;
	}

	public static SnmpVariable instance(Variable variable) {
		SnmpVariable snmpVariable = COMMON_VALUES.get(variable);
		if (snmpVariable == null) {
			snmpVariable = new SnmpVariable(variable);
		}
		return snmpVariable;
	}

	public int getType() {
		return m_value.getSyntax();
	}

	public boolean isEndOfMib() {
		return (m_value.getSyntax() == SNMP_END_OF_MIB);
	}

	public boolean isNumeric() {
		switch (m_value.getSyntax()) {

		case SNMP_INT32:
		case SNMP_COUNTER32:
		case SNMP_GAUGE32:
		case SNMP_TIMETICKS:
		case SNMP_COUNTER64:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Unsigned and 64-bit values are narrowed by a cast, so they can wrap. For example, an
	 * unsigned 4294967295 becomes -1, and a counter of 2^32+5 becomes 5.
	 */
	public static Integer toInt(Variable variable) {

		switch (variable.getSyntax()) {

		case SNMP_INT32:
			return ((Integer32) variable).getValue();

		case SNMP_COUNTER32:
		case SNMP_GAUGE32:
		case SNMP_TIMETICKS:
			return (int) ((UnsignedInteger32) variable).getValue();

		case SNMP_COUNTER64:
			return (int) ((Counter64) variable).getValue();

		case SNMP_NULL:
		case SNMP_NO_SUCH_INSTANCE:
		case SNMP_NO_SUCH_OBJECT:
		case SNMP_END_OF_MIB:
			logger.debug("Attempting to convert null/non-existent MIB variable to int: {} - returning null");
			return null;

		default:
			// Other syntaxes are parsed from their text. An octet string "42" gives 42, and
			// non-numeric text throws NumberFormatException.
			return Integer.parseInt(variable.toString());
		}
	}

	public Integer toInt() {

		return toInt(m_value);
	}

	public Long toLong() {

		// @formatter:off
		switch (m_value.getSyntax()) {

		case SNMP_INT32:
			return (long) ((Integer32) m_value).getValue();

		// Text is parsed as a double and then truncated, so "3.7" gives 3 and "1e3" gives 1000.
		case SNMP_OCTET_STRING:
			return convertStringToLong();

		case SNMP_COUNTER32:
		case SNMP_GAUGE32:
		case SNMP_TIMETICKS:
			return ((UnsignedInteger32) m_value).getValue();

		case SNMP_COUNTER64:
			// A 64-bit counter above Long.MAX_VALUE comes back as a negative long; toBigInteger
			// keeps the full value.
			return ((Counter64) m_value).getValue();

		case SNMP_NULL:
		case SNMP_NO_SUCH_INSTANCE:
		case SNMP_NO_SUCH_OBJECT:
		case SNMP_END_OF_MIB:
			logger.debug("Attempting to convert null/non-existent MIB variable to int: {} - returning null", this);
			return null;

		default:
			return Long.parseLong(m_value.toString());
		}
		// @formatter:on
	}

	private long convertStringToLong() {

		return Double.valueOf(m_value.toString()).longValue();
	}

	public String toDisplayString() {

		return toDisplayString(true);
	}

	public String toDisplayString(boolean omitCtrlChars) {

		switch (m_value.getSyntax()) {

		case SNMP_OCTET_STRING:

			OctetString octetString = (OctetString) m_value;
			byte[] value = octetString.getValue();

			// Control characters are stripped only when the string contains at least one;
			// otherwise the snmp4j rendering is used unchanged.
			if (omitCtrlChars && anyControlCharacters(value))
				return toStringOmittingCtrlChars(value);
			else
				return octetString.toString();

		case SNMP_OBJECT_IDENTIFIER:

			return m_value.toString();

		case SNMP_TIMETICKS:

			// Time ticks are shown as the raw tick count via toLong rather than snmp4j's formatted
			// duration.
			return Long.toString(toLong());

		// Only noSuchObject maps to null. The other exception syntaxes fall to the default and
		// render their snmp4j text.
		case SNMP_NO_SUCH_OBJECT:
			return null;

		default:

			return m_value.toString();
		}
	}

	private boolean anyControlCharacters(byte[] value) {

		for (byte aValue : value) {
			// A byte of 0x80 or above sign-extends to a char near 0xFFFF, which is not a control
			// character, so only bytes 0x00-0x1F and 0x7F count.
			if (Character.isISOControl((char) aValue)) {
				return true;
			}
		}

		return false;
	}

	private String toStringOmittingCtrlChars(byte[] value) {

		final int numCtrlChars = getNumCtrlChars(value);
		// The count from getNumCtrlChars uses the same test as the copy loop below, so `results`
		// is filled exactly with no spare slots.
		final int resultSize = value.length - numCtrlChars;

		if (resultSize == 0) {
			return "";
		}

		final byte[] results = new byte[resultSize];
		int j = 0;

		for (byte aValue : value) {
			if (!Character.isISOControl((char) aValue)) {
				results[j++] = aValue;
			}
		}

		// Decoded with the platform default charset.
		return new String(results);
	}

	private int getNumCtrlChars(byte[] value) {

		int count = 0;

		for (byte aValue : value) {
			// Passing the signed byte as an int gives the same verdict as the char cast above,
			// since negative ints are never control characters.
			if (Character.isISOControl(aValue)) {
				count++;
			}
		}

		return count;
	}

	public InetAddress toInetAddress() {

		// @formatter:off
		switch (m_value.getSyntax()) {

		case SNMP_IPADDRESS:
			return ((IpAddress) m_value).getInetAddress();

		default:
			throw new IllegalArgumentException("cannot convert " + m_value + " to an InetAddress");
		}
		// @formatter:on
	}

	public String toIpAddress() {

		switch (m_value.getSyntax()) {

		case SNMP_OCTET_STRING:

			byte[] b = ((OctetString) m_value).toByteArray();

			if (b.length != 4) {
				throw new IllegalArgumentException("cannot convert " + m_value + " to an IP address string");
			}

			final StringBuilder sb = new StringBuilder();

			for (int i = 0; i < 4; i++) {

				if (i > 0) {
					sb.append(".");
				}

				sb.append(b[i] & 0xFF);
			}

			return sb.toString();

		case SNMP_IPADDRESS:
			return ((IpAddress) m_value).getInetAddress().getHostAddress();

		default:
			throw new IllegalArgumentException("cannot convert " + m_value + " to an IP address string");
		}
	}

	/* Returns the display string of the value without omitting control characters */
	public String toMacAddress() {
		// Keeps control characters, since a raw six-byte MAC address would otherwise lose any
		// bytes in the control range.
		return toDisplayString(false);
	}

	public String toHexString() {

		// @formatter:off
		switch (m_value.getSyntax()) {

		case SNMP_OCTET_STRING:
			return (((OctetString) m_value).toHexString());

		default:
			throw new IllegalArgumentException("cannot convert " + m_value + " to a HexString");
		}
		// @formatter:on
	}

	public Double toDouble() {

		try {
			// Parses the display text, so an octet string "12.5" gives 12.5. An empty value, or a
			// noSuchObject value (whose display text is null), gives null.
			final String str = toDisplayString();
			if (StringUtils.isEmpty(str)) {
				return null;
			}

			return Double.valueOf(str);
		}
		catch (Exception e) {
			// Any parse failure is swallowed and reported as null rather than thrown.
			logger.debug("Error converting variable to Double: {}", e.getMessage());
			return null;
		}
	}

	@Override
	public String toString() {

		return toDisplayString();
	}

	public BigInteger toBigInteger() {

		// @formatter:off
		switch (m_value.getSyntax()) {

		case SNMP_INT32:
			return BigInteger.valueOf(((Integer32) m_value).getValue());

		case SNMP_COUNTER32:
		case SNMP_GAUGE32:
		case SNMP_TIMETICKS:
			return BigInteger.valueOf(((UnsignedInteger32) m_value).getValue());

		case SNMP_COUNTER64:

			final Counter64 cnt = (Counter64) m_value;

			// Values above Long.MAX_VALUE read as non-positive signed longs
			if (cnt.getValue() > 0) {
				return BigInteger.valueOf(cnt.getValue());
			}
			else {
				return new BigInteger(cnt.toString());
			}

		default:
			// Other syntaxes are parsed from their text, which throws NumberFormatException for
			// non-numeric strings.
			return new BigInteger(m_value.toString());
		}
		// @formatter:on
	}

	public boolean isNull() {

		return (getType() == SNMP_NULL);
	}

	public Variable getVariable() {
		return m_value;
	}

	public boolean isError() {

		// endOfMibView and plain null are not treated as errors here; isEndOfMib and isNull test
		// for them separately.
		switch (getType()) {
		case SNMP_NO_SUCH_OBJECT:
		case SNMP_NO_SUCH_INSTANCE:
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SnmpVariable that = (SnmpVariable) o;

		// Equality is by wrapped value, so a cached wrapper and a freshly built one for the same
		// value are equal.
		if (m_value != null ? !m_value.equals(that.m_value) : that.m_value != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return m_value != null ? m_value.hashCode() : super.hashCode();
	}
}
