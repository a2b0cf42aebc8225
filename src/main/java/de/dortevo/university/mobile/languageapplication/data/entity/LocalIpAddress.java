/*
 * Describes one address on a network interface, caching its text form and its address family at
 * construction.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.LocalIpAddresses;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class LocalIpAddress implements DataEntity {
    public final NetworkInterface networkInterface;
    public final InetAddress inetAddress;
    public final String ipAddress;
    public final LocalIpAddresses.InetAddressSpace inetAddressSpace;

    public LocalIpAddress(final NetworkInterface networkInterface, final InetAddress inetAddress) {
        this.networkInterface = networkInterface;
        this.inetAddress = inetAddress;
        // inetAddress must be non-null; getHostAddress gives the literal address text without any
        // name lookup.
        ipAddress = inetAddress.getHostAddress();
        // The runtime type decides the family: an Inet4Address gives ipv4, an Inet6Address gives
        // ipv6, and any other subclass gives undefined.
        inetAddressSpace = inetAddress instanceof Inet4Address ? LocalIpAddresses.InetAddressSpace.ipv4
                : inetAddress instanceof Inet6Address ? LocalIpAddresses.InetAddressSpace.ipv6
                : LocalIpAddresses.InetAddressSpace.undefined;
    }
}
