/*
 * Reads a table's comment and column metadata from INFORMATION_SCHEMA and turns each column into a
 * ColInfo with a Groovy-style property name and type for code generation. Connection settings come
 * either from caller-supplied DbParams or from the project's application.yml under the working
 * directory. One JDBC connection is opened lazily by initConn and shared by every query method
 * until closeConn closes it. queryTableInfo relies on queryTableComment running first, because
 * that call opens the connection it then reuses. A missing table is reported as an unsuccessful
 * ResultJSON, not thrown.
 */
package com.smart.common.codegen

import com.smart.common.ResultJSON
import com.smart.common.util.LogUtil
import grails.converters.JSON
import grails.util.GrailsNameUtils
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import org.grails.config.CodeGenConfig

/**
 * Reads table and column metadata from INFORMATION_SCHEMA over a JDBC connection.
 */
class DbHelper {
    /**
     * Both statements filter by the schema held in connInfo and take the table name as the second
     * parameter.
     */
    private final String SQL_TABLE_COMMENT =
            "SELECT table_comment FROM INFORMATION_SCHEMA.TABLES  WHERE table_schema = ? AND table_name = ?"
    private final String SQL_COLUMN_LIST =
            "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE table_schema = ? and table_name = ?"
    private DbParams connInfo
    private Connection connection

    /**
     * Settings are read from grails-app/conf/application.yml under user.dir, so this only works
     * when the process runs from the Grails project root.
     */
    DbHelper() {
        connInfo = new DbParams()
        loadAppConfig()
    }

    DbHelper(DbParams userConn) {
        // Each listed field must be Groovy-truthy, so a null or empty string in any of them
        // rejects the whole object, and the error message embeds the params as JSON.
        def isComplete = userConn?.dbDriverName && userConn?.dbPass && userConn?.dbSchema && userConn?.dbUrl && userConn?.dbUser
        if (!isComplete) {
            throw new IllegalArgumentException("参数错误：" + (userConn ? userConn as JSON : 'userConn is null'))
        }
        connInfo = userConn
    }

    private void loadAppConfig() {
        // 获取项目的配置文件
        CodeGenConfig codeGenConfig = new CodeGenConfig()
        codeGenConfig.loadYml(new File(System.getProperty("user.dir") + "/grails-app/conf/application.yml"))
        connInfo.dbUrl = codeGenConfig.getProperty('dataSource.url')
        // Falls back to the development environment block when no top-level datasource URL is
        // configured.
        if (connInfo.dbUrl == null) {
            connInfo.dbUrl = codeGenConfig.getProperty('environments.development.dataSource.url')
        }
        __debug("connInfo.dbUrl: %s", connInfo.dbUrl)
        // the schema is the last path segment of the JDBC url, without the options after "?"
        connInfo.dbUrl.splitEachLine('/') { s -> connInfo.dbSchema = s[s.size() - 1].split('\\?')[0] }
        __debug("connInfo.dbSchema: %s", connInfo.dbSchema)
        connInfo.dbDriverName = codeGenConfig.getProperty('dataSource.driverClassName')
        __debug("connInfo.dbDriverName: %s", connInfo.dbDriverName)
        connInfo.dbUser = codeGenConfig.getProperty('dataSource.username')
        __debug("connInfo.dbUser: %s", connInfo.dbUser)
        connInfo.dbPass = codeGenConfig.getProperty('dataSource.password')
        // When a password is set, only a mask is logged.
        __debug("connInfo.dbPass: %s", connInfo.dbPass ? '******' : connInfo.dbPass)
    }

    private void initConn() {
        // The driver class is loaded on every call, but a connection is opened only when none
        // is open yet.
        Class.forName(connInfo.dbDriverName)
        if (!connection || connection.closed) {
            __debug("initConn: %s", connInfo)
            connection = DriverManager.getConnection(connInfo.dbUrl, connInfo.dbUser, connInfo.dbPass)
            __debug("initConn: %b", !connection.closed)
        }
    }

    /**
     * Returns null until a query method has opened the connection.
     */
    Connection getConn() {
        return connection
    }

