/*
 * Draws numbers through a service subclass's Hibernate session against a live PostgreSQL database.
 * The test loads the nextval_today SQL script, recreates two sequences and clears the seq_today
 * rows of its prefixes, so each run starts from known values. It then builds a SessionFactory with
 * thread-bound sessions and begins a transaction on the current session. Inside that transaction
 * it checks that getSeqVal pads to four digits and that getSeqValToday counts each prefix on its
 * own.
 */
package com.smart.common.util

import com.smart.common.service.impl.BaseServiceImpl
import groovy.sql.Sql
import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

/** Needs the PostgreSQL database that README and .ci/run set up. */
class SeqUtilsTest {
    static final String URL = 'jdbc:postgresql://127.0.0.1:5432/smart_common'

    /** A host application's service, numbering its records. */
    static class OrderService extends BaseServiceImpl {
        /**
         * Width 4 pads each value to four digits, e.g. 1 becomes '0001'.
         */
        String nextNo(String sequence) { SeqUtils.getSeqVal(session, sequence, 4) }
        String nextNoToday(String prefix) { SeqUtils.getSeqValToday(session, prefix, 4) }
    }

    @Test
    void numbersComeFromTheServicesSession() {
        // Setup uses its own JDBC connection, closed before Hibernate connects.
        Sql sql = Sql.newInstance(URL, 'smart', 'smart')
        sql.execute(getClass().getResource('/nextval_today.sql').text)
        sql.execute('DROP SEQUENCE IF EXISTS order_seq; CREATE SEQUENCE order_seq')
        sql.execute('DROP SEQUENCE IF EXISTS wide_seq; CREATE SEQUENCE wide_seq START 9999')
        // Deleting these prefixes' rows lets each restart at 0001, as the assertions below expect.
        sql.execute("DELETE FROM seq_today WHERE prefix IN ('ord', 'inv')")
        sql.close()

        // With the thread session context, getCurrentSession returns one session per thread, so
        // the transaction begun below is on that session.
        SessionFactory sessionFactory = new Configuration()
                .setProperty('hibernate.connection.url', URL)
                .setProperty('hibernate.connection.username', 'smart')
                .setProperty('hibernate.connection.password', 'smart')
                .setProperty('hibernate.dialect', 'org.hibernate.dialect.PostgreSQL82Dialect')
                .setProperty('hibernate.current_session_context_class', 'thread')
                .buildSessionFactory()
        OrderService service = new OrderService(sessionFactory: sessionFactory)
        def tx = sessionFactory.currentSession.beginTransaction()

        assertEquals(['0001', '0002'], [service.nextNo('order_seq'), service.nextNo('order_seq')])
        // 9999, then 10000 is cut to 0000 and drawn again as 10001.
        assertEquals(['9999', '0001'], [service.nextNo('wide_seq'), service.nextNo('wide_seq')])
        // 'inv' has its own counter, so it starts at 0001 while 'ord' is already at 0002.
        assertEquals(['0001', '0002', '0001'],
                [service.nextNoToday('ord'), service.nextNoToday('ord'), service.nextNoToday('inv')])
        // Commits the sequence work before the factory is closed.
        tx.commit()
        sessionFactory.close()
    }
}
