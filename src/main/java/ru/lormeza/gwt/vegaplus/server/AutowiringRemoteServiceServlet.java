package ru.lormeza.gwt.vegaplus.server;

import javax.servlet.ServletException;

import org.springframework.web.context.support.WebApplicationContextUtils;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/**
 * GWT-RPC servlet whose @Autowired fields are filled from the Spring context of the web application.
 */
@SuppressWarnings("serial")
public class AutowiringRemoteServiceServlet extends RemoteServiceServlet {

    @Override
    public void init() throws ServletException {
        super.init();
        WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
                .getAutowireCapableBeanFactory().autowireBean(this);
    }
}
