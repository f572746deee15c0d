/*
 * Turns a list of blacklist entries into two lookups: entries starting with "@" name blacklisted
 * account types, and the others are "groupTitle@accountType" pairs. Each pair is resolved through
 * a per-account title-to-ID table into a list of group IDs for its account type. setItemsList
 * rebuilds both lookups from the raw list; until it or setGroupsBlacklist has been called,
 * groupsBlacklist is null.
 */
package com.welrotec.pcb.democenter.datatypes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Blacklist {

    public static final String X_O3SIS_UNDEFINED = "X-O3SIS-UNDEFINED";
    private static final String AT = "@";
    private static final String STAR = "*";

    private String version;

    private List<String> itemsList;

    private Hashtable<String, List<String>> groupsBlacklist;
    private List<String> accountsBlacklist;

    public boolean isAccountBlacklisted(String accType) {
        // An entry containing "*" is used as a Java regex against the whole account type, so
        // "a.b.*" matches "a.b.c". Other entries are compared ignoring case. A null or empty list
        // gives false.
        if (accountsBlacklist != null && accountsBlacklist.size() != 0) {
            boolean result = false;
            for (String acc : accountsBlacklist) {
                if (acc.contains(STAR)) {
                    result = accType.matches(acc);
                } else {
                    result = acc.equalsIgnoreCase(accType);
                }
                //Exit on first occurence
                if (result) {
                    break;
                }
            }
            return result;
        } else {
            return false;
        }
    }

    public boolean isGroupBlacklisted(String groupId, String accountType) {
        // Throws NullPointerException if the group blacklist has not been built yet; IDs are
        // matched with equals.
        List<String> list = groupsBlacklist.get(accountType);
        return list != null && list.contains(groupId);
    }


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<String> getItemsList() {
        return itemsList;
    }

    public void setItemsList(
            List<String> itemsList,
            Hashtable<String, Hashtable<String, String>> availableGroups) {
        // Replaces any blacklists set earlier with ones parsed from the new list.
        this.itemsList = itemsList;
        parseItems(itemsList, availableGroups);
    }

    public Hashtable<String, List<String>> getGroupsBlacklist() {
        return groupsBlacklist;
    }

    public void setGroupsBlacklist(Hashtable<String, List<String>> groupsBlacklist) {
        this.groupsBlacklist = groupsBlacklist;
    }

    public List<String> getAccountsBlacklist() {
        return accountsBlacklist;
    }

    public void setAccountsBlacklist(List<String> accountsBlacklist) {
        this.accountsBlacklist = accountsBlacklist;
    }

    private void parseItems(List<String> itemsList, Hashtable<String, Hashtable<String, String>> availableGroups) {
        accountsBlacklist = new ArrayList<String>();
        groupsBlacklist = new Hashtable<String, List<String>>();
        for (String item : itemsList) {
            if (item.startsWith(AT)) {
//             AccountType
                accountsBlacklist.add(item.substring(1));
            } else {
                String[] pair = item.split(AT);
                String groupTitle = pair[0];
                String accType = pair[1];
                // The account type gets an entry even if no group ID is later added to it.
                if (!groupsBlacklist.containsKey(accType)) {
                    groupsBlacklist.put(accType, new ArrayList<String>());
                }
                // The undefined-group marker is kept as it is, without any title lookup.
                if (X_O3SIS_UNDEFINED.equals(groupTitle)) {
                    groupsBlacklist.get(accType).add(X_O3SIS_UNDEFINED);
                } else {
//                    find group id - because native and custom group ids differ
                    Hashtable<String, String> accGroups = availableGroups.get(accType);
                    // If availableGroups has no table for this account type, the pair adds
                    // nothing.
                    if (accGroups != null) {
                        String grId = accGroups.get(groupTitle);
                        groupsBlacklist.get(accType).add(grId);
                    }
                }
            }
        }
    }
}
