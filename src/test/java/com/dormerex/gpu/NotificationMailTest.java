/*
 * Checks two mails end to end: the verification mail sent on registration, whose link token must
 * unlock login, and the forgotten-password mail, whose key must allow a reset. Each test pulls the
 * token out of the mail text with a regular expression and posts it back to the API.
 */
package com.dormerex.gpu;

import com.dormerex.gpu.config.MailPropertyConfig;

import jakarta.mail.internet.MimeMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class NotificationMailTest extends MailTestBase {

    @Test
    void verificationMailLinkVerifiesTheUser() throws Exception {
        String email = newEmail();
        register(email, "PERSONAL").andExpect(status().isOk());

        MimeMessage mail = awaitMail(email, "GPUManager - Your Email Verification Link");
        assertThat(mail.getFrom()[0].toString()).isEqualTo(MailPropertyConfig.EMAIL);
        // The same mail must also reach the configured sender address itself.
        awaitMail(MailPropertyConfig.EMAIL, "GPUManager - Your Email Verification Link");
        // The token is taken as a run of letters, digits, underscores, dots and hyphens, so it
        // ends at the first other character, such as a quote or a space.
        Matcher link = Pattern.compile("http://localhost:3000/successful-verified\\?token=([\\w.-]+)").matcher(text(mail));
        assertThat(link.find()).isTrue();

        // Until the link is used, the right password still gives 401.
        login(email, "secret1").andExpect(status().isUnauthorized());
        mvc.perform(post("/api/auth/verify").param("token", link.group(1))).andExpect(status().isOk());
        login(email, "secret1").andExpect(status().isOk());
    }

    @Test
    void forgotPasswordMailKeyResetsThePassword() throws Exception {
        String email = newEmail();
        // Creates a user whose password is secret1; that is the account the reset acts on.
        newUserToken(email, "PERSONAL");
        postJson("/api/auth/forgot-password", "{\"email\":\"" + email + "\"}", null).andExpect(status().isOk());

        MimeMessage mail = awaitMail(email, "GPU Manager - Your Forgot password Link");
        Matcher link = Pattern.compile("http://localhost:3000/reset-password\\?key=([\\w.-]+)").matcher(text(mail));
        assertThat(link.find()).isTrue();

        // The key from the mail sets the new password, and the login that follows proves it was
        // stored.
        postJson("/api/auth/reset-password", "{\"key\":\"" + link.group(1) + "\",\"password\":\"fromMail1\"}", null).andExpect(status().isOk());
        login(email, "fromMail1").andExpect(status().isOk());
    }
}
