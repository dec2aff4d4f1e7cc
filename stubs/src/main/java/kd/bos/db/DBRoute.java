// Stand-in for the platform: a database route; every route reaches the one stand-in database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");

    public DBRoute(String routeKey) {
    }
}
