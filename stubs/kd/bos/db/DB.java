/*
 * Stand-in for the platform: database access over JDBC. The URL is the system property
 * bos.db.url, by default an in-memory H2 database that runs the shipped schema.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

public class DB {

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("bos.db.url",
                "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:t_bas_report_files_path.sql'"));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    SqlParameter param = (SqlParameter) row[i];
                    statement.setObject(i + 1, param.getValue(), param.getDbType());
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
