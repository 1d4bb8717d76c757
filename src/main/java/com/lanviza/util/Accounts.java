/*
 * Lists the names of the device's accounts through AccountManager and narrows them to distinct
 * e-mail addresses.
 */
package com.lanviza.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

public class Accounts {

    /**
     * Names of the device's accounts of the given type, of all accounts when type is null.
     */
    public static List<String> getAccountsByType(Context context, String type) {
        AccountManager manager = AccountManager.get(context);
        // The typed call filters by account type, so null is the way to ask for every account.
        Account[] accounts = type == null ? manager.getAccounts() : manager.getAccountsByType(type);
        List<String> names = new ArrayList<String>();
        for (Account account : accounts) {
            names.add(account.name);
        }
        return names;
    }

    /**
     * The e-mail addresses among the device's account names, each once.
     */
    public static List<String> getAccounts(Context context) {
        List<String> emails = new ArrayList<String>();
        for (String name : getAccountsByType(context, null)) {
            // Names that don't match the e-mail pattern are dropped, and the same address under
            // two account types yields one entry; the comparison is case-sensitive.
            if (Patterns.EMAIL_ADDRESS.matcher(name).matches() && !emails.contains(name)) {
                emails.add(name);
            }
        }
        return emails;
    }
}
