/*
 * Immutable holder of one ICE server entry: its URL and the credentials sent with it, any of which
 * may be null.
 */
package unnamed;

/**
 * One STUN/TURN server of MilatroVideo.iceServers.
 */
public final class IceServerConfig {
    public final String url;
    public final String username;
    public final String password;

    public IceServerConfig(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