    def executeSql(String sql) {
        initConn()
        __debug("executeSql: %s", sql)
        PreparedStatement pst = connection.prepareStatement(sql)
        try {
            pst.execute()
        } catch (all) {
            all.printStackTrace()
            return false
        } finally {
            pst.close()
        }
    }

    def executeQuery(String sql) {
        initConn()
        __debug("executeQuery: %s", sql)
        PreparedStatement pst = connection.prepareStatement(sql)
        try {
            // The statement closes when the caller closes the result set.
            pst.closeOnCompletion()
            return pst.executeQuery()
        } catch (Exception e) {
            e.printStackTrace()
            return null
        }
    }

    def fetch(String sql) {
        initConn()
        __debug("fetch: %s", sql)
        PreparedStatement pst = connection.prepareStatement(sql)
        try {
            def ret = pst.executeQuery()
            // Only the first column of the first row is returned; no rows or any error yields
            // null.
            return ret.next() ? ret.getObject(1) : null
        } catch (Exception e) {
            e.printStackTrace()
            return null
        } finally {
            pst.close()
        }
    }

    def closeConn() {
        connection.close()
        __debug("closeConn.")
    }

    def queryTableComment(String tableName) throws Exception {
        __debug("queryTableComment: tableName=%s", tableName)
        initConn()
        PreparedStatement pst = connection.prepareStatement(SQL_TABLE_COMMENT)
        pst.setString(1, connInfo.dbSchema)
        pst.setString(2, tableName)
        def ret = pst.executeQuery()
        if (ret.next()) {
            String result = ret.getString(1)
            ret.close()
            pst.close()
            __debug("queryTableComment: result=%s", result)
            return result
        }
        ret.close()
        pst.close()
        // queryTableInfo catches this exception and puts its message into the failure result.
        throw new Exception("表不存在: $tableName")
    }

    def queryTableInfo(String tableName) {
        __debug("queryTableInfo: tableName=%s", tableName)
        ResultJSON res = new ResultJSON()
        String tableComment = null

        try {
            tableComment = queryTableComment(tableName)
        } catch (Exception e) {
            res.success = false
            res.msg = e.message
            return res
        }
        // There is no initConn here; the connection was opened by the queryTableComment call
        // above.
        PreparedStatement pst = connection.prepareStatement(SQL_COLUMN_LIST)
        pst.setString(1, connInfo.dbSchema)
        pst.setString(2, tableName)
        def ret = pst.executeQuery()

        def columns = []
        while (ret.next()) {
            ColInfo colInfo = new ColInfo()
            colInfo.colName = ret.getString("COLUMN_NAME").toLowerCase()
            colInfo.isNull = ret.getString("IS_NULLABLE").equalsIgnoreCase("yes")
            colInfo.dataType = ret.getString("DATA_TYPE").toLowerCase()
            // JDBC getInt returns 0 for SQL NULL, so non-character columns get lengths of 0.
            colInfo.maxLength = ret.getInt("CHARACTER_MAXIMUM_LENGTH")
            colInfo.maxBytes = ret.getInt("CHARACTER_OCTET_LENGTH")
            colInfo.comment = ret.getString("COLUMN_COMMENT").trim()
            colInfo.key = ret.getString("COLUMN_KEY").toLowerCase()
            colInfo.extra = ret.getString("EXTRA").toLowerCase()
            // "user_name" becomes "user-name" and then "userName".
            colInfo.attrName = GrailsNameUtils.getPropertyNameForLowerCaseHyphenSeparatedName(colInfo.colName.replace("_", "-"))
            // Columns prefixed "is_" get the bit mapping whatever their declared SQL type.
            if (colInfo.colName.startsWith("is_")) {
                colInfo.attrType = TypeConvert.convertToG("bit")
            } else {
                colInfo.attrType = TypeConvert.convertToG(colInfo.dataType)
            }
            __debug('colInfo: %s', colInfo)
            columns.add(colInfo)
        }
        ret.close()
        pst.close()
        res.success = true
        res.msg = "OK"
        res.jsonMap = [tableComment: tableComment, colInfo: columns]
        return res
    }

    private void __debug(String msg, Object... args) {
        LogUtil.logDebug("DbHelper", msg, args)
    }
}
