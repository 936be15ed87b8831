/*
 * Runs DbHelper against a live MariaDB: one test drops and recreates codegen_demo, reads its
 * metadata and runs plain SQL through the same helper, and the other builds a helper from explicit
 * DbParams and checks what happens for a missing table and for incomplete params. Recreating the
 * table each run keeps the expected column order, types and comments fixed.
 */
package com.smart.common.codegen

import com.smart.common.ResultJSON
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

/** Needs the MariaDB database of grails-app/conf/application.yml, as README and .ci/run set up. */
class DbHelperTest {

    @Test
    void readsTableMetadataFromApplicationYml() {
        DbHelper db = new DbHelper()
        db.executeSql('DROP TABLE IF EXISTS codegen_demo')
        // The column comment has spaces around it on purpose; the assertion on user_name expects
        // it trimmed to '用户名'.
        db.executeSql("""CREATE TABLE codegen_demo (
            id BIGINT AUTO_INCREMENT PRIMARY KEY,
            user_name VARCHAR(20) NOT NULL COMMENT ' 用户名 ',
            login_at DATETIME NULL,
            is_locked TINYINT NOT NULL,
            amount DOUBLE) COMMENT = '演示表'""")
        db.executeSql("INSERT INTO codegen_demo (user_name, is_locked) VALUES ('a', 0), ('b', 1)")

        ResultJSON res = db.queryTableInfo('codegen_demo')
        assertTrue(res.success)
        assertEquals('演示表', res.jsonMap.tableComment)
        Map<String, ColInfo> cols = res.jsonMap.colInfo.collectEntries { [it.colName, it] }
        assertEquals(['id', 'user_name', 'login_at', 'is_locked', 'amount'], cols.keySet() as List)
        def id = cols.id, name = cols.user_name
        // BIGINT is expected as BigInteger, and the key and extra values as lower case, with
        // isNull false for a primary key.
        assertEquals(['BigInteger', 'pri', 'auto_increment', false], [id.attrType, id.key, id.extra, id.isNull])
        assertEquals(['userName', 'varchar', 'String', 20, '用户名', false],
                [name.attrName, name.dataType, name.attrType, name.maxLength, name.comment, name.isNull])
        assertEquals(['loginAt', 'Date', true], [cols.login_at.attrName, cols.login_at.attrType, cols.login_at.isNull])
        // TINYINT maps to boolean, and the is_ prefix stays in the camel-case name isLocked.
        assertEquals(['isLocked', 'boolean'], [cols.is_locked.attrName, cols.is_locked.attrType])
        assertEquals('double', cols.amount.attrType)

        // fetch gives the single value of a one-column result, here the count as a Long.
        assertEquals(2L, db.fetch('SELECT count(*) FROM codegen_demo'))
        def rows = db.executeQuery('SELECT user_name FROM codegen_demo ORDER BY id')
        assertTrue(rows.next())
        assertEquals('a', rows.getString(1))
        db.closeConn()
        assertTrue(db.conn.closed)
    }

    @Test
    void missingTableAndIncompleteParams() {
        DbParams params = new DbParams(dbDriverName: 'org.mariadb.jdbc.Driver', dbUser: 'smart', dbPass: 'smart',
                dbUrl: 'jdbc:mariadb://127.0.0.1:3306/smart_common', dbSchema: 'smart_common')
        DbHelper db = new DbHelper(params)
        // The password is printed as asterisks, the form initConn logs.
        assertTrue(params.toString().endsWith('dbUser: smart, dbPass: ****** ]'), params.toString()) // as initConn logs it
        ResultJSON res = db.queryTableInfo('no_such_table')
        assertFalse(res.success)
        assertEquals('表不存在: no_such_table', res.msg)
        db.closeConn()

        // With an empty password the params are incomplete, and the constructor throws with the
        // params as JSON in the message.
        params.dbPass = ''
        def e = assertThrows(IllegalArgumentException) { new DbHelper(params) }
        assertTrue(e.message.contains('"dbUser":"smart"'), e.message)
    }
}
