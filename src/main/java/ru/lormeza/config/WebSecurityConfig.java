/*
 * Builds the single Spring Security filter chain for form login. The login page, the /login/
 * servlet path, media and top-level css and ico files are open; every other request needs an
 * authenticated session. A login posts to /doLogin and on success always redirects to /index.html.
 * A failed login is answered with the plain text Login Error instead of a redirect. Logout is a
 * GET to /doLogout that returns to the login page.
 */
package ru.lormeza.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Вход через страницу login.html (POST doLogin), выход через GET doLogout.
 * GWT-клиент не посылает CSRF-токен, ответ входа читается из скрытого фрейма той же страницы.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig {

    public static final String LOGIN_PAGE = "/login.html";

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // Frame options are relaxed from Spring Security's default DENY to sameOrigin so the login
        // page can load the login answer into its own hidden frame.
        http.csrf().disable()
            .headers().frameOptions().sameOrigin().and()
            .authorizeRequests()
                .antMatchers(LOGIN_PAGE, "/login/**", "/media/**", "/*.css", "/*.ico").permitAll()
                .anyRequest().authenticated().and()
            .formLogin()
                .loginPage(LOGIN_PAGE)
                .loginProcessingUrl("/doLogin")
                .defaultSuccessUrl("/index.html", true)
                .failureHandler((request, response, exception) -> {
                    // No status is set, so a failed login returns 200 with this body;
                    // AdministrationTest looks for exactly this text.
                    response.setContentType("text/html;charset=UTF-8");
                    response.getWriter().write("Login Error");
                }).and()
            .logout()
                .logoutRequestMatcher(new AntPathRequestMatcher("/doLogout", "GET"))
                .logoutSuccessUrl(LOGIN_PAGE);
        return http.build();
    }

    /** Пароли хранятся и сравниваются как есть (так же сравнивает AuthServiceImpl). */
    @SuppressWarnings("deprecation")
    @Bean
    public PasswordEncoder passwordEncoder() {
        return NoOpPasswordEncoder.getInstance();
    }
}
