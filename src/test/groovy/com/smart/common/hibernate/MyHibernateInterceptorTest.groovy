/*
 * Builds a plain Hibernate session factory for SysMemo, registers it with a GrailsApplication in a
 * Spring context and gives that context to MyHibernateInterceptor.INSTANCE. The tests then open
 * real sessions and check that saves and updates take tenant and audit values from the Redis
 * session of the bound request, and that queries see only the current tenant's rows that are not
 * soft-deleted. login writes the Redis hash under session: plus the id and binds request
 * attributes that answer only getSessionId; logout clears that binding after each test. Rows are
 * checked through sql, plain JDBC outside Hibernate.
 */
package com.smart.common.hibernate

import grails.core.DefaultGrailsApplication
import groovy.sql.Sql
import org.grails.orm.hibernate.cfg.GrailsAnnotationConfiguration
import org.hibernate.LockOptions
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.cfg.ImprovedNamingStrategy
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.context.support.GenericApplicationContext
import org.springframework.web.context.request.RequestAttributes
import org.springframework.web.context.request.RequestContextHolder
import redis.clients.jedis.Jedis

import static org.junit.jupiter.api.Assertions.*

/** Does the host application's part on MariaDB and Redis, as README and .ci/run set them up. */
class MyHibernateInterceptorTest {
    static SessionFactory sessionFactory
    static Sql sql = Sql.newInstance('jdbc:mariadb://127.0.0.1:3306/smart_common', 'smart', 'smart')

    @BeforeAll
    static void startHost() {
        // The table is rebuilt once per class; its snake-case columns match SysMemo's fields
        // through the naming strategy set below.
        sql.execute('DROP TABLE IF EXISTS s_memo')
        sql.execute('''CREATE TABLE s_memo (id BIGINT AUTO_INCREMENT PRIMARY KEY, version BIGINT, text VARCHAR(50),
            is_deleted BIT, create_by VARCHAR(20), create_at DATETIME, last_update_by VARCHAR(20),
            last_update_at DATETIME, tenant_id BIGINT)''')
        GrailsAnnotationConfiguration cfg = new GrailsAnnotationConfiguration()
        cfg.addAnnotatedClass(SysMemo)
        cfg.setNamingStrategy(ImprovedNamingStrategy.INSTANCE) // GORM's column names: createAt -> create_at
        cfg.setProperty('hibernate.connection.url', 'jdbc:mariadb://127.0.0.1:3306/smart_common')
        cfg.setProperty('hibernate.connection.username', 'smart')
        cfg.setProperty('hibernate.connection.password', 'smart')
        cfg.setProperty('hibernate.dialect', 'org.hibernate.dialect.MySQL5InnoDBDialect')
        sessionFactory = cfg.buildSessionFactory()

        DefaultGrailsApplication grailsApplication = new DefaultGrailsApplication(SysMemo)
        grailsApplication.initialise()
        GenericApplicationContext ctx = new GenericApplicationContext()
        ctx.refresh()
        ctx.beanFactory.registerSingleton('grailsApplication', grailsApplication)
        ctx.beanFactory.registerSingleton('sessionFactory', sessionFactory)
        // initialize takes the factory from the context, so it runs after both beans are
        // registered, once for all tests.
        MyHibernateInterceptor.INSTANCE.initialize(ctx)
    }

    static void login(String sessionId, String tenantId, String userName) {
        new Jedis('127.0.0.1', 6379).withCloseable {
            it.hmset('session:' + sessionId, [tenantId: tenantId, userName: userName])
        }
        // Map coercion implements getSessionId only; any other RequestAttributes method throws
        // UnsupportedOperationException.
        RequestContextHolder.setRequestAttributes([getSessionId: { sessionId }] as RequestAttributes)
    }

    @AfterEach
    void logout() {
        RequestContextHolder.resetRequestAttributes()
    }

    // Each call opens its own session and commits, so the interceptor sees the flush at commit;
    // the session is closed even when work throws.
    static <T> T inSession(Closure<T> work) {
        Session session = sessionFactory.openSession()
        try {
            def tx = session.beginTransaction()
            T result = work(session)
            tx.commit()
            return result
        } finally {
            session.close()
        }
    }

