/*
 * Starts a Spring Boot application with scheduling enabled on an embedded Tomcat, and registers
 * the two GWT-RPC servlets at fixed URL paths. The Tomcat factory bean receives app.reports-dir
 * and app.filelinks-dir from the configuration. Its two overrides first switch on Tomcat naming
 * while the server is built, then add both values to the web context as JNDI environment entries.
 * Each value is made absolute by environment before it is stored.
 */
package ru.lormeza;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

import ru.lormeza.gwt.vegaplus.server.GWTServiceImpl;
import ru.lormeza.gwt.vegaplus.server.LoginServiceImpl;

/**
 * Запуск приложения: Spring Boot со встроенным Tomcat. Каталоги отчетов и файлов передаются через JNDI
 * (java:comp/env/reports.dir, java:comp/env/filelinks.dir), как их ищет FileUploader.
 */
@SpringBootApplication
@EnableScheduling
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Bean
    public ServletRegistrationBean<GWTServiceImpl> gwtService() {
        // Exact path mapping, so the GWT client must post its RPC calls to /main/gwt.rpc; other
        // paths under /main do not reach this servlet.
        return new ServletRegistrationBean<>(new GWTServiceImpl(), "/main/gwt.rpc");
    }

    @Bean
    public ServletRegistrationBean<LoginServiceImpl> loginService() {
        return new ServletRegistrationBean<>(new LoginServiceImpl(), "/login/login");
    }

    @Bean
    public TomcatServletWebServerFactory tomcatFactory(@Value("${app.reports-dir}") String reportsDir,
            @Value("${app.filelinks-dir}") String filelinksDir) {
        return new TomcatServletWebServerFactory() {
            @Override
            protected TomcatWebServer getTomcatWebServer(Tomcat tomcat) {
                // Naming has to be enabled before super builds the server; without it the context
                // gets no java:comp/env naming context, and the entries added in
                // postProcessContext could not be looked up.
                tomcat.enableNaming();
                return super.getTomcatWebServer(tomcat);
            }

            @Override
            protected void postProcessContext(Context context) {
                ((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
                context.getNamingResources().addEnvironment(environment("reports.dir", reportsDir));
                context.getNamingResources().addEnvironment(environment("filelinks.dir", filelinksDir));
            }
        };
    }

    /**
     * Builds a String-typed environment entry. Example: a configured value "reports" on a process
     * started in /opt/app is stored as /opt/app/reports.
     */
    private static ContextEnvironment environment(String name, String value) {
        ContextEnvironment env = new ContextEnvironment();
        env.setName(name);
        env.setType(String.class.getName());
        // absolute, since uploads are written relative to the container's work directory otherwise
        env.setValue(new File(value).getAbsolutePath());
        return env;
    }
}
