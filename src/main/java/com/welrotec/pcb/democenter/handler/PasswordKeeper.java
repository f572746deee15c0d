package com.welrotec.pcb.democenter.handler;

/**
 * Keeps the password in memory only, for profiles that do not save it. Nothing is persisted.
 */
public class PasswordKeeper
{
    private static PasswordKeeper instance;

    private String password;

    /**
     * Singleton pattern.
     *
     * @return the only password keeper instance.
     */
    public static PasswordKeeper getInstance()
    {
        if (PasswordKeeper.instance == null)
        {
            PasswordKeeper.instance = new PasswordKeeper();
        }
        return PasswordKeeper.instance;
    }

    private PasswordKeeper()
    {
    }

    /**
     * @return the kept password, or null when none is kept.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Forgets the kept password.
     */
    public void reset()
    {
        password = null;
    }
}
