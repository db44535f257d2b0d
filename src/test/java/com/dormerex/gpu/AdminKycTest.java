/*
 * End-to-end tests of the KYC flow: a user uploads an identity file, super admins are mailed, and
 * an admin lists the requests and then approves or rejects them. Helpers find a user's request in
 * the admin list and resolve its download link to the file stored on disk. Approving or rejecting
 * must mail the user, remove the request and delete the stored file, and only approval marks the
 * user as KYC verified.
 */
package com.dormerex.gpu;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.dormerex.gpu.entity.User;
import com.dormerex.gpu.enums.Role;
import com.dormerex.gpu.repository.FileLocationRepository;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class AdminKycTest extends MailTestBase {

    @Autowired
    FileLocationRepository fileLocationRepository;

    /**
     * Sends three fixed bytes as a PNG in the part named "file" together with the document field.
     * The file name contains a space, which the upload must accept.
     */
    protected ResultActions uploadKyc(String token, String document) throws Exception {
        MockMultipartFile file = new MockMultipartFile("file", "my id.png", "image/png", new byte[]{1, 2, 3});
        return mvc.perform(multipart("/api/user/kyc").file(file).param("document", document).header("Authorization", "Bearer " + token));
    }

    /** The caller's request in the admin list, read with a SUPER_ADMIN token. */
    private Map<String, Object> kycRequestOf(String email, String adminToken) throws Exception {
        // A limit of 1000 puts every request created in this test database on the first page.
        String body = getWith("/api/admin/kyc/list?page=0&limit=1000", adminToken).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Filters the entries by email and returns null once the request is gone, which the
        // approve and reject tests rely on.
        List<Map<String, Object>> found = JsonPath.read(body, "$.data.data[?(@.email == '" + email + "')]");
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored file behind a request's link. */
    private File storedFile(Map<String, Object> request) {
        // The link is BACKEND_URL + "/public/file/" + an id. Removing the prefix leaves the id,
        // which is used to look up the stored relative path.
        String fileId = request.get("file").toString().replace(ApplicationPropertyConfig.BACKEND_URL + "/public/file/", "");
        return new File(ApplicationPropertyConfig.IMAGE_SERVER_PATH + fileLocationRepository.getPathById(fileId));
    }

    private String id(Map<String, Object> request) {
        return request.get("id").toString();
    }

    @Test
    void kycUploadMailsSuperAdminsAndIsRefusedTwice() throws Exception {
        String adminEmail = newEmail();
        tokenWithRole(adminEmail, Role.SUPER_ADMIN);
        String email = newEmail();
        String token = newUserToken(email, "PERSONAL");

        // An empty document name is refused before anything is stored.
        uploadKyc(token, "").andExpect(status().isBadRequest());
        uploadKyc(token, "Passport").andExpect(status().isOk());
        // A second upload while the first is pending is refused with this exact message.
        uploadKyc(token, "Passport").andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("A KYC request has already been submitted."));
        // The super admin created above must get a mail naming the uploader.
        assertThat(text(awaitMail(adminEmail, "GPU Manager - New Kyc Request"))).contains(email);

        String verified = newEmail();
        String verifiedToken = newUserToken(verified, "PERSONAL");
        User user = userRepository.findByEmail(verified);
        // The flag is set straight in the database, so an upload by an already verified user is
        // refused with its own message.
        user.setKycVerified(true);
        userRepository.save(user);
        uploadKyc(verifiedToken, "Passport").andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("Your KYC is already verified."));
    }

    @Test
    void kycListIsOldestFirstAndLinksDownloadTheFile() throws Exception {
        String admin = tokenWithRole(newEmail(), Role.SUPER_ADMIN);
        String first = newEmail();
        String second = newEmail();
        uploadKyc(newUserToken(first, "PERSONAL"), "Passport").andExpect(status().isOk());
        uploadKyc(newUserToken(second, "PERSONAL"), "Licence").andExpect(status().isOk());

        String body = getWith("/api/admin/kyc/list?page=0&limit=1000", admin).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.totalPages").value(1)).andReturn().getResponse().getContentAsString();
        List<String> emails = JsonPath.read(body, "$.data.data[*].email");
        // The first uploader must be listed, and listed before the second: the list runs oldest
        // first.
        assertThat(emails.indexOf(first)).isGreaterThanOrEqualTo(0).isLessThan(emails.indexOf(second));
        // totalCount must equal the number of entries returned, which holds only because
        // everything fits on one page.
        assertThat((Integer) JsonPath.read(body, "$.data.totalCount")).isEqualTo(emails.size());

        String link = kycRequestOf(first, admin).get("file").toString();
        assertThat(link).startsWith(ApplicationPropertyConfig.BACKEND_URL + "/public/file/");
        mvc.perform(get(link.substring(ApplicationPropertyConfig.BACKEND_URL.length()))).andExpect(status().isOk())
                .andExpect(content().contentType("image/png")).andExpect(content().bytes(new byte[]{1, 2, 3}));
        // An id with no stored file answers 404.
        mvc.perform(get("/public/file/unknown")).andExpect(status().isNotFound());
    }

    @Test
    void approveVerifiesTheUserAndDropsTheRequest() throws Exception {
        String admin = tokenWithRole(newEmail(), Role.SUPER_ADMIN);
        String email = newEmail();
        String token = newUserToken(email, "PERSONAL");
        uploadKyc(token, "Passport").andExpect(status().isOk());
        Map<String, Object> request = kycRequestOf(email, admin);
        // The stored file is resolved before approval, so the test can check afterwards that it
        // was deleted.
        File file = storedFile(request);
        assertThat(file).exists();

        postJson("/api/admin/kyc/approve?id=" + id(request), "", admin).andExpect(status().isOk());
        // Approval sets kycVerified on the user's profile.
        getWith("/api/user/profile", token).andExpect(jsonPath("$.data.kycVerified").value(true));
        awaitMail(email, "GPU Manager - Kyc Request Approved");
        assertThat(kycRequestOf(email, admin)).isNull();
        assertThat(file).doesNotExist();
        // The request no longer exists, so approving it a second time answers 400.
        postJson("/api/admin/kyc/approve?id=" + id(request), "", admin).andExpect(status().isBadRequest());
    }

    @Test
    void rejectMailsTheReasonAndDropsTheRequest() throws Exception {
        String admin = tokenWithRole(newEmail(), Role.SUPER_ADMIN);
        String email = newEmail();
        String token = newUserToken(email, "PERSONAL");
        uploadKyc(token, "Passport").andExpect(status().isOk());
        Map<String, Object> request = kycRequestOf(email, admin);
        File file = storedFile(request);
        assertThat(file).exists();

        // optionalReason is sent as a request parameter and must appear in the rejection mail.
        mvc.perform(post("/api/admin/kyc/reject").param("id", id(request)).param("optionalReason", "Scan is blurry")
                .header("Authorization", "Bearer " + admin)).andExpect(status().isOk());
        assertThat(text(awaitMail(email, "GPU Manager - Kyc Request Rejected"))).contains("Scan is blurry");
        assertThat(kycRequestOf(email, admin)).isNull();
        assertThat(file).doesNotExist();
        // Rejection leaves the user unverified.
        getWith("/api/user/profile", token).andExpect(jsonPath("$.data.kycVerified").value(false));
    }
}
