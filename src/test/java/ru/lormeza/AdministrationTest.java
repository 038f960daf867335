/*
 * Integration tests that drive the admin GWT-RPC service and MockMvc against the test database.
 * Each test creates users, roles, grants, exported config or schedule entries through doAction or
 * JDBC. It then checks login answers, visible modules and menu forms, stored passwords, metadata
 * after a reload, and scheduled procedure runs. setUp logs in as admin and takes the initialised
 * servlet; clean empties the touched tables afterwards. loginAs switches the user the service acts
 * for in the middle of a test.
 */
package ru.lormeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

import ru.lormeza.config.ScheduledTasks;
import ru.lormeza.gwt.vegaplus.server.GWTServiceImpl;

/** J25 to J30: users, roles and grants, password change, config export and load, the scheduled task. */
class AdministrationTest extends DatabaseTest {

    @Autowired
    private MockMvc mvc;
    /**
     * Calls on it run as whichever user loginAs set last.
     */
    private GWTServiceImpl service;

    @BeforeEach
    void setUp() throws Exception {
        service = adminService();
    }

    @AfterEach
    void clean() {
        // Deletes run in list order, so the userroles and roleprivs rows that carry rolesid are
        // removed before the roles they refer to.
        for (String table : Arrays.asList("userroles", "roleprivs", "roles", "filebuffer", "schedule", "folders")) {
            jdbc.update("delete from " + table);
        }
        // Only users above id 1 are deleted, so the row with id 1 survives every test.
        jdbc.update("delete from users where id > 1");
    }

