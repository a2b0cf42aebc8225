/*
 * Declares only the address-family enum, inside a class that cannot be instantiated.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

public class LocalIpAddresses {

    public enum InetAddressSpace {
        undefined, ipv4, ipv6
    }

    private LocalIpAddresses() {
    }

}
