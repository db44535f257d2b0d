/*
 * Sends mail over JavaMailSender, rendering an HTML body with Thymeleaf when a template is given.
 * sendJavaMail runs on the "emailTaskExecutor" executor. It builds a MimeMessage through
 * getMimeMessageHelper, which sets the sender, recipients, attachment, BCC and subject. It then
 * optionally renders the body and sends the message. Failures are only logged, so callers never
 * learn whether a mail went out.
 */
package com.dormerex.gpu.service.impl;

import com.dormerex.gpu.dto.MailSenderDto;
import com.dormerex.gpu.service.EmailService;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

@Service
public class EmailServiceImpl implements EmailService {

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private TemplateEngine templateEngine;

    static final Logger logger = LoggerFactory.getLogger(EmailServiceImpl.class);

    @Override
    @Async("emailTaskExecutor")
    public void sendJavaMail(MailSenderDto mailSenderDto) {
        try {

            // Only the single to address is logged, so a mail addressed through tos logs null
            // here.
            logger.info("Starting Email sent to : {}", mailSenderDto.getTo());

            MimeMessage mimemessage = mailSender.createMimeMessage();
            MimeMessageHelper message = getMimeMessageHelper(mailSenderDto, mimemessage);

            if (mailSenderDto.getTemplatePath() != null && mailSenderDto.getTemplateData() != null) {
                // Prepare the evaluation context
                final Context ctx = new Context(Locale.US);
                // Each map entry becomes a Thymeleaf variable under the same name. The context
                // locale is fixed to US whatever the recipient's locale.
                for (Map.Entry<String, Object> entry : mailSenderDto.getTemplateData().entrySet()) {
                    ctx.setVariable(entry.getKey(), entry.getValue());
                }

                // Create the HTML body using Thymeleaf
                final String htmlContent = this.templateEngine.process(mailSenderDto.getTemplatePath(), ctx);

                // Set HTML content (true indicates HTML)
                message.setText(htmlContent, true);
            }
            mailSender.send(mimemessage);
            logger.info("Email sent to : {}", mailSenderDto.getTo());
        } catch (Exception e) {
            // String.valueOf logs only the exception class and message, with no stack trace.
            logger.error("Error occurred while sending email : {}", String.valueOf(e));
        }
    }

    @NotNull
    private static MimeMessageHelper getMimeMessageHelper(MailSenderDto mailSenderDto, MimeMessage mimemessage) throws MessagingException {
        // Multipart mode (true) is required so that addAttachment can be used.
        MimeMessageHelper message = new MimeMessageHelper(mimemessage, true);

        message.setFrom(mailSenderDto.getFrom());
        if (mailSenderDto.getTo() != null) {
            message.setTo(mailSenderDto.getTo());
        }

        // Runs after the single to address, so when both are set the tos array replaces it as the
        // recipient list.
        if (mailSenderDto.getTos() != null && mailSenderDto.getTos().length > 0) {
            message.setTo(mailSenderDto.getTos());
        }

        if (mailSenderDto.getFile() != null) {
            message.addAttachment(mailSenderDto.getFile().getName(), mailSenderDto.getFile());
        }
        // The sender is also BCC'd, so it receives a copy of every mail sent here.
        message.setBcc(mailSenderDto.getFrom());
        message.setSubject(mailSenderDto.getSubject());
        return message;
    }

    @Override
    @Async("emailTaskExecutor")
    public void sendSendgridMail(MailSenderDto mailSenderDto) {

    }

    @Override
    @Async("emailTaskExecutor")
    public void sendMailgunMail(MailSenderDto mailSenderDto) {

    }
}
