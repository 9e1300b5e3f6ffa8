package com.e2e.stingray.snmp.security;

import com.e2e.stingray.common.util.StringUtil;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;

import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * This class contains the users details of Snmp Protocol for V3 versions
 * 
 */
public class SnmpSecureUser extends SnmpUser {
    /**
     * Set only through setId. It stays null for users built by the constructors, and getId returns
     * it as is.
     */
    private String id;
    private AuthProtocol authProtocol;
    private OctetString authPassPhrase;
    private PrivProtocol privProtocol;
    private OctetString privPassPhrase;

    /**
     * Constructor to instantiate the object with security name.
     * 
     * @param securityName - security name
     * @param port - port for the device
     */
    public SnmpSecureUser(String securityName, int port) {
        // Version is always V3. The auth and priv fields stay null, which gives NOAUTH_NOPRIV.
        super(securityName, SnmpVersion.V3, port);
    }

    /**
     * Constructor to instantiate the object with security name and security password.
     * 
     * @param securityName - security name
     * @param authPassPhrase - auth password
     * @param port - port for the device
     */
    public SnmpSecureUser(String securityName, String authPassPhrase, int port) {
        this(securityName, port);
        this.authPassPhrase = new OctetString(authPassPhrase);
    }

    /**
     * Constructor to instantiate the object with security name, security password and auth protocol type
     * 
     * @param securityName - security name
     * @param authPassPhrase - auth password
     * @param authProtocol - auth protocol type
     * @param port - port for the device
     */
    public SnmpSecureUser(String securityName, String authPassPhrase, AuthProtocol authProtocol, int port) {
        this(securityName, authPassPhrase, port);
        this.authProtocol = authProtocol;
    }

    /**
     * Constructor to instantiate the object with security name, security password, auth protocol, priv password and priv
     * protocol.
     * 
     * @param securityName - security name
     * @param authPassPhrase - auth password
     * @param privPassPhrase - priv password
     * @param authProtocol - auth protocol type
     * @param privProtocol - priv protocol type
     * @param port - port for the device
     */
    public SnmpSecureUser(String securityName, String authPassPhrase, String privPassPhrase, AuthProtocol authProtocol,
            PrivProtocol privProtocol, int port) {
        // Both passphrases are set, so the level is AUTH_PRIV even if either protocol is null.
        this(securityName, authPassPhrase, authProtocol, port);
        this.privPassPhrase = new OctetString(privPassPhrase);
        this.privProtocol = privProtocol;
    }

    /**
     * Returns authentication protocol oid
     * 
     * @return - OID
     */
    public OID getAuthenticationProtocolOid() {
        // Null when no protocol has been set.
        return authProtocol == null ? null : authProtocol.getOid();
    }

    /**
     * Returns privacy protocol oid
     * 
     * @return - OID
     */
    public OID getPrivacyProtocolOid() {
        return privProtocol == null ? null : privProtocol.getOid();
    }

    /**
     * Returns snmp version
     * 
     * @return - version
     */
    @Override
    public SnmpVersion getVersion() {
        // Always V3, as every constructor passes V3 to the superclass.
        return version;
    }

    /**
     * Sets auth protocol
     * 
     * @param authProtocol - auth protocol
     */
    public void setAuthProtocol(AuthProtocol authProtocol) {
        this.authProtocol = authProtocol;
    }

    /**
     * Sets auth password
     * 
     * @param authPassPhrase - auth password
     */
    public void setAuthPassPhrase(OctetString authPassPhrase) {
        this.authPassPhrase = authPassPhrase;
    }

    /**
     * Sets priv protocol
     * 
     * @param privProtocol - priv protocol.
     */
    public void setPrivProtocol(PrivProtocol privProtocol) {
        this.privProtocol = privProtocol;
    }

    /**
     * Sets priv password
     * 
     * @param privPassPhrase - priv password
     */
    public void setPrivPassPhrase(OctetString privPassPhrase) {
        this.privPassPhrase = privPassPhrase;
    }

    @Override
    public Target createTarget() {
        // The target carries only version, security level and security name. Protocols and
        // passphrases are not set on it.
        UserTarget target = new UserTarget();
        target.setVersion(convertVersion(getVersion()));
        target.setSecurityLevel(getSecurityLevel().getSecurityLevel());
        target.setSecurityName(getUserName());
        return target;
    }

    /**
     * Sets auth passphrase for V3 user
     * 
     * @param authPassword - auth password
     */
    public void setAuthPassPhrase(String authPassword) {
        // Setting a passphrase raises the level that getSecurityLevel derives. For example, an
        // auth passphrase alone moves it from NOAUTH_NOPRIV to AUTH_NOPRIV.
        setAuthPassPhrase(new OctetString(authPassword));
    }

    /**
     * Sets priv passphrase for V3 user
     * 
     * @param privacyPassword - priv password
     */
    public void setPrivPassPhrase(String privacyPassword) {
        setPrivPassPhrase(new OctetString(privacyPassword));
    }

    /**
     * returns the security level
     * 
     * @return - SecurityLevel
     */
    public SecurityLevel getSecurityLevel() {
        SecurityLevel securityLevel;
        // The level depends on the passphrases alone, not on the protocols. Auth is checked first,
        // so a priv passphrase without an auth passphrase still gives NOAUTH_NOPRIV.
        if (authPassPhrase == null) {
            securityLevel = SecurityLevel.NOAUTH_NOPRIV;
        } else if (privPassPhrase == null) {
            securityLevel = SecurityLevel.AUTH_NOPRIV;
        } else {
            securityLevel = SecurityLevel.AUTH_PRIV;
        }
        return securityLevel;
    }

    /**
     * returns the user name
     * 
     * @return - security name
     */
    @Override
    public OctetString getUserName() {
        return userName;
    }

    /**
     * returns the auth protocol type
     * 
     * @return - authProtocol
     */
    public AuthProtocol getAuthProtocol() {
        return authProtocol;
    }

    /**
     * Returns auth password
     * 
     * @return auth password
     */
    public OctetString getAuthPassPhrase() {
        return authPassPhrase;
    }

    /**
     * Returns priv protocol type
     * 
     * @return privProtocol
     */
    public PrivProtocol getPrivProtocol() {
        return privProtocol;
    }

    /**
     * Return priv password
     * 
     * @return priv password
     */
    public OctetString getPrivPassPhrase() {
        return privPassPhrase;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SnmpV3User");
        // A part is written only when its protocol is set, with the passphrase masked, e.g.
        // {'bob'/'<masked>'(SHA)}.
        sb.append("{'").append(userName.toString()).append('\'');
        append(sb, authProtocol, authPassPhrase);
        append(sb, privProtocol, privPassPhrase);
        sb.append('}');
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object protocol, OctetString passphrase) {
        if (protocol != null) {
            sb.append("/'");
            sb.append(StringUtil.maskString(passphrase.toString())).append('\'');
            sb.append('(').append(protocol).append(')');
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
