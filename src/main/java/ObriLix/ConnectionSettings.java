package ObriLix;

/**
 * Firewall types, as the connection layer tells them apart.
 */
public class ConnectionSettings {
  public static final int firewallNone = 0;
  public static final int firewallTunnel = 1;
  public static final int firewallSocks4 = 2;
  public static final int firewallSocks5 = 3;
}
