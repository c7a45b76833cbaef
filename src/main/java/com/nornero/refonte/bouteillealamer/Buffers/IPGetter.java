package com.nornero.refonte.bouteillealamer.Buffers;

public class IPGetter  {

    private static IPGetter ourInstance = new IPGetter();

    public static IPGetter getInstance() {
        return ourInstance;
    }

    private IPGetter() {

    }

    public String getIP(){
        // Always returns the IPv4 loopback address. Nothing is looked up.
        return "127.0.0.1";
    }

}
