/*
 * Shared base for the API tests. It boots the full application and calls it through MockMvc, with
 * fixed provider keys and a file directory under target. Helpers build unique emails, send JSON or
 * GET requests with a Bearer token, and chain register, verify and login to produce a working user
 * token. tokenWithRole then raises that user's role directly in the database.
 */
package com.dormerex.gpu;

import com.dormerex.gpu.entity.User;
import com.dormerex.gpu.enums.Role;
import com.dormerex.gpu.repository.UserRepository;
import com.dormerex.gpu.util.JwtUtil;
import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Runs the whole application against the gpu_backend_test database on the local MariaDB; mail goes
 * to port 3025, where MailTestBase's GreenMail listens.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://localhost:3306/gpu_backend_test",
        "spring.jpa.hibernate.ddl-auto=create-drop",
        "spring.mail.port=3025",
        "images.server.path=${user.dir}/target/test-files/",
        "hyperstack.api.key=hs-key", "civo.api.key=civo-key", "latitude.api.key=lat-key",
        "google.client.id=test-client"})
@AutoConfigureMockMvc
public abstract class ApiTestBase {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected UserRepository userRepository;

    protected static String newEmail() {
        // Twelve characters of a random UUID (including its first hyphen) keep emails unique
        // across tests that share one database.
        return "u" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
    }

    protected ResultActions postJson(String url, String json, String token) throws Exception {
        var request = post(url).contentType(MediaType.APPLICATION_JSON).content(json);
        // Left out for the public /api/auth endpoints, which are called with a null token.
        if (token != null) request.header("Authorization", "Bearer " + token);
        return mvc.perform(request);
    }

    protected ResultActions getWith(String url, String token) throws Exception {
        return mvc.perform(get(url).header("Authorization", "Bearer " + token));
    }

    protected ResultActions register(String email, String accType) throws Exception {
        // Every user made here has the password secret1. The company and industry fields also
        // satisfy the PROFESSIONAL account type.
        return postJson("/api/auth/register",
                "{\"name\":\"Test User\",\"email\":\"" + email + "\",\"password\":\"secret1\",\"accType\":\"" + accType + "\",\"company\":\"Acme\",\"industry\":\"IT\"}", null);
    }

    protected ResultActions login(String email, String password) throws Exception {
        return postJson("/api/auth/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}", null);
    }

    /** Registers, verifies and logs in a new user; returns its token. */
    protected String newUserToken(String email, String accType) throws Exception {
        register(email, accType).andExpect(status().isOk());
        // The verify endpoint takes a JWT for the email. Signing one here with the application's
        // secret, valid for 60 minutes, skips the mailed link.
        mvc.perform(post("/api/auth/verify").param("token", JwtUtil.generateToken(email, 60f))).andExpect(status().isOk());
        String body = login(email, "secret1").andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The token returned at login is the one stored on the user, which JwtAuthenticationFilter
        // requires to match.
        return JsonPath.read(body, "$.data.token");
    }

    /** A logged-in user whose role is then set in the database, as an operator would. */
    protected String tokenWithRole(String email, Role role) throws Exception {
        // The token stays valid after the role change, because JwtAuthenticationFilter reads the
        // role from the database on each request.
        String token = newUserToken(email, "PERSONAL");
        User user = userRepository.findByEmail(email);
        user.setRole(role);
        userRepository.save(user);
        return token;
    }
}
