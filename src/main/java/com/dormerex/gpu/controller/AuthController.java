/*
 * Routes login, registration, social sign-in, password reset and verification requests under
 * /api/auth to AuthService, which returns the whole ResponseEntity. Bodies marked @Valid are first
 * checked against their DTO's bean-validation constraints. A violation raises
 * MethodArgumentNotValidException, so the service is never called.
 */
package com.dormerex.gpu.controller;

import com.dormerex.gpu.dto.LoginDto;
import com.dormerex.gpu.dto.RegisterDto;
import com.dormerex.gpu.dto.ResetLinkDto;
import com.dormerex.gpu.dto.Response;
import com.dormerex.gpu.dto.SetNewPasswordDto;
import com.dormerex.gpu.dto.SocialSignupDto;
import com.dormerex.gpu.service.AuthService;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
public class AuthController {

    @Autowired
    private AuthService authService;

    @PostMapping("/login")
    public ResponseEntity<Response> login(@Valid @RequestBody LoginDto loginDto) throws Exception {
        return authService.login(loginDto);
    }

    @PostMapping("/social-signin")
    public ResponseEntity<Response> socialSignin(@RequestParam String idToken, @RequestBody SocialSignupDto socialSignupDto) throws Exception {
        return authService.socialSignin(idToken, socialSignupDto);
    }

    @PostMapping("/register")
    public ResponseEntity<Response> register(@Valid @RequestBody RegisterDto registerDto) throws Exception {
        return authService.registerUser(registerDto);
    }

    @PostMapping("/forgot-password")
    public ResponseEntity<Response> forgotPassword(@Valid @RequestBody ResetLinkDto resetLinkDto) throws Exception {
        return authService.sendResetLink(resetLinkDto);
    }

    @PostMapping("/reset-password")
    public ResponseEntity<Response> resetPassword(@Valid @RequestBody SetNewPasswordDto setNewPasswordDto) throws Exception {
        return authService.setNewPassword(setNewPasswordDto);
    }

    @PostMapping("/verify")
    public ResponseEntity<Response> verify(@RequestParam String token) throws Exception {
        return authService.verify(token);
    }

}
