/*
 * Drives web security through MockMvc: form login at /doLogin, the main page and the GWT RPC
 * endpoint behind login, and logout. It also calls the login RPC servlet directly. The MockMvc
 * requests carry no logged-in session, so protected addresses redirect.
 */
package ru.lormeza;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import ru.lormeza.gwt.vegaplus.server.LoginServiceImpl;

/** J2, J3, J5: logging in and out, and the LoginService RPC. */
class SecurityTest extends DatabaseTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void loginAnswersLoginErrorOrGoesToMainPage() throws Exception {
        // A wrong password is answered with page text containing "Login Error", while the right
        // one redirects to /index.html.
        mvc.perform(post("/doLogin").param("username", "admin").param("password", "wrong"))
                .andExpect(content().string(Matchers.containsString("Login Error")));
        mvc.perform(post("/doLogin").param("username", "admin").param("password", "admin"))
                .andExpect(redirectedUrl("/index.html"));
    }

    @Test
    void mainPageAndRpcNeedLoginAndLogoutReturnsToLoginPage() throws Exception {
        // Anonymous requests to both the main page and the RPC endpoint are sent to the login
        // page.
        mvc.perform(get("/index.html")).andExpect(redirectedUrlPattern("**/login.html"));
        mvc.perform(post("/main/gwt.rpc")).andExpect(redirectedUrlPattern("**/login.html"));
        mvc.perform(get("/doLogout")).andExpect(redirectedUrl("/login.html"));
    }

    @Test
    void loginServiceAuthenticatesStoredUsers() throws Exception {
        // The registered servlet named loginService is checked against the stored admin
        // credentials.
        LoginServiceImpl login = servlet("loginService");
        assertTrue(login.authenticate("admin", "admin"));
        assertFalse(login.authenticate("admin", "wrong"));
    }
}
