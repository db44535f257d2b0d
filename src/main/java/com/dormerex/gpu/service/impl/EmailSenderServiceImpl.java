/*
 * Builds the outgoing emails for account verification, password reset and the KYC workflow, then
 * hands each one off to be sent. Each public method fills a MailSenderDto with recipients, a
 * subject, a Thymeleaf template path and a map of template variables. It then passes the DTO to
 * startExecutorService, which supplies a default sender and calls EmailService.sendJavaMail. The
 * map keys must match the variable names used in the templates, or those values will be empty in
 * the rendered mail.
 */
package com.dormerex.gpu.service.impl;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.dormerex.gpu.config.MailPropertyConfig;
import com.dormerex.gpu.dto.MailSenderDto;
import com.dormerex.gpu.entity.User;
import com.dormerex.gpu.service.EmailSenderService;
import com.dormerex.gpu.service.EmailService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@NoArgsConstructor
public class EmailSenderServiceImpl implements EmailSenderService {

    static final Logger logger = LoggerFactory.getLogger(EmailSenderServiceImpl.class);

    @Autowired
    private EmailService emailService;

    private void startExecutorService(MailSenderDto mailSenderDto) {
        if(mailSenderDto.getFrom() == null){
            mailSenderDto.setFrom(MailPropertyConfig.EMAIL);
        }
        emailService.sendJavaMail(mailSenderDto);
    }

    @Override
    public void sendVerificationLinkEmail(User user, String token) {
        MailSenderDto mailSenderDto = new MailSenderDto();
        mailSenderDto.setTo(user.getEmail());
        mailSenderDto.setSubject("GPUManager - Your Email Verification Link");
        mailSenderDto.setTemplatePath("email/verificationEmail");

        Map<String, Object> templateData = new HashMap<>();
        templateData.put("userName", user.getName());
        // The link is plain concatenation, so token "abc" becomes FRONTEND_URL +
        // "/successful-verified?token=abc".
        templateData.put("verificationLink", ApplicationPropertyConfig.FRONTEND_URL + "/successful-verified?token=" + token);
        mailSenderDto.setTemplateData(templateData);

        startExecutorService(mailSenderDto);
    }

    @Override
    public void sendForgotPasswordLinkEmail(User user, String key) {
        MailSenderDto mailSenderDto = new MailSenderDto();
        mailSenderDto.setTo(user.getEmail());
        mailSenderDto.setSubject("GPU Manager - Your Forgot password Link");
        mailSenderDto.setTemplatePath("email/forgotPasswordEmail");

        Map<String, Object> templateData = new HashMap<>();
        templateData.put("userName", user.getName());
        // Same pattern as the verification link, so key "k1" yields FRONTEND_URL +
        // "/reset-password?key=k1".
        templateData.put("redirectUrl", ApplicationPropertyConfig.FRONTEND_URL + "/reset-password?key=" + key);
        mailSenderDto.setTemplateData(templateData);

        startExecutorService(mailSenderDto);
    }

    @Override
    public void sendKycRequestEmail(User user, Date date, List<String> emails) {
        MailSenderDto mailSenderDto = new MailSenderDto();
        // Uses the tos array rather than the single to address, so every admin address in the list
        // receives the mail. An empty list becomes an empty array, which EmailServiceImpl does not
        // apply as a recipient list.
        mailSenderDto.setTos(emails.toArray(new String[0]));
        mailSenderDto.setSubject("GPU Manager - New Kyc Request");
        mailSenderDto.setTemplatePath("email/kycRequestEmail");

        Map<String, Object> templateData = new HashMap<>();
        templateData.put("userName", user.getName());
        templateData.put("userEmail", user.getEmail());

        // A new SimpleDateFormat is created on each call because instances are not thread-safe.
        // The output is a full month name, a two-digit day, the year, 24-hour time and a zone
        // name, all taken from the JVM default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy 'at' HH:mm z");
        templateData.put("submissionDate", sdf.format(date));
        mailSenderDto.setTemplateData(templateData);

        startExecutorService(mailSenderDto);
    }

    @Override
    public void sendKycApproveEmail(User user) {
        MailSenderDto mailSenderDto = new MailSenderDto();
        mailSenderDto.setTo(user.getEmail());
        mailSenderDto.setSubject("GPU Manager - Kyc Request Approved");
        mailSenderDto.setTemplatePath("email/kycApproveEmail");

        Map<String, Object> templateData = new HashMap<>();
        templateData.put("userName", user.getName());
        mailSenderDto.setTemplateData(templateData);

        startExecutorService(mailSenderDto);
    }

    @Override
    public void sendKycRejectEmail(User user, String optionalReason) {
        MailSenderDto mailSenderDto = new MailSenderDto();
        mailSenderDto.setTo(user.getEmail());
        mailSenderDto.setSubject("GPU Manager - Kyc Request Rejected");
        mailSenderDto.setTemplatePath("email/kycARejectEmail");

        Map<String, Object> templateData = new HashMap<>();
        templateData.put("userName", user.getName());
        // The reason may be null; HashMap accepts null values, so the template simply receives a
        // null variable.
        templateData.put("optionalReason", optionalReason);
        mailSenderDto.setTemplateData(templateData);

        startExecutorService(mailSenderDto);
    }
}
