/* Stand-in for the platform: a database route; one database here. */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute();
}
