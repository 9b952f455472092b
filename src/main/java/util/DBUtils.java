/*
 * Opens JDBC connections from url, user and password properties that are loaded once from
 * db.properties on the classpath when the class initializes. Callers pair getConnection with
 * closeAll, which closes the result set, statement and connection in that order.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 数据库连接工具, 连接参数读自 db.properties
 *
 */
public class DBUtils {

	/* 连接参数 */
	private static Properties props = new Properties();

	static {
		try (InputStream in = DBUtils.class.getClassLoader().getResourceAsStream("db.properties")) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取数据库连接
	 * @return 连接, 失败时为 null
	 */
	public static Connection getConnection() {
		try {
			// Each call opens a new connection. A SQLException is printed and turned into null, so
			// callers must check the result before using it.
			return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"),
					props.getProperty("password"));
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 关闭不为 null 的资源
	 */
	public static void closeAll(Connection conn, PreparedStatement ps, ResultSet rs) {
		// A single try covers all three closes, so if one close throws, the later ones are
		// skipped.
		try {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
