/*
 * Checks the social sign-in endpoint against a tokeninfo answer scripted through LocalHosts. A new
 * email creates a verified personal user and a known email logs in. A refused token, a foreign
 * audience or an unverified email gives 401. The scripted reply sits in a static map, so each test
 * sets it before its first sign-in.
 */
package com.dormerex.gpu;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.notNullValue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class SocialSigninTest extends ApiTestBase {

    /**
     * Must match the path the service calls under the /google base that LocalHosts.start sets.
     */
    static final String TOKENINFO = "/google/tokeninfo";

    @BeforeEach
    void tokeninfo() {
        LocalHosts.start();
    }

    /**
     * Gives audience test-client and a verified email, the answer the successful cases rely on.
     */
    private void tokeninfoAnswers(String email) {
        tokeninfoAnswers(email, "test-client", "true");
    }

    private void tokeninfoAnswers(String email, String aud, String emailVerified) {
        // The values are spliced in without escaping, so they must not contain quotes.
        LocalHosts.reply(TOKENINFO, 200, "{\"email\":\"" + email + "\",\"name\":\"Social User\",\"aud\":\"" + aud
                + "\",\"email_verified\":\"" + emailVerified + "\"}");
    }

    @Test
    void aNewEmailCreatesAVerifiedPersonalUser() throws Exception {
        String email = newEmail();
        tokeninfoAnswers(email);
        String body = postJson("/api/auth/social-signin?idToken=id-token", "{}", null).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.profile.accType").value("PERSONAL"))
                .andExpect(jsonPath("$.data.profile.name").value("Social User"))
                .andReturn().getResponse().getContentAsString();
        // A social sign-up counts as verified without any mail being sent.
        assertThat(userRepository.findByEmail(email).isVerified()).isTrue();
        getWith("/api/user/profile", JsonPath.read(body, "$.data.token")).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.email").value(email));

        // A fresh email asking for a PROFESSIONAL account with a company is refused with 400.
        tokeninfoAnswers(newEmail());
        postJson("/api/auth/social-signin?idToken=id-token", "{\"accType\":\"PROFESSIONAL\",\"company\":\"Acme\"}", null)
                .andExpect(status().isBadRequest());
    }

    @Test
    void aKnownEmailLogsIn() throws Exception {
        String email = newEmail();
        newUserToken(email, "PERSONAL");
        tokeninfoAnswers(email);
        // The stored name from newUserToken is kept, not the token's "Social User".
        postJson("/api/auth/social-signin?idToken=id-token", "{}", null).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.token", notNullValue()))
                .andExpect(jsonPath("$.data.profile.name").value("Test User"));
    }

    @Test
    void aRefusedIdTokenAnswers401() throws Exception {
        // A 400 from tokeninfo becomes a 401 with this message.
        LocalHosts.reply(TOKENINFO, 400, "{\"error\":\"invalid_token\"}");
        postJson("/api/auth/social-signin?idToken=bad", "{}", null).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.message").value("Invalid ID token."));

        String email = newEmail();
        newUserToken(email, "PERSONAL");
        // For a known user, an audience other than test-client is refused.
        tokeninfoAnswers(email, "another-client", "true");
        postJson("/api/auth/social-signin?idToken=other-app", "{}", null).andExpect(status().isUnauthorized());
        // A matching audience with email_verified set to "false" is refused as well.
        tokeninfoAnswers(email, "test-client", "false");
        postJson("/api/auth/social-signin?idToken=unverified", "{}", null).andExpect(status().isUnauthorized());
    }
}
