package app.model;

import com.groundwidgets.gw.structs.AccountEntity;

import java.util.List;

/** The signed-in user's accounts, as the server holds them. */
public class AccountsResponse extends ApiResponse {
    private List<AccountEntity> accounts;

    public List<AccountEntity> getAccounts() {
        return accounts;
    }
}
