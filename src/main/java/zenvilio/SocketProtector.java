package zenvilio;

/**
 * Callback the engine uses to keep a socket, given by its fd, out of the VPN tunnel.
 */
public interface SocketProtector {
    /**
     * Returns whether the fd was protected; in this package Go implements it via
     * proxySocketProtector.
     */
    boolean protect(long fd);
}
