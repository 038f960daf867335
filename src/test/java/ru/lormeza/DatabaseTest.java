package ru.lormeza;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.TestPropertySource;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import ru.lormeza.gwt.vegaplus.server.GWTServiceImpl;
import ru.lormeza.services.TableService;

/**
 * The application context on the test database (vegaplus_test, created afresh by .ci/run): the first
 * start creates the schema, the procedures and the metadata there.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestPropertySource(properties = "db.name=vegaplus_test")
public abstract class DatabaseTest {

    @Autowired
    protected ApplicationContext context;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected ServletContext servletContext;
    @Autowired
    protected TableService tableService;

    /** The GWT-RPC servlet that the application registers under beanName, initialised as the container does. */
    @SuppressWarnings("unchecked")
    protected <T extends RemoteServiceServlet> T servlet(String beanName) throws Exception {
        T servlet = ((ServletRegistrationBean<T>) context.getBean(beanName)).getServlet();
        servlet.init(new MockServletConfig(servletContext));
        return servlet;
    }

    /** The main GWT-RPC service, called by the administrator. */
    protected GWTServiceImpl adminService() throws Exception {
        loginAs("admin");
        return servlet("gwtService");
    }

    protected void loginAs(String username) {
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(username, null, java.util.Collections.emptyList()));
    }
}