    /**
     * Pairs arguments as key, value: map("a", "1", "b", "2") gives {a=1, b=2}; an odd count fails
     * on the last key with ArrayIndexOutOfBoundsException.
     */
    private HashMap<String, String> map(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private List<String> modules() {
        // Codes of the modules in the first wrapper entry, as seen by the current user.
        return service.fetchAllModules().wrapper.get(0).modules.stream().map(m -> m.code).collect(Collectors.toList());
    }

    @Test
    void newUserLogsInAndDisabledUserIsRefused() throws Exception {
        // Insert returns the new row's id as text, which the Update below uses.
        String id = service.doAction("Insert", "users", map("username", "ivan", "password", "p1", "name", "Иван"), null);
        // The redirect to /index.html shows that the login succeeded.
        mvc.perform(post("/doLogin").param("username", "ivan").param("password", "p1")).andExpect(redirectedUrl("/index.html"));
        service.doAction("Update", "users", map("id", id, "disabled", "true"), null);
        // Same credentials after disabled is set to true: the failure handler's text comes back
        // instead of a redirect.
        mvc.perform(post("/doLogin").param("username", "ivan").param("password", "p1"))
                .andExpect(content().string(Matchers.containsString("Login Error")));
    }

    @Test
    void grantsDecideWhatAUserSeesAndPasswordChanges() {
        String user = service.doAction("Insert", "users", map("username", "petr", "password", "old"), null);
        String role = service.doAction("Insert", "roles", map("name", "Учет"), null);
        service.doAction("Insert", "userroles", map("rolesid", role, "usersid", user), null);
        // One grant for a module and one for a form of the same role; their ids are switched on
        // together by the procedure below.
        String module = service.doAction("Insert", "roleprivs", map("rolesid", role, "classnode", "MODULE", "code", "ACCOUNTING"), null);
        String form = service.doAction("Insert", "roleprivs", map("rolesid", role, "classnode", "FORM", "code", "GOODS"), null);
        // idlist takes the ids as a bracketed list, for example "[12,13]".
        service.doAction("procedure", "p_system_roleprivs_access_1", map("idlist", "[" + module + "," + form + "]"), null);

        loginAs("petr");
        // petr holds only the ACCOUNTING grant, so exactly that module is listed; admin below sees
        // two.
        assertEquals(Arrays.asList("ACCOUNTING"), modules());
        // Walks to the first item of the first nested menu group; exactly one form, GOODS, is
        // granted there.
        assertEquals(1, service.fetchMenuGroup("ACCOUNTINGMENU", null).menugroups.get(0).menugroups.get(0).items.get(0).forms.size());
        loginAs("admin");
        assertEquals(2, modules().size());
        // access_0 withdraws the form grant only, so the module stays visible and the form list
        // becomes empty.
        service.doAction("procedure", "p_system_roleprivs_access_0", map("idlist", "[" + form + "]"), null);
        loginAs("petr");
        assertEquals(0, service.fetchMenuGroup("ACCOUNTINGMENU", null).menugroups.get(0).menugroups.get(0).items.get(0).forms.size());

        // A wrong old password gives an error text starting with Ошибка, not an exception; the
        // right one gives null and stores the new password.
        assertTrue(service.doAction("procedure", "p_system_password_change", map("oldpassword", "bad", "newpassword", "new"), null).startsWith("Ошибка"));
        assertNull(service.doAction("procedure", "p_system_password_change", map("oldpassword", "old", "newpassword", "new"), null));
        assertEquals("new", jdbc.queryForObject("select password from users where id = " + user, String.class));
    }

    @Test
    void exportedConfigLoadsBackThroughTheMenuAndConfigLoad() throws Exception {
        // Fingerprint of the metadata: classnode, code (empty when null) and position of each
        // metaclass row, joined in id order, compared after each reload.
        String before = jdbc.queryForObject("select string_agg(classnode || coalesce(code, '') || position, ',' order by id) from metaclass", String.class);
        // Export writes the XML into filebuffer under cid equal to the ident passed.
        service.doAction("procedure", "p_system_config_export", map("ident", "1000000005"), null);
        String xml = jdbc.queryForObject("select p_system_file_to_text(bfile) from filebuffer where cid = 1000000005", String.class);
        assertTrue(xml.startsWith("<METADATA><MODULES>"), xml);

        // The table is dropped so the load must create it again; the count of models in
        // information_schema checks that.
        jdbc.update("drop table models");
        assertNull(service.doAction("procedure", "p_system_load_config", map("ident", "1000000005"), null));
        assertEquals(before, jdbc.queryForObject("select string_agg(classnode || coalesce(code, '') || position, ',' order by id) from metaclass", String.class));
        assertEquals(1, jdbc.queryForObject("select count(*) from information_schema.tables where table_name = 'models'", Integer.class));

        // The upload as admin redirects to the root when the load succeeds.
        mvc.perform(multipart("/ConfigLoad").file(new MockMultipartFile("FILE", "metadata.xml", null, xml.getBytes("UTF-8")))
                .with(user("admin"))).andExpect(redirectedUrl("/"));
        assertEquals(before, jdbc.queryForObject("select string_agg(classnode || coalesce(code, '') || position, ',' order by id) from metaclass", String.class));

        // a file that breaks off: the load fails and the metadata stays as it was
        assertThrows(Exception.class, () -> mvc.perform(multipart("/ConfigLoad")
                .file(new MockMultipartFile("FILE", "metadata.xml", null, xml.substring(0, xml.length() / 2).getBytes("UTF-8")))
                .with(user("admin"))));
        assertEquals(before, jdbc.queryForObject("select string_agg(classnode || coalesce(code, '') || position, ',' order by id) from metaclass", String.class));
    }

    @Test
    void dueScheduleEntryRuns() throws Exception {
        // The procedure adds a folder row named ran on each run, so counting those rows counts the
        // runs.
        jdbc.execute("create or replace function test_schedule_mark() returns text language sql as "
                + "$$ insert into folders (tablename, name) values ('schedule', 'ran') returning null $$");
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Minutes of the day rounded down to a quarter hour: at 14:37 this is 14*60 + 15*2 = 870.
        int minutes = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + 15 * (now.get(java.util.Calendar.MINUTE) / 15);
        // The second entry is the next quarter, wrapped at 1440: at 23:50 the values are 1425 and
        // 0. Only the current slot should run, giving a count of 1.
        jdbc.update("insert into schedule (minutes, procedure) values (?, 'test_schedule_mark'), (?, 'test_schedule_mark')", minutes, (minutes + 15) % 1440);
        // Called directly instead of waiting for the scheduler.
        context.getBean(ScheduledTasks.class).runSchedule();
        assertEquals(1, jdbc.queryForObject("select count(*) from folders where name = 'ran'", Integer.class));
    }
}
