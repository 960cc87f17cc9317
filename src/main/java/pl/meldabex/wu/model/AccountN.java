/*
 * Serializable holder for an account's name and number; the two-argument constructor is
 * package-private, while the public no-argument one leaves both fields null.
 */
package pl.meldabex.wu.model;

import java.io.Serializable;

public class AccountN implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String AccountName;
    public String AccountNumber;

    AccountN(String bankName, String bankNumber)
    {
        AccountName = bankName;
        AccountNumber = bankNumber;
    }

    public AccountN()
    {

    }
}
