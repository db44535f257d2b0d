/*
 * Routes the caller's profile, password, billing, KYC upload and logout requests under /api/user
 * to UserService, which returns the full ResponseEntity. No endpoint takes a user id, so
 * identifying the caller is left entirely to the service. Validation on @Valid arguments runs
 * before the service is called.
 */
package com.dormerex.gpu.controller;

import com.dormerex.gpu.dto.BillingDetailsDto;
import com.dormerex.gpu.dto.ChangUserProfileDto;
import com.dormerex.gpu.dto.ChangePasswordDto;
import com.dormerex.gpu.dto.KycDto;
import com.dormerex.gpu.dto.Response;
import com.dormerex.gpu.service.UserService;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/user")
public class UserController {

    @Autowired
    private UserService userService;

    @GetMapping("/profile")
    public ResponseEntity<Response> profile() throws Exception {
        return userService.profile();
    }

    @PostMapping("/profile")
    public ResponseEntity<Response> updateProfile(@RequestBody @Valid ChangUserProfileDto changUserProfileDto) throws Exception {
        return userService.updateProfile(changUserProfileDto);
    }

    @PostMapping("/change-password")
    public ResponseEntity<Response> changePassword(@RequestBody @Valid ChangePasswordDto changePasswordDto) throws Exception {
        return userService.changePassword(changePasswordDto);
    }

    @PostMapping("/billing-detail")
    public ResponseEntity<Response> addUpdateBilling(@RequestBody @Valid BillingDetailsDto billingDetailsDto) throws Exception {
        return userService.addUpdateBilling(billingDetailsDto);
    }

    @PostMapping(value = "/kyc", consumes = "multipart/form-data")
    public ResponseEntity<Response> addKyc(@Valid @ModelAttribute KycDto kycDto, @RequestParam("file") MultipartFile file) throws Exception {
        return userService.addKyc(kycDto, file);
    }

    @PostMapping("/logout")
    public ResponseEntity<Response> logout() throws Exception {
        return userService.logout();
    }
}
