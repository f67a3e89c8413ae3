package kd.bos.db;

/**
 * Host stand-in: a route to one of the platform's databases. The host has one database, so
 * every route leads to it; the route key is kept for messages only.
 */
public final class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");

    public static final DBRoute base = new DBRoute("base");

    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
