/*
 * Tests the admin user list and role assignment. A SUPER_ADMIN assigns functionalities with read
 * and write flags to a user, which turns that user into an ADMIN. Each later admin request is then
 * allowed or refused with 403 according to those flags. Users are created through ApiTestBase and
 * looked up by email to get their ids.
 */
package com.dormerex.gpu;

import com.dormerex.gpu.enums.Role;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class AdminUserTest extends ApiTestBase {

    /**
     * Ids are read from the repository because the API tests only know users by email.
     */
    private long idOf(String email) {
        return userRepository.findByEmail(email).getId();
    }

    @Test
    void userListSearchesEmailOrNameWithinARole() throws Exception {
        String admin = tokenWithRole(newEmail(), Role.SUPER_ADMIN);
        String email = newEmail();
        newUserToken(email, "PERSONAL");
        // Characters 1 to 9 come from the random part of newEmail, so with very high likelihood
        // only this user matches the search.
        String fragment = email.substring(1, 10);

        getWith("/api/admin/user/list?page=0&limit=5&search=" + fragment, admin).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.data[0].email").value(email));
        // An empty page value must still be accepted and return the first page.
        getWith("/api/admin/user/list?page=&limit=5&search=" + fragment, admin)
                .andExpect(jsonPath("$.data.data[0].email").value(email));
        // The new user is not an ADMIN, so filtering by that role hides it even though the search
        // matches.
        getWith("/api/admin/user/list?page=0&limit=5&role=ADMIN&search=" + fragment, admin)
                .andExpect(jsonPath("$.data.totalCount").value(0));
        // The super admin made at the top guarantees at least one SUPER_ADMIN. A limit of 1 must
        // cut the page to a single entry.
        getWith("/api/admin/user/list?page=0&limit=1&role=SUPER_ADMIN", admin)
                .andExpect(jsonPath("$.data.data.length()").value(1))
                .andExpect(jsonPath("$.data.data[0].role").value("SUPER_ADMIN"));
    }

    @Test
    void assignRoleGrantsAndRemovesFunctionalities() throws Exception {
        String superAdmin = newEmail();
        String admin = tokenWithRole(superAdmin, Role.SUPER_ADMIN);
        String email = newEmail();
        String token = newUserToken(email, "PERSONAL");

        // Grants KYC_REQUEST with write and ADMIN_MANAGER with read.
        postJson("/api/admin/user/assign-role", "{\"id\":" + idOf(email) + ",\"functionalityDto\":["
                + "{\"functionality\":\"KYC_REQUEST\",\"write\":true},{\"functionality\":\"ADMIN_MANAGER\",\"read\":true}]}", admin)
                .andExpect(status().isOk());
        // A write grant must also report read as true.
        getWith("/api/admin/user/functionality?id=" + idOf(email), admin).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[?(@.functionality == 'KYC_REQUEST')].read").value(true));
        // Assigning functionalities turns a PERSONAL user into an ADMIN, which the user's own
        // profile shows.
        getWith("/api/user/profile", token).andExpect(jsonPath("$.data.role").value("ADMIN"))
                .andExpect(jsonPath("$.data.functionalities.length()").value(2));

        // removeFunctionality drops just the listed entry and keeps KYC_REQUEST.
        postJson("/api/admin/user/assign-role", "{\"id\":" + idOf(email) + ",\"removeFunctionality\":[\"ADMIN_MANAGER\"]}", admin)
                .andExpect(status().isOk());
        getWith("/api/admin/user/functionality?id=" + idOf(email), admin)
                .andExpect(jsonPath("$.data.length()").value(1))
                .andExpect(jsonPath("$.data[0].functionality").value("KYC_REQUEST"));

        // A SUPER_ADMIN's permissions cannot be changed through this endpoint: it answers 400.
        postJson("/api/admin/user/assign-role", "{\"id\":" + idOf(superAdmin) + ",\"functionalityDto\":[{\"functionality\":\"KYC_REQUEST\",\"read\":true}]}", admin)
                .andExpect(status().isBadRequest());
    }

    @Test
    void adminPermissionsFollowTheirFlags() throws Exception {
        String superAdmin = tokenWithRole(newEmail(), Role.SUPER_ADMIN);
        String reader = newEmail();
        String readerToken = newUserToken(reader, "PERSONAL");
        String fullAccess = newEmail();
        String fullAccessToken = newUserToken(fullAccess, "PERSONAL");
        // The responses of these grants are not checked; the assertions below show their effect.
        postJson("/api/admin/user/assign-role", "{\"id\":" + idOf(reader) + ",\"functionalityDto\":[{\"functionality\":\"KYC_REQUEST\",\"read\":true}]}", superAdmin);
        postJson("/api/admin/user/assign-role", "{\"id\":" + idOf(fullAccess) + ",\"functionalityDto\":[{\"functionality\":\"FULL_ACCESS\",\"write\":true}]}", superAdmin);

        // Read access on KYC_REQUEST is enough to list requests.
        getWith("/api/admin/kyc/list", readerToken).andExpect(status().isOk());
        // Approving needs write, so a read-only grant gets 403 with this message before the id is
        // ever looked up.
        postJson("/api/admin/kyc/approve?id=0", "", readerToken).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("Access denied: you do not have permission for this action."));
        // The reader has no grant that covers the user list.
        getWith("/api/admin/user/list", readerToken).andExpect(status().isForbidden());

        // FULL_ACCESS with write gets past the permission check, and the 400 comes from id 0 not
        // existing.
        postJson("/api/admin/kyc/approve?id=0", "", fullAccessToken).andExpect(status().isBadRequest());
        // Even with FULL_ACCESS and write, reject is expected to answer 403.
        postJson("/api/admin/kyc/reject?id=0", "", fullAccessToken).andExpect(status().isForbidden());

        // A plain user has the USER role and fails the ADMIN/SUPER_ADMIN rule in SecurityConfig.
        getWith("/api/admin/kyc/list", newUserToken(newEmail(), "PERSONAL")).andExpect(status().isForbidden());
    }
}
