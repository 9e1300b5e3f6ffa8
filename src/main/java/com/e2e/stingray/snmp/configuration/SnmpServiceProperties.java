package com.e2e.stingray.snmp.configuration;

import com.e2e.stingray.core.data.model.configuration.SnmpConfiguration;
import com.e2e.stingray.core.data.model.snmp.SnmpV3User;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.snmp.security.AuthProtocol;
import com.e2e.stingray.snmp.security.PrivProtocol;
import com.e2e.stingray.snmp.security.SnmpCommunityUser;
import com.e2e.stingray.snmp.security.SnmpSecureUser;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the SNMP users for SNMP requests from the SNMP configuration.
 */
@ApplicationScoped
public class SnmpServiceProperties {

    private static final Logger logger = LoggerFactory.getLogger(SnmpServiceProperties.class);

    @Inject
    private ConfigurationService configurationService;

    /**
     * Retrieve the list of SNMP users including the SNMP v1 and v2c communities
     * as well as the selected SNMP v3 users from the SNMP configuration.
     *
     * @return List<SnmpUser>
     */
    public List<SnmpUser> getSnmpUsers(List<String> communities, List<String> userIds, Integer port) {
        List<SnmpUser> users = new ArrayList<>();

        SnmpConfiguration snmpConfiguration = configurationService.retrieveConfiguration(SnmpConfiguration.class);
        boolean snmpV1 = snmpConfiguration.isSnmpV1();
        boolean snmpV2c = snmpConfiguration.isSnmpV2c();

        // retrieve port
        int snmpPort = ObjectUtils.firstNonNull(port, snmpConfiguration.getPort());

        // Communities are used only if v1 or v2c is enabled, and a null list yields none; with
        // both enabled each community gives two users, v1 first, then v2c.
        if ((snmpV1 || snmpV2c) && communities != null) {
            for (String community : communities) {
                if (snmpV1) {
                    users.add(new SnmpCommunityUser(community, SnmpVersion.V1, snmpPort));
                }
                if (snmpV2c) {
                    users.add(new SnmpCommunityUser(community, SnmpVersion.V2c, snmpPort));
                }
            }
        }

        // add SNMP v3 users
        users.addAll(getSnmpV3Users(userIds, snmpPort));

        return users;
    }

    /**
     * Returns an empty list when v3 is disabled or no ids are given; unlike communities, userIds
     * must not be null.
     */
    private List<SnmpUser> getSnmpV3Users(List<String> userIds, int port) {
        List<SnmpUser> users = new ArrayList<>();

        SnmpConfiguration snmpConfiguration = configurationService.retrieveConfiguration(SnmpConfiguration.class);

        if (snmpConfiguration.isSnmpV3() && !userIds.isEmpty()) {
            List<SnmpV3User> snmpV3Users = snmpConfiguration.getUsers();
            // Indexes configured users by id; if two share an id, the later one wins.
            Map<String, SnmpV3User> snmpUsersById = Maps.newHashMapWithExpectedSize(snmpV3Users.size());
            for (SnmpV3User user : snmpV3Users) {
                snmpUsersById.put(user.getId(), user);
            }

            // Build list of configured users that will be added based on the user ids
            // passed to this method the valid Id's in the incoming list will be added
            // to the list of selected users.  The Ids in the list that aren't valid will
            // be ignored (and there should not be bad ones).
            List<SnmpV3User> selectedUsers = new ArrayList<>();
            // Output follows the order of userIds, not the configuration; a repeated id adds the
            // user twice, and unmatched null or empty ids are skipped without logging.
            for (String userId : userIds) {
                if (snmpUsersById.containsKey(userId)) {
                    selectedUsers.add(snmpUsersById.get(userId));
                } else if (StringUtils.isNotEmpty(userId)) {
                    // this should not happen
                    logger.error("A SNMP v3 user with userId {} was selected but cannot be found in the SNMP v3 credentials list",
                            userId);
                }
            }

            for (SnmpV3User user : selectedUsers) {
                SnmpSecureUser secureUser = new SnmpSecureUser(user.getUserName(), port);
                users.add(secureUser);
                secureUser.setId(user.getId());

                // Privacy is applied only when an auth password is set; a privacy password without
                // an auth password is ignored, giving an unauthenticated user.
                if (!StringUtils.isBlank(user.getAuthPassword())) {
                    secureUser.setAuthPassPhrase(user.getAuthPassword());
                    // The auth protocol is looked up by the enum constant name of the configured
                    // auth type.
                    secureUser.setAuthProtocol(AuthProtocol.get(user.getAuthType().name()));

                    if (!StringUtils.isBlank(user.getPrivacyPassword())) {
                        secureUser.setPrivPassPhrase(user.getPrivacyPassword());
                        secureUser.setPrivProtocol(PrivProtocol.get(user.getPrivacyType()));
                    }
                }
            }
        }

        return users;
    }

}
