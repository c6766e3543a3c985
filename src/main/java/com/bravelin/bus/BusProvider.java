/*
 * Lazily creates one MainThreadBus on the first call and returns that same instance afterwards.
 */
package com.bravelin.bus;

public class BusProvider
{
    private static MainThreadBus THIS = null;

    private BusProvider()
    {

    }
    public static MainThreadBus instance()
    {
        if(THIS == null)
        {
            THIS = new MainThreadBus();
        }

        return THIS;
    }
}
