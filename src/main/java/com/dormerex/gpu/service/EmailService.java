/*
 * Three mail transports take the same MailSenderDto input. Each method is void and annotated to
 * run on the emailTaskExecutor executor.
 */
package com.dormerex.gpu.service;

import com.dormerex.gpu.dto.MailSenderDto;

import org.springframework.scheduling.annotation.Async;

public interface EmailService {

    @Async("emailTaskExecutor")
    void sendJavaMail(MailSenderDto mailSenderDto);

    @Async("emailTaskExecutor")
    void sendSendgridMail(MailSenderDto mailSenderDto);

    @Async("emailTaskExecutor")
    void sendMailgunMail(MailSenderDto mailSenderDto);
}
