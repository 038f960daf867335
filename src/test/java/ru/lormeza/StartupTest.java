/*
 * Checks the startup listener. After the context starts, the metadata modules, the user with id 1
 * and the declared numeric goods.price column exist. The second test calls onApplicationStartup
 * again with a fresh ContextRefreshedEvent to act as a later start.
 */
package ru.lormeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;

import ru.lormeza.services.AppEventListener;

/** J1: the first start creates the database core and loads metadata.xml; later starts keep the data. */
class StartupTest extends DatabaseTest {

    @Autowired
    private AppEventListener listener;

    private int count(String sql) {
        // Runs a count query and returns its single integer result.
        return jdbc.queryForObject(sql, Integer.class);
    }

    @Test
    void firstStartLoadsMetadataAndCreatesDeclaredTables() {
        assertTrue(count("select count(*) from metaclass where classnode = 'MODULE'") >= 2);
        assertEquals(1, count("select count(*) from users where id = 1"));
        assertEquals(1, count("select count(*) from information_schema.columns where table_name = 'goods' and column_name = 'price' and data_type = 'numeric'"));
    }

    @Test
    void laterStartKeepsDataAndReloadsEmptyMetadata() throws Exception {
        // Any earlier "kept" folder is removed first, so the count after the restart is exactly 1.
        jdbc.update("delete from folders where name = 'kept'");
        jdbc.update("insert into folders (tablename, name) values ('goods', 'kept')");
        listener.onApplicationStartup(new ContextRefreshedEvent(context));
        assertEquals(1, count("select count(*) from folders where name = 'kept'"));

        // Emptying metaclass and starting again must load the metadata anew.
        jdbc.update("delete from metaclass");
        listener.onApplicationStartup(new ContextRefreshedEvent(context));
        assertTrue(count("select count(*) from metaclass where classnode = 'MODULE'") >= 2);
    }
}
