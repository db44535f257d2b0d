/*
 * Composes account emails: verification and reset links, KYC submission notices to admin
 * addresses, and KYC approval or rejection results.
 */
package com.dormerex.gpu.service;

import com.dormerex.gpu.entity.User;

import java.util.Date;
import java.util.List;

public interface EmailSenderService {

    void sendVerificationLinkEmail(User user, String token);

    void sendForgotPasswordLinkEmail(User user, String key);

    void sendKycRequestEmail(User user, Date date, List<String> adminEmails);

    void sendKycApproveEmail(User user);

    void sendKycRejectEmail(User user, String reason);
}