    @Test
    void saveAndUpdateFillTenantAuditAndSoftDeleteValues() {
        login('memo-alice', '7', 'alice')
        SysMemo memo = new SysMemo(text: 'first')
        Long id = inSession { it.save(memo) }
        def row = sql.firstRow('SELECT * FROM s_memo WHERE id = ?', [id])
        // The string tenantId '7' lands as 7 in tenant_id, both audit users are alice, and
        // is_deleted is filled with false.
        assertEquals([7L, 'alice', 'alice', false], [row.tenant_id, row.create_by, row.last_update_by, row.is_deleted])
        assertNotNull(row.create_at)
        // The interceptor also writes the values onto the saved object, tenantId as the BigInteger
        // 7.
        assertEquals(['alice', 7G], [memo.createBy, memo.tenantId])

        sleep(5)
        login('memo-bob', '7', 'bob')
        // Changing a loaded entity is flushed as an update at commit: createBy keeps alice and
        // lastUpdateBy becomes bob.
        SysMemo updated = inSession { Session s ->
            SysMemo m = s.get(SysMemo, id)
            m.text = 'second'
            m
        }
        assertEquals(['alice', 'bob'], [updated.createBy, updated.lastUpdateBy])
        assertTrue(updated.lastUpdateAt.after(row.last_update_at))
        def after = sql.firstRow('SELECT * FROM s_memo WHERE id = ?', [id])
        assertEquals(['second', 'alice', row.create_at, 'bob'], [after.text, after.create_by, after.create_at, after.last_update_by])

        RequestContextHolder.resetRequestAttributes()
        SysMemo orphan = new SysMemo(text: 'no request')
        inSession { it.save(orphan) }
        // With no request bound, a save gets tenant 0 and an empty creator instead of failing.
        assertEquals([0G, ''], [orphan.tenantId, orphan.createBy])

        // A detached update with no request must not overwrite tenant_id with 0.
        updated.text = 'scheduled' // an update outside a request keeps the row's tenant
        inSession { it.update(updated) }
        assertEquals(['scheduled', 7L], sql.firstRow('SELECT text, tenant_id FROM s_memo WHERE id = ?', [id]).values() as List)
    }

    @Test
    void selectsSeeOnlyTheCurrentTenantsLiveRows() {
        // Rows inserted here bypass the interceptor, giving one live row of tenant 7, one of
        // tenant 8 and one deleted row of tenant 7.
        sql.execute('DELETE FROM s_memo')
        sql.execute('''INSERT INTO s_memo (text, is_deleted, tenant_id) VALUES
            ('mine', 0, 7), ('other tenant', 0, 8), ('deleted', 1, 7)''')
        login('memo-alice', '7', 'alice')
        List<SysMemo> memos = inSession { it.createQuery('from SysMemo order by id').list() }
        assertEquals(['mine'], memos*.text)
        // The tenant condition must bind the whole where clause, so the or cannot bring in tenant
        // 8's row.
        assertEquals(['mine'], inSession { it.createQuery('from SysMemo where text = :a or text = :b')
                .setParameter('a', 'other tenant').setParameter('b', 'mine').list() }*.text)
        assertEquals([['mine', 1L]], inSession { it.createQuery('select text, count(*) from SysMemo group by text').list() }*.toList())
        assertEquals('mine', inSession { it.get(SysMemo, memos[0].id, LockOptions.UPGRADE).text })

        Long max = sql.firstRow('SELECT max(id) AS m FROM s_memo').m
        // Native SQL is expected to pass unchanged, seeing the deleted row that holds the highest
        // id.
        assertEquals(max, inSession { it.createSQLQuery('select max(id) from s_memo').uniqueResult() as Long })
    }

    @Test
    void aFactoryThatCannotTakeTheInterceptorStopsInitialize() {
        GenericApplicationContext ctx = new GenericApplicationContext()
        ctx.refresh()
        ctx.beanFactory.registerSingleton('grailsApplication', new DefaultGrailsApplication(SysMemo))
        ctx.beanFactory.registerSingleton('sessionFactory',
                [getSessionFactoryOptions: { [:] as SessionFactory.SessionFactoryOptions }] as SessionFactory)
        assertThrows(IllegalStateException) { new MyHibernateInterceptor().initialize(ctx) }
    }
}
