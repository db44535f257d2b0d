/*
 * Checks the user endpoints with tokens from newUserToken: reading and updating the profile,
 * changing the password, saving billing details for personal and professional accounts, and
 * logging out. Each test works on a fresh email, so no user is shared between tests.
 */
package com.dormerex.gpu;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class UserControllerTest extends ApiTestBase {

    @Test
    void profileIsReadAndUpdated() throws Exception {
        String email = newEmail();
        String token = newUserToken(email, "PROFESSIONAL");
        // Without a token, the profile answers 401.
        mvc.perform(get("/api/user/profile")).andExpect(status().isUnauthorized());
        // Profile updates are POSTed, and the new values are read back below.
        postJson("/api/user/profile", "{\"name\":\"New Name\",\"company\":\"NewCo\",\"industry\":\"Energy\"}", token).andExpect(status().isOk());
        getWith("/api/user/profile", token).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.email").value(email))
                .andExpect(jsonPath("$.data.name").value("New Name"))
                .andExpect(jsonPath("$.data.company").value("NewCo"));
    }

    @Test
    void changePasswordChecksTheOldOne() throws Exception {
        String email = newEmail();
        String token = newUserToken(email, "PERSONAL");
        // A wrong old password gives 400, and the token stays usable for the next call.
        postJson("/api/user/change-password", "{\"oldPassword\":\"wrong\",\"newPassword\":\"other2\"}", token).andExpect(status().isBadRequest());
        // secret1 is the password that newUserToken sets.
        postJson("/api/user/change-password", "{\"oldPassword\":\"secret1\",\"newPassword\":\"other2\"}", token).andExpect(status().isOk());
        // Logging in with the new password proves the change was stored.
        login(email, "other2").andExpect(status().isOk());
    }

    @Test
    void billingDetailIsCreatedThenUpdated() throws Exception {
        String token = newUserToken(newEmail(), "PERSONAL");
        postJson("/api/user/billing-detail", "{\"name\":\"Bill\",\"city\":\"Oslo\",\"country\":\"NO\"}", token).andExpect(status().isOk());
        // A second post updates the same billing record instead of failing, and the profile then
        // shows the later city.
        postJson("/api/user/billing-detail", "{\"name\":\"Bill\",\"city\":\"Bergen\",\"country\":\"NO\"}", token).andExpect(status().isOk());
        getWith("/api/user/profile", token).andExpect(jsonPath("$.data.billingDetails.city").value("Bergen"));

        String professional = newUserToken(newEmail(), "PROFESSIONAL");
        // A billing detail for a professional account without vat gives 400.
        postJson("/api/user/billing-detail", "{\"name\":\"Bill\",\"company\":\"Acme\"}", professional).andExpect(status().isBadRequest());
        postJson("/api/user/billing-detail", "{\"name\":\"Bill\",\"company\":\"Acme\",\"vat\":\"NO123\"}", professional).andExpect(status().isOk());
        getWith("/api/user/profile", professional).andExpect(jsonPath("$.data.billingDetails.vat").value("NO123"));
    }

    @Test
    void logoutEndsTheToken() throws Exception {
        String token = newUserToken(newEmail(), "PERSONAL");
        // Logout takes an empty body; afterwards the same token gets 401.
        postJson("/api/user/logout", "", token).andExpect(status().isOk());
        getWith("/api/user/profile", token).andExpect(status().isUnauthorized());
    }
}
