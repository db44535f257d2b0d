/*
 * Tests registration, email verification, login, the password reset flow and the translated error
 * messages. Each test builds its own users through ApiTestBase and checks status codes and the
 * exact $.message text.
 */
package com.dormerex.gpu;

import com.dormerex.gpu.util.JwtUtil;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.hamcrest.Matchers.notNullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class AuthControllerTest extends ApiTestBase {

    @Test
    void registerChecksAccountTypeAndExistingEmail() throws Exception {
        String email = newEmail();
        register(email, "PERSONAL").andExpect(status().isOk());
        // Registering the same email again fails with this message.
        register(email, "PERSONAL").andExpect(status().is4xxClientError())
                .andExpect(jsonPath("$.message").value("An account with this email already exists."));
        // A PROFESSIONAL account without company and industry is refused with 400.
        postJson("/api/auth/register", "{\"name\":\"P\",\"email\":\"" + newEmail() + "\",\"password\":\"x\",\"accType\":\"PROFESSIONAL\"}", null)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Company and industry are required for a professional account."));
    }

    @Test
    void loginNeedsVerificationAndTheRightPassword() throws Exception {
        String email = newEmail();
        register(email, "PERSONAL").andExpect(status().isOk());
        // An unverified user is disabled in SecurityConfig, so even the right password answers
        // 401.
        login(email, "secret1").andExpect(status().isUnauthorized());

        // A string that is not a JWT fails validation and answers 400.
        mvc.perform(post("/api/auth/verify").param("token", "not-a-token")).andExpect(status().isBadRequest());
        mvc.perform(post("/api/auth/verify").param("token", JwtUtil.generateToken(email, 60f))).andExpect(status().isOk());

        login(email, "wrong").andExpect(status().isUnauthorized());
        login(email, "secret1").andExpect(status().isOk())
                .andExpect(jsonPath("$.data.token", notNullValue()))
                .andExpect(jsonPath("$.data.profile.email").value(email));
    }

    @Test
    void forgotAndResetPassword() throws Exception {
        String email = newEmail();
        newUserToken(email, "PERSONAL");
        // An unknown email answers 404, while a known one answers 200.
        postJson("/api/auth/forgot-password", "{\"email\":\"" + newEmail() + "\"}", null).andExpect(status().isNotFound());
        postJson("/api/auth/forgot-password", "{\"email\":\"" + email + "\"}", null).andExpect(status().isOk());

        postJson("/api/auth/reset-password", "{\"key\":\"bad\",\"password\":\"newpass\"}", null).andExpect(status().isBadRequest());
        // The reset key is a JWT for the user's email, built the same way as in
        // ApiTestBase.newUserToken.
        postJson("/api/auth/reset-password", "{\"key\":\"" + JwtUtil.generateToken(email, 60f) + "\",\"password\":\"newpass\"}", null)
                .andExpect(status().isOk());
        login(email, "newpass").andExpect(status().isOk());
    }

    @Test
    void repliesInTheLanguageOfTheLangTypeHeader() throws Exception {
        String email = newEmail();
        register(email, "PERSONAL").andExpect(status().isOk());
        String body = "{\"name\":\"A\",\"email\":\"" + email + "\",\"password\":\"x\",\"accType\":\"PERSONAL\"}";
        // Each pair is a lang-type value and the expected duplicate-email message. Lower-case fr
        // and es are translated. Upper-case FR, or no header at all, falls back to English.
        String[][] cases = {
                {"fr", "Un compte existe déjà avec cet e-mail."},
                {"es", "Ya existe una cuenta con este correo electrónico."},
                {"FR", "An account with this email already exists."},
                {null, "An account with this email already exists."}};
        for (String[] language : cases) {
            var request = post("/api/auth/register").contentType(MediaType.APPLICATION_JSON).content(body);
            // A null entry stands for a request sent with no lang-type header.
            if (language[0] != null) request.header("lang-type", language[0]);
            mvc.perform(request).andExpect(jsonPath("$.message").value(language[1]));
        }
    }
}
