/*
 * Gives mail-sending API tests an in-memory SMTP server and two helpers: awaitMail polls the
 * stored inbox of one address until a mail with the wanted subject arrives, and text flattens a
 * message body so tests can search it for links.
 */
package com.dormerex.gpu;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Tests whose jobs send mail; GreenMail plays the SMTP server.
 */
public abstract class MailTestBase extends ApiTestBase {

    /**
     * With the per-method lifecycle off, one server serves all tests of a class and is not emptied
     * between them, so awaitMail filters by address and subject.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

    /** Waits for the asynchronous send of a mail delivered to this address (To or Bcc) with this subject. */
    protected MimeMessage awaitMail(String address, String subject) throws Exception {
        // At most 100 rounds, each waiting up to 100 ms for one more message than has been
        // received, so a missing mail fails after roughly ten seconds.
        for (int i = 0; i < 100; i++) {
            GreenMailUser user = greenMail.getUserManager().getUserByEmail(address);
            // The user exists only once some mail for this address has been received.
            if (user != null) {
                for (StoredMessage stored : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
                    if (subject.equals(stored.getMimeMessage().getSubject())) {
                        return stored.getMimeMessage();
                    }
                }
            }
            greenMail.waitForIncomingEmail(100, greenMail.getReceivedMessages().length + 1);
        }
        throw new AssertionError("no mail '" + subject + "' to " + address);
    }

    /**
     * Joins the text of all nested parts in order, with no separator, so a link is found in
     * whichever part holds it.
     */
    protected static String text(Part part) throws Exception {
        Object content = part.getContent();
        if (content instanceof Multipart multipart) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) {
                text.append(text(multipart.getBodyPart(i)));
            }
            return text.toString();
        }
        return content.toString();
    }
}
