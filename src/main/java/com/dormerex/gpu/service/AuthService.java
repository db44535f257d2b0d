/*
 * Authentication flows: password login, social sign-in from an ID token, registration, and email
 * verification by token. Password reset is split into sending a link and setting the new password.
 * Every method returns a complete HTTP response.
 */
package com.dormerex.gpu.service;

import com.dormerex.gpu.dto.LoginDto;
import com.dormerex.gpu.dto.RegisterDto;
import com.dormerex.gpu.dto.ResetLinkDto;
import com.dormerex.gpu.dto.Response;
import com.dormerex.gpu.dto.SetNewPasswordDto;
import com.dormerex.gpu.dto.SocialSignupDto;

import org.springframework.http.ResponseEntity;

public interface AuthService {

    ResponseEntity<Response> login(LoginDto loginDto) throws Exception;

    ResponseEntity<Response> socialSignin(String idToken, SocialSignupDto socialSignupDto) throws Exception;

    ResponseEntity<Response> registerUser(RegisterDto registerDto) throws Exception;

    ResponseEntity<Response> sendResetLink(ResetLinkDto resetLinkDto) throws Exception;

    ResponseEntity<Response> setNewPassword(SetNewPasswordDto setNewPasswordDto) throws Exception;

    /**
     * The token's subject is the email of the user to verify.
     */
    ResponseEntity<Response> verify(String token) throws Exception;
}
