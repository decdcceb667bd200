package com.groundwidgets.gw.structs;

import java.util.Date;

/** One of the signed-in user's accounts, kept in preferences as SELECTED_ACCOUNT_ENTIITY. */
public class AccountEntity {
    public String accountId;
    public String token;
    public Date lastUpdated;
}
