/*
 * One shared instance is created at class load. host, port and baseUrl stay null or 0 until
 * something sets them.
 */
package unnamed;

/**
 * Where the client connects: the socket's host and port and the REST API's base URL.
 */
public final class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();

    public String host;
    public int port;
    public String baseUrl;

    public static ServerConfig getInstance() {
        return instance;
    }
}
