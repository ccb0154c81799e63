package core;

/** A host and port pair, as LocalProxy's parseHostAndPort returns it. */
public final class EnvEntry {
    public final Object host;
    public final Object port;

    public EnvEntry(Object host, Object port) {
        this.host = host;
        this.port = port;
    }
}
