package com.zalrelix.eim.account;

/**
 * The registration of one service as {@link EIMManagerAccount} holds it: the account registration
 * together with the service it was made for.
 */
public interface RegisterAccountHandler extends IEIMRegisterAccount {

    /**
     * Returns the service this registration creates accounts of.
     */
    IEIMRegisterAccount.Uid getUid();
}
